/*
 * Wraps a binary preview payload in a CameraBinaryPreview. A null payload is logged and cached as
 * a reply error, and null is returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.utility.Logger;

/**
 * Response parser for getting live preview
 * 
 * 
 */

public final class PreviewResponseParser extends BinaryResponseParser {

	private final Logger mLog = Logger.getLogger(PreviewResponseParser.class);

	@Override
	public Parcelable handleResponse(byte[] result) {
		CameraBinaryPreview parsingResult = null;

		if (result != null) {
			parsingResult = new CameraBinaryPreview(result);
		}

		// Only a null input reaches this branch; any non-null array, even an empty one, is
		// wrapped.
		if (parsingResult == null) {
			mLog.error("Null result");
			mCachedError = new ErrorDescription(
					ErrorDescription.ErrorType.ERR_REPLY,
					-1, null, null,
					"Null result for preview");
		}
		return parsingResult;
	}

}
