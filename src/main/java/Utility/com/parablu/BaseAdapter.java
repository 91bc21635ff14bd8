/*
 * Builds the HTTP client that subclasses share and supplies base64 and URI helpers for them. Each
 * constructor creates a new client with fixed connect, read and linger settings and stores it in
 * the static field, so the latest construction replaces the client for every subclass instance. On
 * first use it loads a trust store, either a JKS file by path or a BKS stream, and turns it into
 * an HTTPS scheme on port 443. That scheme is cached statically and registered on every later
 * client. The encode and URI helpers do not touch the client state.
 */
package Utility.com.parablu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAdapter
{
   /**
    * Static and reassigned by each constructor, so all instances use whichever client was built
    * last.
    */
   protected static HttpClient                httpclient                        = null;

   /**
    * Cached HTTPS scheme; it stays null after a failed trust store load, so the next construction
    * tries loading again.
    */
   @SuppressWarnings("deprecation")
   private static Scheme                      sch                               = null;

   private static final int                   HTTPS_PORT                        = 443;

   /**
    * Connect timeout in milliseconds: 60,000, one minute.
    */
   protected static final int                 HTTP_CONNECTION_TIMEOUT           = 1000 * 60;

   /**
    * Socket read timeout in milliseconds: 300,000, five minutes.
    */
   protected static final int                 HTTP_SO_TIMEOUT                   = 1000 * 60 * 5;

   /**
    * Passed to setLinger, which takes seconds.
    */
   protected static final int                 HTTP_SO_LINGER                    = 30;

   protected static final int                 HTTP_OK                           = 200;

   protected static final String              URL_PATH_SEPERATOR                = "/";


   /**
    * Always starts with the separator and is set from the constructor argument.
    */
   protected String                           cloudName;

   protected static final String              APPLICATION_XML                   = "application/xml";

   protected static final String              CONTENT_TYPE                      = "Content-Type";

   protected static final String              TEXT_XML                          = "text/xml";
   
   protected static final String              CONTENT_ENCODING                  = "Content-Encoding";

   protected static final String              GZIP_ENCODING                     = "gzip";

   protected static final String              HTTP_PROTOCOL                     = "http";

   protected static final String              HTTPS_PROTOCOL                    = "https";

   protected static final String              PARACLOUD_URL                     = "/paracloud";

   protected static final String              API_HOST_ADDRESS                  = "dns.vendor.example";
   
   protected static final String              SUPPORT_HOST_ADDRESS                 = "supportapi.vendor.example";

   private static Logger                      logger                            = LoggerFactory
                                                                                    .getLogger(BaseAdapter.class);
   
   protected static final String              PARACLOUD_BASE_REQUESTPARAMETER   = "/cloud";
   
   private static final String        URI_SYNTAX_EXCEPTION_HTTPS        = "URISyntaxException https: ";
   
   protected static final String              PMS_URL                           = "/paracloud";
   
   protected static final String              PRIVACY_GATEWAY_URL               = "/BluKryptBuilder";


   protected BaseAdapter(String keyStore)
   {
      this((String) null, keyStore);
   }   

   @SuppressWarnings("deprecation")
   protected BaseAdapter(String cloudName, String keyStorePath) {
	   // String concatenation turns a null name into "/null", which is what the single-argument
	   // constructor passes.
	   this.cloudName = URL_PATH_SEPERATOR + cloudName;
		httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
				HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(),
				HTTP_SO_TIMEOUT);
		HttpConnectionParams.setLinger(httpclient.getParams(), HTTP_SO_LINGER);
		// Only the first successful load builds the scheme; later constructions reuse it and
		// ignore their keystore path.
		if (sch == null) {
			initializeScheme(keyStorePath);
		}
		// A failed load is only logged, so the client is then left without the custom HTTPS
		// scheme.
		if (sch != null) {
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		}
	}

	protected BaseAdapter(InputStream instream) {
		this(instream, null);
	}

	@SuppressWarnings("deprecation")
	protected BaseAdapter(InputStream instream, String cloudName) {
		// As in the path-based constructor, a null name becomes "/null", which the single-argument
		// stream constructor passes.
		this.cloudName = URL_PATH_SEPERATOR + cloudName;
		httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
				HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(),
				HTTP_SO_TIMEOUT);
		HttpConnectionParams.setLinger(httpclient.getParams(), HTTP_SO_LINGER);
		// When a scheme is already cached the stream is never read, only closed below.
		if (sch == null) {
			initializeScheme(instream);
		}
		if (sch != null) {
			ClientConnectionManager ccm = httpclient.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(sch);
			// Rebuilds the client around the connection manager that now holds the scheme, keeping
			// the same timeout parameters.
			httpclient = new DefaultHttpClient(ccm, httpclient.getParams());
		}
		// initializeScheme already closes the stream when it runs; closing quietly again is
		// harmless and also covers the branch where loading was skipped.
		IOUtils.closeQuietly(instream);
	}	

	/**
	 * Opens the file with try-with-resources so it is closed even when loading fails; any
	 * exception, such as a missing file, is logged and swallowed.
	 */
	private static void initializeScheme(String keyStorePath)
	{
		try(InputStream instream = new FileInputStream(new File(keyStorePath))) {
			registerSchemeForKeystoreStream("JKS", instream);
		} catch (Exception e) {
			logger.error("Exception in initializeScheme: ", e);
		}
	}

	/**
	 * Reads a BKS store from the caller's stream and always closes it in finally; failures are
	 * logged, not thrown.
	 */
	private static void initializeScheme(InputStream instream) {
		try {
			registerSchemeForKeystoreStream("BKS", instream);
		} catch (Exception e) {
			logger.error("Exception in registerSchemeForKeystoreStream: ", e);
		} finally {
			IOUtils.closeQuietly(instream);
		}
	}

	/**
	 * Loads the stream as a trust store of the given type, wraps it in a MySSLSocketFactory with
	 * strict hostname checking, and caches the result as the https scheme. It throws on a bad
	 * stream, type or password, leaving sch unchanged.
	 */
	private static void registerSchemeForKeystoreStream(String keystoreType,
			InputStream instream) throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException,
			KeyManagementException, UnrecoverableKeyException {
		KeyStore trustStore = KeyStore.getInstance(keystoreType);
		trustStore.load(instream, "changeit".toCharArray());
		SSLSocketFactory socketFactory = new MySSLSocketFactory(trustStore);
		socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		sch = new Scheme(HTTPS_PROTOCOL, HTTPS_PORT, socketFactory);
		
	}

   /**
    * Encodes the text's UTF-8 bytes as base64, so "ab" gives "YWI=". The catch exists only because
    * getBytes by charset name declares a checked exception; UTF-8 is required on every Java
    * platform, so the fallback of returning the input unchanged is not reached in practice. A null
    * input throws NullPointerException.
    */
   protected String encodeUTFBase64(String input)
   {      
      try
      {
         return Base64.encodeBase64String(input.getBytes(StandardCharsets.UTF_8
                  .toString()));
      } catch (UnsupportedEncodingException e)
      {
         logger.debug("UnsupportedEncodingException", e);
      }
      return input;
   }

   /**
    * Inverse of encodeUTFBase64, so "YWI=" decodes to "ab"; the input is returned as is only if
    * the UTF-8 charset name were rejected.
    */
   protected String decodeBase64UTFString(String encodedString)
   {
      String decodedString = encodedString;
      try
      {
         decodedString = new String(
                  Base64.decodeBase64(encodedString),
                  StandardCharsets.UTF_8.toString());
      } catch (UnsupportedEncodingException e)
      {
         logger.debug("UnsupportedEncodingException", e);
      }
      return decodedString;
   }

   protected static URI formHttpsUri(String iP, String requestParams)
   {
      try
      {
         return new URI(HTTPS_PROTOCOL, iP, requestParams,
                 null);
      } catch (URISyntaxException e)
      {
         throw new CrawlAdapterException(URI_SYNTAX_EXCEPTION_HTTPS + e);
      }
   }
   
   /**
    * Seven-argument form with no user info, query or fragment; a port of -1 leaves the port out of
    * the URI.
    */
   protected URI formHttpsUri(String iP,int port, String requestParams)
   {
      try
      {
         return new URI(HTTPS_PROTOCOL, null, iP, port, requestParams, null,
                  null);
      } catch (URISyntaxException e)
      {
         throw new CrawlAdapterException(URI_SYNTAX_EXCEPTION_HTTPS + e);
      }
   }
   
   protected URI formHttpUri(String iP,int port, String requestParams)
   {
      try
      {
         return new URI(HTTP_PROTOCOL, null, iP, port, requestParams, null,
                  null);
      } catch (URISyntaxException e)
      {
         throw new CrawlAdapterException(URI_SYNTAX_EXCEPTION_HTTPS + e);
      }
   }
   
   /**
    * Plain-http counterpart of the static https builder, with the default port and the same
    * leading-slash rule on requestParams.
    */
   protected static URI formHttpUri(String iP, String requestParams)
   {
      try
      {
         return new URI(HTTP_PROTOCOL, iP,
                  requestParams, null);
      } catch (URISyntaxException e)
      {
         throw new CrawlAdapterException(URI_SYNTAX_EXCEPTION_HTTPS + e);
      }
   }

}
