/*
 * Builds one GET request for a camera's sound detector settings, sent either straight to a camera
 * on the local network or through the streaming API. The cameraIsLocal flag picks the path. Both
 * paths send the session, server and camera parameters, and both hand the reply to
 * SoundDetectorSettingsGetResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.SoundDetectorSettingsGetResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class SoundDetectorSettingsGetService extends RequestService
{
	public static final String URL = "/plugin/sound_detector";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_CAMERA_ID = "camera";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
	public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
	public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
	public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params)
	{
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();
		try
		{
			if (params != null)
			{
				String sessionId;
				String server;
				int camera;
				boolean cameraIsLocal;

				camera = params.getInt(KEY_CAMERA_ID);
				cameraIsLocal = params.getBoolean(KEY_CAMERA_IS_LOCAL);

				RESTServiceRequest req = null;

				// For a local camera the address is built from the IP and port plus the path, so
				// host h and port 8080 give "h:8080/plugin/sound_detector".
				if (cameraIsLocal)
				{
					String localCameraIp = params.getString(KEY_LOCAL_CAMERA_IP);
					int localCameraPort = params.getInt(KEY_LOCAL_CAMERA_PORT);
					String localCameraPassword = params.getString(KEY_LOCAL_CAMERA_PASSWORD);

					mLog.debug("DOING LOCAL SOUND DETECTOR SETTINGS GET REQUEST: " + localCameraIp + " " + localCameraPort);
					req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_DIRECT_URL,
							RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
							localCameraIp + ":" + String.valueOf(localCameraPort) + URL);
					// The local camera's password is sent under the sessionId key and the server
					// is fixed to "1". The session and server entries of params are not used on
					// this path.
					req.paramAdd(KEY_SESSION_ID, localCameraPassword);
					req.paramAdd(KEY_SERVER_ID, "1");
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				}
				else
				{
					sessionId = params.getString(KEY_SESSION_ID);
					server = params.getString(KEY_SERVER_ID);

					// On the remote path, only the path is given, under the streaming API
					// category, and the session and server come from params.
					req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_STREAMING_API,
							RESTServiceRequest.HttpProtocolMethod.HTTP_GET, URL);
					req.paramAdd(KEY_SESSION_ID, sessionId);
					req.paramAdd(KEY_SERVER_ID, server);
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				}
				req.setResponseHandler(new SoundDetectorSettingsGetResponseParser());
				res.add(req);
			}
		}
		catch (IllegalArgumentException ex)
		{
			// An IllegalArgumentException anywhere above is logged, and an empty list is returned.
			mLog.warn(ex.getLocalizedMessage());
		}
		return res;
	}

	private final Logger mLog = Logger.getLogger(SoundDetectorSettingsGetService.class);
}
