/*
 * Builds one request that writes or clears a camera's sound detector settings. The enabled flag
 * chooses the HTTP method: POST with a sensitivity value when enabled, DELETE without one when
 * disabled. The cameraIsLocal flag then chooses between a direct request to the camera's IP and
 * port and one through the streaming API. All four variants end with query-string parameters and
 * EmptyResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SoundDetectorSettingsPushService extends RequestService {
	public static final String URL = "/plugin/sound_detector";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_ID = "camera";
	public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
	public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
	public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
	public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_SENSITIVITY = "sensitivity";

	// Implementation

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params)
	{
		// Unlike the GET service, this method catches no IllegalArgumentException, so one thrown
		// while building passes to the caller.
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();
		if (params != null)
		{
			// Missing keys read as defaults: camera 0 and false for both flags, which leads to a
			// remote DELETE.
			String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
			boolean cameraIsLocal = params.getBoolean(KEY_CAMERA_IS_LOCAL);
			boolean enabled = params.getBoolean(KEY_ENABLED);

			RESTServiceRequest req = null;

			// For example, enabled with sensitivity 7 on a remote camera gives a POST with
			// sessionId, server, camera and sensitivity "7".
			if (enabled)
			{
				int sensitivity = params.getInt(KEY_SENSITIVITY);
				String sensitivityStr = String.valueOf(sensitivity);
				mLog.debug("sending sensitivity " + sensitivityStr);

				if (cameraIsLocal)
				{
					String localCameraIp = params.getString(KEY_LOCAL_CAMERA_IP);
					int localCameraPort = params.getInt(KEY_LOCAL_CAMERA_PORT);
					String localCameraPassword = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

					mLog.debug("DOING LOCAL SOUND DETECTOR SETTINGS POST REQUEST: " + localCameraIp + " " + localCameraPort);
					req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_DIRECT_URL,
							RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
							localCameraIp + ":" + String.valueOf(localCameraPort) + URL);
					// As in the GET service, the local password is sent as the sessionId parameter
					// and the server is fixed to "1".
					req.paramAdd(KEY_SESSION_ID, localCameraPassword);
					req.paramAdd(KEY_SERVER_ID, "1");
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				}
				else
				{
					String sessionId = params.getString(KEY_SESSION_ID);
					String server = params.getString(KEY_SERVER_ID);

					req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
							RESTServiceRequest.HttpProtocolMethod.HTTP_POST, URL);
					req.paramAdd(KEY_SESSION_ID, sessionId);
					req.paramAdd(KEY_SERVER_ID, server);
					req.paramAdd(KEY_CAMERA_ID, camera);
				}
				// Sensitivity is added after either branch, so both the local and the remote POST
				// carry it.
				req.paramAdd(KEY_SENSITIVITY, sensitivityStr);
			}
			else
			{
				// Disabling sends DELETE with no sensitivity parameter.
				if (cameraIsLocal)
				{
					String localCameraIp = params.getString(KEY_LOCAL_CAMERA_IP);
					int localCameraPort = params.getInt(KEY_LOCAL_CAMERA_PORT);
					String localCameraPassword = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

					mLog.debug("DOING LOCAL SOUND DETECTOR SETTINGS DELETE REQUEST: " + localCameraIp + " " + localCameraPort);
					req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_DIRECT_URL,
							RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE,
							localCameraIp + ":" + String.valueOf(localCameraPort) + URL);
					req.paramAdd(KEY_SESSION_ID, localCameraPassword);
					req.paramAdd(KEY_SERVER_ID, "1");
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				}
				else
				{
					String sessionId = params.getString(KEY_SESSION_ID);
					String server = params.getString(KEY_SERVER_ID);

					req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
							RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE, URL);
					req.paramAdd(KEY_SESSION_ID, sessionId);
					req.paramAdd(KEY_SERVER_ID, server);
					req.paramAdd(KEY_CAMERA_ID, camera);
				}
			}

			// Every branch above assigns req, so these final steps apply to all four variants. The
			// flag asks for the parameters to travel in the query string for POST and DELETE
			// alike.
			req.setForceParamsInQueryString(true);
			req.setResponseHandler(new EmptyResponseParser());
			res.add(req);
		}
		return res;
	}

	private final Logger mLog = Logger.getLogger(SoundDetectorSettingsPushService.class);
}
