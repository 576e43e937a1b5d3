/*
 * Builds a single GET request to /public/user that sends the caller's session id as the sessionId
 * parameter and hands the response to SharingAvailabilityResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.SharingAvailabilityResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implements a service requesting user information to determine whether
 * camera sharing is available.
 * 
 */

public final class SharingAvailabilityService extends RequestService {
	public static final String URL = "/public/user";
	public static final String KEY_SESSION_ID = "sessionId";

	// Implementation

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		// Null params yield an empty list, so no network request is made.
		if (params != null) {
			try {
				RESTServiceRequest req;
				String sessionId;

				sessionId = params.getString(KEY_SESSION_ID);

				req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_GET, URL);
				req.paramAdd(KEY_SESSION_ID, sessionId);
				req.setResponseHandler(new SharingAvailabilityResponseParser());
				// The request is added only after every step has succeeded. An
				// IllegalArgumentException along the way is logged and leaves the list empty.
				res.add(req);
			} catch (IllegalArgumentException ex) {
				mLog.warn(ex.getLocalizedMessage());
			}
		}

		return res;
	}

	private final Logger mLog = Logger.getLogger(SharingAvailabilityService.class);
}
