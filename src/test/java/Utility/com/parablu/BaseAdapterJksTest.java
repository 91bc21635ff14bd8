package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

/** BaseAdapter keeps its scheme in a static field: surefire runs each test class in its own JVM. */
class BaseAdapterJksTest
{
   static TrustStoreAdapter adapter() throws Exception
   {
      return new TrustStoreAdapter(Path.of(BaseAdapterJksTest.class.getResource("/truststore.jks").toURI()).toString());
   }

   @Test
   void jksTrustStoreReachesAServerItTrustsButNotUnderAHostNameItsCertificateLacks() throws Exception
   {
      HttpsServer server = TrustStoreAdapter.startServer();
      try
      {
         TrustStoreAdapter adapter = adapter();
         assertEquals("200 pong", adapter.get("127.0.0.1", server.getAddress().getPort()));
         assertThrows(SSLException.class, () -> adapter.get("localhost", server.getAddress().getPort()));
      } finally
      {
         server.stop(0);
      }
   }

   @Test
   void base64RoundTripsUtf8Text() throws Exception
   {
      TrustStoreAdapter adapter = adapter();

      assertEquals("R3LDvMOfZSwg5p2x5Lqs", adapter.encodeUTFBase64("Grüße, 東京"));
      assertEquals("Grüße, 東京", adapter.decodeBase64UTFString("R3LDvMOfZSwg5p2x5Lqs"));
   }

   @Test
   void formsUrisWithAndWithoutPortAndRejectsAMalformedOne() throws Exception
   {
      TrustStoreAdapter adapter = adapter();

      assertEquals("https://example.test:8443/cloud/a", adapter.formHttpsUri("example.test", 8443, "/cloud/a").toString());
      assertEquals("https://example.test/cloud/a", BaseAdapter.formHttpsUri("example.test", "/cloud/a").toString());
      assertEquals("http://example.test:8080/cloud/a", adapter.formHttpUri("example.test", 8080, "/cloud/a").toString());
      assertEquals("http://example.test/cloud/a", BaseAdapter.formHttpUri("example.test", "/cloud/a").toString());
      CrawlAdapterException error = assertThrows(CrawlAdapterException.class,
               () -> adapter.formHttpsUri("example.test", 443, "no-slash"));
      assertTrue(error.getMessage().startsWith("URISyntaxException https: "), error.getMessage());
   }
}
