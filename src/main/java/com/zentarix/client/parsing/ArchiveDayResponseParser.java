/*
 * Parses a top-level JSON array of two-element arrays into an ObjectsRoster of ArchiveDay entries,
 * one per item in reply order. The first element is an ISO date turned into epoch milliseconds and
 * the second a record count. Any failure caches a reply error and returns null, never a partial
 * list.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ArchiveDay;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import org.json.JSONArray;

/**
 * Response parser for getting ArchiveDay
 *
*/ 

public class ArchiveDayResponseParser extends JSONResponseHandler {

	private final Logger mLog = Logger
			.getLogger(ArchiveDayResponseParser.class);

	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = null;

		try {
			ObjectsRoster<ArchiveDay> lstDays = new ObjectsRoster<ArchiveDay>();
			JSONArray arrData = new JSONArray(result);
			final int len = arrData.length();
			mLog.debug(String.format("Found %d archive days.", len));
			for (int i = 0; i < len; i++) {
				final JSONArray dayData = arrData.getJSONArray(i);

				// Each item is [day start (ISO date), record count]
				final long ts = Utils
						.isoToEpoch(dayData
								.getString(0)) * 1000L;
				// The ts value above multiplies isoToEpoch's result by 1000, treating it as
				// seconds; for example, 1700000 seconds becomes 1700000000 ms.
				final int count = dayData
						.getInt(1);

				final ArchiveDay day = new ArchiveDay(ts, count);
				lstDays.objectAdd(day, false);
			}
			// The roster is handed out only after every item parsed.
			parsingResult = lstDays;
		} catch (Exception e) {
			mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
					-1, null, null,
					e.getLocalizedMessage());
		}

		return parsingResult;
	}

}
