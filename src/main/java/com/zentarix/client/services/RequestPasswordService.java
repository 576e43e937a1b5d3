/*
 * Builds one public-API POST to /public/password/request, carrying the bundle value under the
 * parameter name login, with the reply handled by EmptyResponseParser. A null bundle gives an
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

public final class RequestPasswordService extends RequestService {

	public static final String KEY_EMAIL = "login";

	public static final String URL = "/public/password/request";

	private final Logger mLog = Logger.getLogger(RequestPasswordService.class);

	@Override
	protected List<NetworkRequest> makeRequest(final Bundle params) {

		final List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		if (params != null) {
			final String email = params.getString(KEY_EMAIL);

			final RESTServiceRequest req = new RESTServiceRequest(
					NetworkRequest.RequestCategory.RC_PUBLIC_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST, URL);

			// Unlike the rename and rotation requests, this one does not force the parameter into
			// the query string, so its placement is left to RESTServiceRequest.
			req.paramAdd(KEY_EMAIL, email);
			req.setResponseHandler(new EmptyResponseParser());

			res.add(req);
		}

		return res;
	}
}
