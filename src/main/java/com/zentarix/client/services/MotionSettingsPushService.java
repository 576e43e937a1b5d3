/*
 * Builds one request that turns motion detection on or off for a camera, driven by a Bundle of
 * KEY_ values. When enabled, it POSTs the detection rectangle (x, y, width, height) and a
 * sensitivity word mapped from an int; when disabled, it sends a DELETE carrying only the camera
 * identity. The target is either a local camera at ip:port, with its password in the sessionId
 * parameter, or the streaming API path with the caller's session and server. All four cases end
 * with the same query-string flag and EmptyResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.NetworkRequest.RequestCategory;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.networking.RESTServiceRequest.HttpProtocolMethod;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class MotionSettingsPushService extends RequestService
{
	/*******************************/
	//keys
	/*******************************/
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_ENABLED = "enabled";
	/**
	 * Corners and size of the detection area; read and sent only on the enabled path, each as a
	 * decimal string.
	 */
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	/**
	 * Read from the Bundle as an int but sent to the server as a word; the mapping is in
	 * makeRequest.
	 */
	public static final String KEY_SENSITIVITY = "sensitivity";

    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";

    /* server REST API request url */
	public static final String URL = "/plugin/motion_detector";

	private final Logger mLog = Logger.getLogger(MotionSettingsPushService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params)
	{
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        if (params != null)
        {
            // Converted to a string once and reused by the remote branches; a missing key gives
            // "0".
            final String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
		    final boolean isLocal =  params.getBoolean(KEY_CAMERA_IS_LOCAL);

		    // getBoolean defaults to false, so a Bundle without this key produces the DELETE
		    // request.
		    final boolean enabled = params.getBoolean(KEY_ENABLED);

            RESTServiceRequest req = null;
		    if (enabled)
		    {
                final int x = params.getInt(KEY_X);
                final int y = params.getInt(KEY_Y);
                final int width = params.getInt(KEY_WIDTH);
                final int height = params.getInt(KEY_HEIGHT);

                final int sensitivity = params.getInt(KEY_SENSITIVITY);

                // 1 is medium, 2 is high, anything else is low
                final String sensitivityString;
                // Trace: 1 gives "medium", 2 gives "high", and 0, 3 or -1 all fall to "low", so
                // any int yields one of the three words.
                switch(sensitivity)
                {
                    case 1:
                    {
                        sensitivityString = "medium";
                        break;
                    }
                    case 2:
                    {
                        sensitivityString = "high";
                        break;
                    }

                    default:
                    {
                        sensitivityString = "low";
                        break;
                    }
                }

                if (isLocal)
                {
                    final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                    final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

                    mLog.debug("DOING LOCAL MOTION DETECTOR SETTINGS POST REQUEST: " + ip + " " + port);

                    req = new RESTServiceRequest(RequestCategory.RC_DIRECT_URL, HttpProtocolMethod.HTTP_POST
                            , ip + ":" + String.valueOf(port) + URL);

                    req.paramAdd(KEY_SESSION_ID, password);
                    // Local cameras get a fixed server id of "1" instead of a value from the
                    // Bundle.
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

                // Added after the local/remote branch so both POST targets carry the same area and
                // sensitivity params.
                req.paramAdd(KEY_X, String.valueOf(x));
                req.paramAdd(KEY_Y, String.valueOf(y));
                req.paramAdd(KEY_WIDTH, String.valueOf(width));
                req.paramAdd(KEY_HEIGHT, String.valueOf(height));
                req.paramAdd(KEY_SENSITIVITY, sensitivityString);
		    }
		    else
		    {
                // The stop request carries only session, server and camera; the rectangle and
                // sensitivity are not read at all.
                if (isLocal)
                {
                    final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                    final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

                    mLog.debug("DOING LOCAL MOTION DETECTOR SETTINGS DELETE REQUEST: " + ip + " " + port);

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
            }

            // Shared by all four branches, which is why req is declared outside them; each branch
            // assigns it before this point.
            req.setForceParamsInQueryString(true);
            req.setResponseHandler(new EmptyResponseParser());
            res.add(req);
        }

        return res;
	}
}
