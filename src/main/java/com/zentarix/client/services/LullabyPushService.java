/*
 * Builds the single REST request that starts or stops a lullaby on a camera, from values a caller
 * packs into a Bundle under the KEY_ constants. makeRequest picks the HTTP method from the enabled
 * flag (POST to start, DELETE to stop) and the target from the local flag: a direct ip:port URL
 * for a local camera, or the streaming API path otherwise. Either way the result is a list holding
 * one request, or an empty list when the Bundle is null.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.NetworkRequest.RequestCategory;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.networking.RESTServiceRequest.HttpProtocolMethod;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.parsing.LullabyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class LullabyPushService extends RequestService
{
    /*******************************/
    //keys
    /*******************************/
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_SONG = "song";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";

    /**
     * Read only when KEY_CAMERA_IS_LOCAL is true; these three stand in for the session and server
     * values when connecting directly.
     */
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";

    /**
     * Appended to "ip:port" for a local camera, so port 8080 gives "ip:8080/plugin/lullaby"; used
     * alone as the path for the streaming API.
     */
    public static final String URL = "/plugin/lullaby";

    private final Logger mLog = Logger.getLogger(LullabyPushService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle params)
    {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();
        if (params != null)
        {
            // Bundle.getInt returns 0 when the key is missing, so an absent camera id is sent as
            // "0" rather than failing.
            String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
            boolean isLocal =  params.getBoolean(KEY_CAMERA_IS_LOCAL);

            boolean enabled = params.getBoolean(KEY_ENABLED);
            // Left null only until one of the four branches below assigns it; every branch does,
            // so the calls after the if/else always have a request.
            RESTServiceRequest req = null;
            if (enabled)
            {
                // Boxed as Integer so toString can format them below; a missing key yields 0, so
                // song 0 and volume 0 are sent.
                final Integer song = params.getInt(KEY_SONG);
                final Integer volume = params.getInt(KEY_VOLUME);

                mLog.debug("sending song " + song + ", volume " + volume);

                if (isLocal)
                {
                    final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                    final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

                    mLog.debug("DOING LOCAL LULLABY POST REQUEST: " + ip + " " + port);

                    req = new RESTServiceRequest(RequestCategory.RC_DIRECT_URL, HttpProtocolMethod.HTTP_POST
                            , ip + ":" + String.valueOf(port) + URL);

                    // The local camera takes its password in the sessionId parameter, and the
                    // server id is fixed at "1", as in the other local requests in this package.
                    req.paramAdd(KEY_SESSION_ID, password);
                    req.paramAdd(KEY_SERVER_ID, "1");
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
                }
                else
                {
                    String session = params.getString(KEY_SESSION_ID);
                    String server = params.getString(KEY_SERVER_ID);

                    req = new RESTServiceRequest(RequestCategory.RC_STREAMING_API, HttpProtocolMethod.HTTP_POST
                            , URL);
                    req.paramAdd(KEY_SESSION_ID, session);
                    req.paramAdd(KEY_SERVER_ID, server);
                    req.paramAdd(KEY_CAMERA_ID, camera);
                }
                req.paramAdd(KEY_SONG, song.toString());
                req.paramAdd(KEY_VOLUME, volume.toString());
                // Only the start request gets a parser that reads a response body; the stop
                // request below uses EmptyResponseParser.
                req.setResponseHandler(new LullabyResponseParser());
            }
            else
            {
                if (isLocal)
                {
                    final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                    final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

                    mLog.debug("DOING LOCAL LULLABY DELETE REQUEST: " + ip + " " + port);
                    req = new RESTServiceRequest(RequestCategory.RC_DIRECT_URL, HttpProtocolMethod.HTTP_DELETE
                            , ip + ":" + String.valueOf(port) + URL);
                    req.paramAdd(KEY_SESSION_ID, password);
                    req.paramAdd(KEY_SERVER_ID, "1");
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
                }
                else
                {
                    String session = params.getString(KEY_SESSION_ID);
                    String server = params.getString(KEY_SERVER_ID);

                    req = new RESTServiceRequest(RequestCategory.RC_STREAMING_API, HttpProtocolMethod.HTTP_DELETE
                            , URL);
                    req.paramAdd(KEY_SESSION_ID, session);
                    req.paramAdd(KEY_SERVER_ID, server);
                    req.paramAdd(KEY_CAMERA_ID, camera);
                }
                req.setResponseHandler(new EmptyResponseParser());
            }

            // Set for both POST and DELETE, after all params are added, on whichever request the
            // branches built.
            req.setForceParamsInQueryString(true);
            res.add(req);
        }
        return res;
    }
}
