/*
 * Example caller of BaseAdapter: a GET over HTTPS through the adapter's httpclient, trusting the
 * certificates of a JKS trust store (password changeit) for the host they name.
 * Run (after mvn package): java -cp "target/classes:target/lib/*" examples/HttpsGetExample.java <host> <port> <truststore.jks>
 */
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import Utility.com.parablu.BaseAdapter;

public class HttpsGetExample extends BaseAdapter
{
   private HttpsGetExample(String trustStorePath)
   {
      super(trustStorePath);
   }

   public static void main(String[] args) throws Exception
   {
      HttpsGetExample adapter = new HttpsGetExample(args[2]);
      URI uri = adapter.formHttpsUri(args[0], Integer.parseInt(args[1]), URL_PATH_SEPERATOR);
      HttpResponse response = httpclient.execute(new HttpGet(uri));
      System.out.println(response.getStatusLine());
   }
}
