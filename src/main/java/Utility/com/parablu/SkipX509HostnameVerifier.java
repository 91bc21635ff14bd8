package Utility.com.parablu;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

/**
 * Skips the host-name check: any host name is accepted for a trusted certificate.
 */
@SuppressWarnings("deprecation")
public class SkipX509HostnameVerifier extends AllowAllHostnameVerifier
{
}
