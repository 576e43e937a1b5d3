/*
 * Builds one GET request that fetches the motion detector settings for a camera, reading its
 * inputs from a Bundle. A local camera is reached directly at ip:port with its password sent as
 * the session id and a fixed server id of "1"; otherwise the request goes to the streaming API
 * with the caller's session and server. The response is handed to MotionSettingsGetResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.NetworkRequest.RequestCategory;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.networking.RESTServiceRequest.HttpProtocolMethod;
import com.zentarix.client.parsing.MotionSettingsGetResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class MotionSettingsGetService extends RequestService
{
	/** server REST API request url */
	public static final String URL = "/plugin/motion_detector";

	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
	public static final String KEY_CAMERA_ID = "camera";

	private final Logger mLog = Logger.getLogger(MotionSettingsGetService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params)
	{
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        // An IllegalArgumentException raised anywhere while building the request is logged as a
        // warning and swallowed, so the caller then gets an empty list instead of an exception.
        try
        {
            if (params != null)
            {
                // Defaults to 0 if the key is absent, and is sent as its decimal string in both
                // branches.
                final int camera = params.getInt(KEY_CAMERA_ID);
                // Declared final with exactly one assignment in each branch, so the compiler
                // guarantees it is set before the parser is attached.
                final RESTServiceRequest req;
                final boolean isLocal =  params.getBoolean(KEY_CAMERA_IS_LOCAL);
                if (isLocal)
                {
                    final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                    final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                    final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);
                    mLog.debug("DOING LOCAL MOTION DETECTOR SETTINGS GET REQUEST: " + ip + " " + port);
                    req = new RESTServiceRequest(RequestCategory.RC_DIRECT_URL, HttpProtocolMethod.HTTP_GET
                            , ip + ":" + String.valueOf(port) + URL);


                    req.paramAdd(KEY_SESSION_ID, password);
                    req.paramAdd(KEY_SERVER_ID, "1");
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));

                }
                else
                {
                    final String sessionId = params.getString(KEY_SESSION_ID);
                    final String server = params.getString(KEY_SERVER_ID);

                    req = new RESTServiceRequest(RequestCategory.RC_STREAMING_API, HttpProtocolMethod.HTTP_GET
                            , URL);
                    req.paramAdd(KEY_SESSION_ID, sessionId);
                    req.paramAdd(KEY_SERVER_ID, server);
                    req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));

                }

                req.setResponseHandler(new MotionSettingsGetResponseParser());
                res.add(req);
            }
        } 
        catch (IllegalArgumentException e)
        {
            mLog.warn(e.getLocalizedMessage());
        }
        
        // Empty when params is null or building failed; otherwise it holds exactly one request.
        return res;
	}
}
