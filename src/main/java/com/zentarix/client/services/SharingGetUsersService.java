/*
 * Builds one GET request to /public/roster/share for a single camera. It carries the session id,
 * server id and camera number as parameters, and SharingGetUsersResponseParser reads the reply.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.SharingGetUsersResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implements a service requesting the list of users a specific camera
 * is shared with.
 * 
 */

public final class SharingGetUsersService extends RequestService {
	public static final String URL = "/public/roster/share";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_ID = "camera";

	// Implementation

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {
			try {
				RESTServiceRequest req;
				String sessionId;
				String server;
				int camera;
				
				sessionId = params.getString(KEY_SESSION_ID);
				// getInt returns 0 when the key is missing, so an absent camera is sent as "0"
				// rather than rejected.
				camera = params.getInt(KEY_CAMERA_ID);
				server = params.getString(KEY_SERVER_ID);
				
				req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_GET, URL);
				req.paramAdd(KEY_SESSION_ID, sessionId);
				req.paramAdd(KEY_SERVER_ID, server);
				// The int is turned into text for the parameter, so camera 12 becomes "12".
				req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				req.setResponseHandler(new SharingGetUsersResponseParser());
				res.add(req);
			} catch (IllegalArgumentException ex) {
				mLog.warn(ex.getLocalizedMessage());
			}
		}

		return res;
	}

	private final Logger mLog = Logger.getLogger(SharingGetUsersService.class);
}
