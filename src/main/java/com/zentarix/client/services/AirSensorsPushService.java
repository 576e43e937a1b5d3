/*
 * Builds one request that sets or clears a camera's air sensor alerts, answered with an empty
 * reply. With KEY_ENABLED true it POSTs the lower and upper thresholds; otherwise it DELETEs
 * without them. Either method targets the camera directly at "ip:port/plugin/sensors" with
 * password and server "1" for a local camera, or the streaming API path with bundle session and
 * server ids. Parameters always go in the query string, even for POST.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class AirSensorsPushService extends RequestService {
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
    public static final String KEY_LOWER = "lower";
    public static final String KEY_UPPER = "upper";
    public static final String KEY_ENABLED = "enabled";

    private final Logger mLog = Logger.getLogger(AirSensorsPushService.class);
    public static final String URL = "/plugin/sensors";

    @Override
    protected List<NetworkRequest> makeRequest(Bundle requestBundle) {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();
        if (requestBundle != null) {
            // The camera id is turned into a string once here and reused by every branch.
            final String cameraId = String.valueOf(requestBundle.getInt(KEY_CAMERA_ID));
            final boolean cameraIsLocal = requestBundle.getBoolean(KEY_CAMERA_IS_LOCAL);
            // Bundle.getBoolean gives false when the key is absent, so a bundle without
            // KEY_ENABLED sends a DELETE that clears the alerts.
            final boolean enabled = requestBundle.getBoolean(KEY_ENABLED);

            RESTServiceRequest req = null;
            if (enabled) {
                // Absent thresholds read as 0; lower 10 and upper 30 are sent as "10" and "30" and
                // logged as "10-30".
                final Integer lower = requestBundle.getInt(KEY_LOWER);
                final Integer upper = requestBundle.getInt(KEY_UPPER);
                mLog.debug("sending sensors alerts: " + lower + "-" + upper);
                if (cameraIsLocal) {
                    final String cameraIp = requestBundle.getString(KEY_LOCAL_CAMERA_IP);
                    final int cameraPort = requestBundle.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String cameraPassword = requestBundle.getString(KEY_LOCAL_CAMERA_PASSWORD);
                    mLog.debug("DOING LOCAL SENSORS POST REQUEST: " + cameraIp + " " + cameraPort);
                    // The local branch builds "ip:port" plus URL and stands in the camera password
                    // for the session id, with server fixed at "1".
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_DIRECT_URL,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
                            cameraIp + ":" + String.valueOf(cameraPort) + URL);
                            req.paramAdd(KEY_SESSION_ID, cameraPassword);
                            req.paramAdd(KEY_SERVER_ID, "1");
                            req.paramAdd(KEY_CAMERA_ID, String.valueOf(cameraId));
                } else {
                    final String sessionId = requestBundle.getString(KEY_SESSION_ID);
                    final String serverId = requestBundle.getString(KEY_SERVER_ID);
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
                            URL);
                    req.paramAdd(KEY_SESSION_ID, sessionId);
                    req.paramAdd(KEY_SERVER_ID, serverId);
                    req.paramAdd(KEY_CAMERA_ID, cameraId);
                }
                // Thresholds are added after either branch has built req, so local and remote
                // POSTs carry the same lower and upper parameters.
                req.paramAdd(KEY_LOWER, lower.toString());
                req.paramAdd(KEY_UPPER, upper.toString());
            } else {
                // The DELETE branches repeat the POST addressing exactly but add no threshold
                // parameters.
                if (cameraIsLocal) {
                    final String cameraIp = requestBundle.getString(KEY_LOCAL_CAMERA_IP);
                    final int cameraPort = requestBundle.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String cameraPassword = requestBundle.getString(KEY_LOCAL_CAMERA_PASSWORD);
                    mLog.debug("DOING LOCAL SENSORS DELETE REQUEST: " + cameraIp + " " + cameraPort);
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_DIRECT_URL,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE,
                            cameraIp + ":" + String.valueOf(cameraPort) + URL);
                    req.paramAdd(KEY_SESSION_ID, cameraPassword);
                    req.paramAdd(KEY_SERVER_ID, "1");
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(cameraId));
                } else {
                    final String sessionId = requestBundle.getString(KEY_SESSION_ID);
                    final String serverId = requestBundle.getString(KEY_SERVER_ID);
                    req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
                            RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE,
                            URL);
                    req.paramAdd(KEY_SESSION_ID, sessionId);
                    req.paramAdd(KEY_SERVER_ID, serverId);
                    req.paramAdd(KEY_CAMERA_ID, cameraId);
                }
            }
            // This block runs for all four branches, so every request gets the empty-reply parser
            // and query-string parameters.
            req.setResponseHandler(new EmptyResponseParser());
            // Forcing the query string keeps the parameters in the URL for POST and DELETE alike
            // instead of a request body.
            req.setForceParamsInQueryString(true);
            res.add(req);
        }
        return res;
    }

}
