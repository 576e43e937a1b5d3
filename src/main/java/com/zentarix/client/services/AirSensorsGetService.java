/*
 * Builds one GET request for a camera's air sensor readings, handled by AirSensorsResponseParser.
 * A local camera is reached directly at "ip:port/plugin/sensors", with its password sent as the
 * session parameter and server fixed to "1". Any other camera goes through the streaming API at
 * the relative path, using the session and server ids from the bundle. A null bundle, or an
 * IllegalArgumentException while building, yields an empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.AirSensorsResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class AirSensorsGetService extends RequestService {
    /**
     * These keys serve both as bundle keys read from the caller and as request parameter names, so
     * changing one changes both.
     */
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";

    private final Logger mLog = Logger.getLogger(AirSensorsGetService.class);
    public static final String URL = "/plugin/sensors";

    @Override
    protected List<NetworkRequest> makeRequest(Bundle requestBundle) {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        try {
            if (requestBundle != null) {
                // Bundle.getInt gives 0 for an absent camera id and getBoolean gives false, so a
                // bundle without KEY_CAMERA_IS_LOCAL takes the remote branch.
                final int cameraId = requestBundle.getInt(KEY_CAMERA_ID);
                final boolean cameraIsLocal = requestBundle.getBoolean(KEY_CAMERA_IS_LOCAL);
                RESTServiceRequest req = null;
                if (cameraIsLocal) {
                    final String cameraIp = requestBundle.getString(KEY_LOCAL_CAMERA_IP);
                    final int cameraPort = requestBundle.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String cameraPassword = requestBundle.getString(KEY_LOCAL_CAMERA_PASSWORD);
                    mLog.debug("DOING LOCAL LULLABY GET REQUEST: " + cameraIp + " " + cameraPort);
                    // The direct URL is the host and port joined with the path: ip "cam" and port
                    // 8080 give "cam:8080/plugin/sensors".
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_DIRECT_URL,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
                            cameraIp + ":" + String.valueOf(cameraPort) + URL);
                    req.paramAdd(KEY_SESSION_ID, cameraPassword);
                    // A local camera has no server id of its own, so the constant "1" fills the
                    // parameter.
                    req.paramAdd(KEY_SERVER_ID, "1");
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(cameraId));
                } else {
                    final String sessionId = requestBundle.getString(KEY_SESSION_ID);
                    final String serverId = requestBundle.getString(KEY_SERVER_ID);
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
                            URL);
                    req.paramAdd(KEY_SESSION_ID, sessionId);
                    req.paramAdd(KEY_SERVER_ID, serverId);
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(cameraId));
                }
                // The parser is attached before the request is added, so every request in the
                // returned list carries it.
                req.setResponseHandler(new AirSensorsResponseParser());
                res.add(req);
            }
        } catch (IllegalArgumentException iae) {
            mLog.warn(iae.getLocalizedMessage());
        }

        return res;
    }

}
