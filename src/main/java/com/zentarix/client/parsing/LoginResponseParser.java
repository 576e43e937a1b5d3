/*
 * Parses a login reply into SessionInfo. After the base envelope check passes, the "response"
 * object must hold a string session_id and a numeric user_id. A missing or mistyped key records a
 * reply error with code -3, and the null result from the base call is returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response parser for login requests
 * 
 *
 */
public final class LoginResponseParser extends JSONResponseHandler {

	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null) {

			
			try {
				// Unlike the empty-reply parsers, this requires "response" to be an object.
				final JSONObject ro = mRootObj.getJSONObject(jkResponse);
				final String sid = ro
						.getString(LoginResponseJsonKey.jkSessionId);
				final long uid = ro.getLong(LoginResponseJsonKey.jkUserId);
				SessionInfo si = new SessionInfo(sid, uid);
				parsingResult = si;

			} catch (JSONException e) {
				mCachedError = new ErrorDescription(
						ErrorDescription.ErrorType.ERR_REPLY,
						-3, null,
						null, e.getLocalizedMessage());
			}
		}

		return parsingResult;
	}

	private class LoginResponseJsonKey {
		public static final String jkSessionId = "session_id";
		public static final String jkUserId = "user_id";
		public static final String jkStarted = "start_time";
		public static final String jkPartnerId = "partner_id";
		public static final String jkViewTariffs = "view_tariffs";
		public static final String jkViewBalance = "view_balance";
		public static final String jkBalance = "balance";
		public static final String jkBillingFill = "billing_fill";
	}
}
