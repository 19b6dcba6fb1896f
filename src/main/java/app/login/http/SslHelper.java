/*
 * Supplies TLS settings for HTTPS connections: a shared host name verifier taken from the platform
 * default, and an SSL context built from the installed defaults.
 */
package app.login.http;

import palm.id.auth.util.PalmIdHelper;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS for the SDK's connections: the platform's default trust and host name check.
 */
public class SslHelper {
    public static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Passing null to init picks the default key managers, trust managers and random source; any
     * failure is logged and null comes back, so callers must check the result.
     */
    public static SSLContext getSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            return null;
        }
    }
}
