/*
 * Builds one POST to /public/roster/share, the same path that SharingGetUsersService reads with
 * GET. The body is a JSON array holding a single object with the server, camera, e-mail and
 * rights. The session id goes separately as a request parameter, and EmptyResponseParser handles
 * the reply.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implements a service for making intent of sharing a specific camera live
 * video stream with given e-mail.
 * 
 */

public final class SharingPostService extends RequestService {
	public static final String URL = "/public/roster/share";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_CAMERA_ID = "camera";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_USER_EMAIL = "email";
	public static final String KEY_USER_RIGHTS = "rights";

	// Implementation

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {
			String session;
			String server;
			String camera;
			String email;
			String rights[];

			session = params.getString(KEY_SESSION_ID);
			server = params.getString(KEY_SERVER_ID);
			// The camera number is converted to text before it enters the JSON, so camera 5 is
			// sent as "5", not 5.
			camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
			email = params.getString(KEY_USER_EMAIL);
			rights = params.getStringArray(KEY_USER_RIGHTS);

			JSONArray body;
			JSONObject entry;

			body = new JSONArray();
			entry = new JSONObject();
			try {
				entry.put(KEY_SERVER_ID, server);
				entry.put(KEY_CAMERA_ID, camera);
				entry.put(KEY_USER_EMAIL, email);
				// The rights key is always written: either the given strings in their order, or an
				// empty array when none are supplied, so no rights gives "rights":[].
				if (rights != null && rights.length > 0) {
					JSONArray rights_array = new JSONArray();
					for (int i = 0; i < rights.length; i++) {
						rights_array.put(rights[i]);
					}
					entry.put(KEY_USER_RIGHTS, rights_array);
				} else {
					JSONArray empty_rights_array = new JSONArray();
					entry.put(KEY_USER_RIGHTS, empty_rights_array);
				}
				body.put(entry);
			} catch (JSONException ex) {
				mLog.error("exception in constructing JSON body");
				// A JSON failure returns the empty list, so no request goes out with a partial
				// body.
				return res;
			}

			mLog.debug("SharingPostService REQUEST BODY: " + body.toString());

			RESTServiceRequest req;

			req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST, URL);
			req.paramAdd(KEY_SESSION_ID, session);
			req.setBody(body.toString());
			// The session id goes through paramAdd while the body holds the JSON, and this flag
			// asks for the params to be placed in the query string.
			req.setForceParamsInQueryString(true);
			req.setResponseHandler(new EmptyResponseParser());
			res.add(req);
		}

		return res;
	}

	private final Logger mLog = Logger.getLogger(SharingPostService.class);
}
