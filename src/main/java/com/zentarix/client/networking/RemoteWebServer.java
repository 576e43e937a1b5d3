package com.zentarix.client.networking;

/**
 * A target web server of the requests: a name (for logs), host, port and protocol.
 */
public class RemoteWebServer {

    public enum WebServerProtocol {
        WSP_HTTP("http", 80),
        WSP_HTTPS("https", 443);

        private final String mScheme;
        private final int mDefaultPort;

        WebServerProtocol(String scheme, int defaultPort) {
            mScheme = scheme;
            mDefaultPort = defaultPort;
        }
    }

    private final String mName;
    private final String mHost;
    private final int mPort;
    private final WebServerProtocol mProtocol;

    public RemoteWebServer(String name, String host, int port, WebServerProtocol protocol) {
        mName = name;
        mHost = host;
        mPort = port;
        mProtocol = protocol;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return "scheme://host[:port]" with no trailing slash, so resource paths ("/public/...") are
     * appended as they are. The port is left out when it is the protocol's default one.
     */
    public String buildFullAddress() {
        String address = mProtocol.mScheme + "://" + mHost;
        if (mPort != mProtocol.mDefaultPort)
            address += ":" + mPort;
        return address;
    }
}
