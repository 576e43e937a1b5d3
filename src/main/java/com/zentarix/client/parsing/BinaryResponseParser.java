package com.zentarix.client.parsing;

import android.os.Parcelable;

/**
 * Base class for response parsers for binary result
 * 
 */
public abstract class BinaryResponseParser extends RequestResponseHandler {

	/**
	 * Binary parsers report CT_BINARY, so the String overload below always returns null.
	 */
	@Override
	public AcceptableContentType format() {
		return AcceptableContentType.CT_BINARY;
	}

	@Override
	public Parcelable handleResponse(String result) {
		return null;
	}

}
