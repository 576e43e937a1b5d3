/*
 * Builds one public-API POST that renames either a camera or a whole server, chosen by the
 * renameServer flag in the bundle, for RequestService to run. The session and new name are forced
 * into the query string, and the empty reply goes to EmptyResponseParser. A null bundle yields an
 * empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class RenameCameraService extends RequestService {

	public static final String KEY_SESSION = "sessionId";
	public static final String KEY_SERVER = "serverId";
	public static final String KEY_CAMERA = "cameraId";
	public static final String KEY_NEW_NAME = "name";
	public static final String KEY_RENAME_SERVER = "renameServer";

	public static final String URL_RENAME_CAMERA_FORMAT = "/public/roster/%s/%d/name";
	public static final String URL_RENAME_SERVER_FORMAT = "/public/roster/%s/name";

	private final Logger mLog = Logger
			.getLogger(RenameCameraService.class);

	@Override
	protected List<NetworkRequest> makeRequest(final Bundle params) {

		final List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {
			final String session = params.getString(KEY_SESSION);
			final String sid = params.getString(KEY_SERVER);
			final int cid = params.getInt(KEY_CAMERA);
			final boolean renameServer = params.getBoolean(KEY_RENAME_SERVER);
			final String name = params.getString(KEY_NEW_NAME);

			// An absent flag reads as false and an absent camera id as 0. So with sid abc and cid
			// 7 the path is /public/roster/abc/7/name, or /public/roster/abc/name when renaming
			// the server.
			final String path = renameServer ? String.format(
					URL_RENAME_SERVER_FORMAT, sid) : String.format(
					URL_RENAME_CAMERA_FORMAT, sid, cid);

			final RESTServiceRequest req = new RESTServiceRequest(
					NetworkRequest.RequestCategory.RC_PUBLIC_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST, path);

			req.paramAdd(KEY_SESSION, session);
			req.paramAdd(KEY_NEW_NAME, name);
			req.setForceParamsInQueryString(true);
			req.setResponseHandler(new EmptyResponseParser());

			res.add(req);
		}

		return res;
	}
}
