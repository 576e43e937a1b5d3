package com.zentarix.client.networking;

import android.os.Parcelable;

import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.parsing.RequestResponseHandler;
import com.zentarix.client.utility.Logger;

import java.util.HashMap;

/**
 * This class abstracts common networking request actions
 *
 */
public abstract class NetworkRequest {

    private static final Logger mLog = Logger.getLogger(NetworkRequest.class);

    public enum RequestCategory {
        RC_PUBLIC_API,			// This category is used for request to the public server-side API
        RC_STREAMING_API,		// Category for requests to the streaming server
        RC_DIRECT_URL 			// Category is for requests when developer supplies target server details directly in the request
    }

    public interface RequestResultHandler {
        /**
         * This method fires on the request completion (when a response has been received)
         * @param responseParcelable Desired response is packed in this parameter
         */
        void onRequestSucceded(Parcelable responseParcelable);

        /**
         * This method is called, if the request hasn't succeeded
         * @param error Description of an error occurred
         */
        void onRequestFailed(ErrorDescription error);
    }


    /**
     * Static, so every request in the process shares these targets.
     */
    protected static HashMap<RequestCategory,RemoteWebServer> mServerMap = new HashMap<>();

    static {
        // Fills the public and streaming targets when the class loads, and again whenever
        // ApiServerUrls.setUrls changes the hosts. Both use HTTPS on port 443.
        initTargets();
    }
    public static void initTargets() {
        RemoteWebServer publicApi = new RemoteWebServer("zentaRix-public", ApiServerUrls.getApiUrl(), 443, RemoteWebServer.WebServerProtocol.WSP_HTTPS);
        mServerMap.put(RequestCategory.RC_PUBLIC_API, publicApi);
        mLog.info(String.format("Public API target server: '%s', %s.", publicApi.getName(), publicApi.buildFullAddress()));
        RemoteWebServer streamer = new RemoteWebServer("zentaRix-streaming", ApiServerUrls.getStreamerUrl(), 443, RemoteWebServer.WebServerProtocol.WSP_HTTPS);
        mServerMap.put(RequestCategory.RC_STREAMING_API, streamer);
        mLog.info(String.format("Streaming API target server: '%s', %s.", streamer.getName(), streamer.buildFullAddress()));
    }

    /**
     * Returns the server previously mapped for the category, or null. RC_DIRECT_URL has no entry
     * until one is set here.
     */
    public static RemoteWebServer setTargetServerForCategory(RemoteWebServer srv, RequestCategory category) {
        return mServerMap.put(category, srv);
    }

    public static RemoteWebServer getTargetServerForCategory(RequestCategory category) {
        // Null for a category that has no server set.
        return mServerMap.get(category);
    }

    protected RequestCategory				mCategory = null;
    protected RequestResponseHandler		mHandler = null;
    protected RequestResultHandler			mDelegate = null;
    protected ErrorDescription				mError = null;

    public NetworkRequest(RequestCategory category) {
        // The category is mandatory. The response handler may be null and supplied later through
        // setResponseHandler.
        if ( category == null )
            throw new IllegalArgumentException("No category supplied for the network request!");
        mCategory = category;
    }
    public NetworkRequest(RequestCategory category, RequestResponseHandler handler) {
        if ( category == null )
            throw new IllegalArgumentException("No category supplied for the network request!");
        mCategory = category;
        mHandler = handler;
    }

    public void setResponseHandler(RequestResponseHandler handler) {
        mHandler = handler;
    }

    /**
     * This method is to launch request execution in asynchronous mode
     * @param delegate Delegate object interested in obtaining parsed response or receiving error notification
     */
    public abstract void execAsync(RequestResultHandler delegate);

    /**
     * This method makes request to the server in the current thread, returning after the response is parsed or in case
     * of error occurred (actually this method returns void, all response details are stored or retrieved later from
     * response handler or aggregation state)
     * @param delegate Delegate object interested in obtaining parsed response or receiving error notification.
     */
    public abstract void execSync(RequestResultHandler delegate);


    public RequestResponseHandler getResponseHandler() { return mHandler; }
}
