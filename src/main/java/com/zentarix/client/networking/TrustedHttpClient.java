/*
 * Extends the default Apache HTTP client so that its connection manager registers plain http on
 * port 80. When the socket factory can be built, it also registers https on port 443 through
 * TrustedSSLSocketFactory. The thread-safe connection manager takes the caller's HttpParams if
 * given. Otherwise it uses defaults of ten-second connect and read timeouts, HTTP/1.1 and UTF-8
 * content.
 */
package com.zentarix.client.networking;

import android.content.Context;

import com.zentarix.client.utility.Logger;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 *
 * This class extends the http client functionality for the network request
 * implementation by registering HTTPS with a custom trusted SSL socket factory.
 *
 */
public class TrustedHttpClient extends DefaultHttpClient {

    private final Logger mLog = Logger.getLogger(TrustedHttpClient.class);

    private Context mContext;
    private HttpParams mParams;

    private static final int CONNECTION_TIMEOUT = 10*1000;
    private static final int SOCKET_TIMEOUT = 10*1000;

    public static final String ENCODING_DEFAULT = "UTF-8";

    public TrustedHttpClient(Context context) {
        super();
        mContext = context;
    }
    public TrustedHttpClient(Context context, HttpParams params)  {
        super();
        mContext = context;
        mParams = params;
    }

    private HttpParams getDefaultParams() {
        HttpParams params = new BasicHttpParams();
        // Both timeouts are 10000 ms, so a stalled connect or read fails after ten seconds.
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, ENCODING_DEFAULT);
        return params;
    }
    /**
     * Builds the scheme registry and connection manager. A failed HTTPS setup is only logged,
     * leaving a client that reaches http URLs on port 80 but has no scheme for https.
     */
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory ssl = getCustomSSLSocketFactory();
        if ( ssl != null )
            schemeRegistry.register(
                    new Scheme("https", ssl, 443));
        else
            mLog.warn("Failed to register HTTPS scheme for the client.");

        // Params passed to the two-argument constructor win; otherwise a fresh default set from
        // getDefaultParams is used.
        return new ThreadSafeClientConnManager((mParams != null) ? mParams : getDefaultParams(), schemeRegistry);
    }

    /**
     * Returns null instead of throwing: any exception from building the key stores or the factory
     * is logged by its message and swallowed. The caller treats null as no HTTPS.
     */
    private SSLSocketFactory getCustomSSLSocketFactory() {
        SSLSocketFactory res = null;
        try {
            KeyStore[] trusted = getCustomKeyStores();
            SSLSocketFactory sf = new TrustedSSLSocketFactory(trusted);
            mLog.debug("A custom trusted ssl socket factory built ok.");
            res = sf;
        }
        catch (Exception e) {
            mLog.error(e.getLocalizedMessage());
        }
        return res;
    }

    /* Returns the custom trusted key stores (currently none are kept) */
    private KeyStore[] getCustomKeyStores() {
        char[] ksPass = "KEYSTORE_PASSWORD".toCharArray();
        List<KeyStore> trusted = new ArrayList<>(1);
        return trusted.toArray(new KeyStore[trusted.size()]);
    }
}
