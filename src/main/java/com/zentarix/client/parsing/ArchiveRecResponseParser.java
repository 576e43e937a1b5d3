/*
 * Parses a top-level JSON array of two-element arrays into an ObjectsRoster of ArchiveRecord
 * entries, each built from a start value and a length. Items keep reply order. Any failure caches
 * a reply error and returns null, never a partial list.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.utility.Logger;

import org.json.JSONArray;

/**
 * Response parser for getting archive record
 */

public final class ArchiveRecResponseParser extends JSONResponseHandler {

	private final Logger mLog = Logger
			.getLogger(ArchiveRecResponseParser.class);

	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = null;

		try {
			ObjectsRoster<ArchiveRecord> lstRecords = new ObjectsRoster<ArchiveRecord>();
			JSONArray arrData = new JSONArray(result);
			final int len = arrData.length();
			mLog.debug(String.format("Found %d archive records.", len));
			for (int i = 0; i < len; i++) {
				final JSONArray recData = arrData.getJSONArray(i);

				// Each item is [record start, record length]
				final long ts = recData
						.getLong(0);
				// Both values are taken with getLong exactly as sent; no unit scaling is applied,
				// unlike the day parser's seconds-to-milliseconds step.
				final long len4rec = recData
						.getLong(1);

				final ArchiveRecord rec = new ArchiveRecord(ts, len4rec);
				lstRecords.objectAdd(rec, false);
			}
			// The list is assigned only after the loop completes.
			parsingResult = lstRecords;
		} catch (Exception e) {
			mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
					-1, null, null,
					e.getLocalizedMessage());
		}

		return parsingResult;
	}
}
