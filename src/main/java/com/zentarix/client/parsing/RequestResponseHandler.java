package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;

/**
 * Interface of generic class that handles binary or text response for some
 * request
 * 
 * 
 */
public abstract class RequestResponseHandler {
	/**
	 * Subclasses set this during handleResponse, and nothing here resets it to null. Their
	 * mCachedError == null checks assume no error from an earlier call on the same instance.
	 */
	protected ErrorDescription mCachedError = null;

	public enum AcceptableContentType {
		CT_TEXT, CT_BINARY
	};

	/**
	 * The caller uses this to decide which handleResponse overload to call.
	 */
	public abstract AcceptableContentType format();

	public abstract Parcelable handleResponse(String result);

	public abstract Parcelable handleResponse(byte[] result);

	/**
	 * if parsing failed, this routine gives reason of this failure
	 * 
	 * @return the cached error, or null if there was none
	 */
	public ErrorDescription getError() {
		return mCachedError;
	}

}
