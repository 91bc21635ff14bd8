package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

class BaseAdapterBksTest
{
   @Test
   void bksTrustStoreStreamReachesAServerItTrusts() throws Exception
   {
      // BKS is Android's trust-store format; Android registers BouncyCastle as a provider
      Security.addProvider(new BouncyCastleProvider());
      KeyStore jks = KeyStore.getInstance("JKS");
      try (InputStream in = getClass().getResourceAsStream("/truststore.jks"))
      {
         jks.load(in, "changeit".toCharArray());
      }
      KeyStore bks = KeyStore.getInstance("BKS");
      bks.load(null, null);
      bks.setCertificateEntry("server", jks.getCertificate("server"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bks.store(bytes, "changeit".toCharArray());

      HttpsServer server = TrustStoreAdapter.startServer();
      try
      {
         assertEquals("200 pong", new TrustStoreAdapter(new ByteArrayInputStream(bytes.toByteArray())).get("127.0.0.1", server.getAddress().getPort()));
      } finally
      {
         server.stop(0);
      }
   }
}
