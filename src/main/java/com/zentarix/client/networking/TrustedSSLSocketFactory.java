package com.zentarix.client.networking;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that trusts the platform's certificates and, besides them, the certificates
 * of the given key stores. The host name check of the base factory (browser compatible) stays on.
 */
public class TrustedSSLSocketFactory extends SSLSocketFactory {

    /**
     * @param trusted extra trusted key stores; an empty array means the platform trust only
     */
    public TrustedSSLSocketFactory(KeyStore[] trusted) throws Exception {
        super(createContext(trusted).getSocketFactory());
    }

    private static SSLContext createContext(KeyStore[] trusted) throws Exception {
        // The platform's trust manager comes first (a null key store selects the default one),
        // then one per supplied key store.
        final List<X509TrustManager> managers = new ArrayList<>(trusted.length + 1);
        managers.add(trustManagerFor(null));
        for (KeyStore ks : trusted)
            managers.add(trustManagerFor(ks));

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                CertificateException last = null;
                for (X509TrustManager tm : managers) {
                    try {
                        tm.checkClientTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A chain is accepted when any of the trust managers accepts it.
                CertificateException last = null;
                for (X509TrustManager tm : managers) {
                    try {
                        tm.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> issuers = new ArrayList<>();
                for (X509TrustManager tm : managers)
                    Collections.addAll(issuers, tm.getAcceptedIssuers());
                return issuers.toArray(new X509Certificate[issuers.size()]);
            }
        } }, null);
        return context;
    }

    private static X509TrustManager trustManagerFor(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new IllegalStateException("No X509 trust manager for the key store");
    }
}
