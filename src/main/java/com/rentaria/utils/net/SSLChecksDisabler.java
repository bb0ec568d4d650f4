/*
 * Replaces the process-wide defaults of HttpsURLConnection, so that connections opened afterwards
 * with the default socket factory and host name verifier skip certificate and host name checks.
 */
package com.rentaria.utils.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.security.cert.X509Certificate;

/**
 * Makes HttpsURLConnection accept any certificate and host name: used for the debug OData
 * service, whose certificate is self-signed.
 */
public class SSLChecksDisabler {
    public static void disableSSLChecks() throws Exception {
        // Both check methods return without throwing, which is how a trust manager accepts a
        // chain, and the list of accepted issuers is empty.
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given (null), so no client certificate is offered; the checked
        // exceptions of getInstance and init leave through the throws clause.
        context.init(null, trustAll, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
