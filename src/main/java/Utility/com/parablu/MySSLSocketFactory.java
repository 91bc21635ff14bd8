package Utility.com.parablu;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * httpclient's SSLSocketFactory that trusts the certificates of the given trust store.
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory extends SSLSocketFactory
{
   public MySSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException
   {
      super(trustStore);
   }
}
