package Utility.com.parablu;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * A caller of BaseAdapter as the tests use it, and an HTTPS server on 127.0.0.1 whose certificate
 * (CN=adapter.test, for the address 127.0.0.1) is only in the trust stores of src/test/resources.
 */
class TrustStoreAdapter extends BaseAdapter
{
   TrustStoreAdapter(String keyStorePath)
   {
      super(keyStorePath);
   }

   TrustStoreAdapter(InputStream trustStore)
   {
      super(trustStore);
   }

   String get(String host, int port) throws Exception
   {
      // httpclient and formHttpsUri come from BaseAdapter, and a failed TLS handshake surfaces as
      // an exception from execute rather than as a status.
      HttpResponse response = httpclient.execute(new HttpGet(formHttpsUri(host, port, "/ping")));
      return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
   }

   static HttpsServer startServer() throws Exception
   {
      KeyStore keyStore = KeyStore.getInstance("JKS");
      try (InputStream in = TrustStoreAdapter.class.getResourceAsStream("/server.jks"))
      {
         keyStore.load(in, "changeit".toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, "changeit".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      // With only key managers, the server presents its certificate, and the null trust managers
      // and random fall back to defaults.
      context.init(keys.getKeyManagers(), null, null);
      // Port 0 lets the system pick a free port, which getAddress() then reports.
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      server.createContext("/ping", exchange -> {
         byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
         // The exact length is sent, so no chunked encoding is used.
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      return server;
   }
}
