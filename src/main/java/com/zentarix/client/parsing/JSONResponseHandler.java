/*
 * Base class for parsers of text replies shaped as an object with a boolean "success" and a
 * "response" value. handleResponse parses the root into mRootObj and checks the success flag.
 * Subclasses call it first and read mRootObj only while mCachedError stays null. Its own return
 * value is always null, so each subclass supplies the parsed object.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONResponseHandler extends RequestResponseHandler {
	public static final String jkSuccess = "success";
	public static final String jkResponse = "response";

	/**
	 * Holds the parsed root while success is true; it is set back to null when the reply reports a
	 * logical error.
	 */
	protected JSONObject mRootObj = null;

	@Override
	public AcceptableContentType format() {
		return AcceptableContentType.CT_TEXT;
	}

	/**
	 * Text handlers do not parse binary payloads; null is returned and no error is recorded.
	 */
	@Override
	public Parcelable handleResponse(byte[] result) {
		return null;
	}

	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = null;

		try {
			mRootObj = new JSONObject(result);
			final ErrorDescription err = checkForError();
			if (err != null) {
				mCachedError = err;
				mRootObj = null;
			}
		} catch (JSONException e) {
			mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
					-3, null, null,
					e.getLocalizedMessage());
		}

		return parsingResult;
	}

	private ErrorDescription checkForError() {
		ErrorDescription result = null;
		try {
			// getBoolean throws when "success" is missing or not a boolean; the catch then records
			// the error in mCachedError directly instead of returning it.
			final Boolean success = mRootObj.getBoolean(jkSuccess);
			if (!success) {
				// parse err object
				final int code = mRootObj.getJSONObject(jkResponse).getInt(
						ErrorJsonKey.jkCode);
				final String msg = ErrorDescription
						.apiErrorMessage(code);
				final String title = ErrorDescription.apiErrorTitle(code);
				// ERR_LOGICAL marks a failure the server reported, as opposed to ERR_REPLY for
				// malformed replies.
				result = new ErrorDescription(ErrorDescription.ErrorType.ERR_LOGICAL,
						code, title, msg, null);
			}
		} catch (JSONException e) {
			mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
					-1, null, null,
					e.getLocalizedMessage());
		}

		return result;
	}

	private class ErrorJsonKey {
		public static final String jkCode = "code";
		public static final String jkMessage = "message";
	}
}
