/*
 * Parses a schedule reply by taking the top-level "response" object and passing it to
 * Schedule.parse with the schedule name given at construction. The base envelope check is not
 * used. Any exception, including one thrown by Schedule.parse, is cached as a reply error with
 * code -1, and null is returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.Schedule.Schedule;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

/**
 * Response parser for getting Schedule
 * 
*/ 

public class ScheduleResponseParser extends JSONResponseHandler {

	private final Logger mLog = Logger.getLogger(ScheduleResponseParser.class);
	private String mScheduleName;

	public ScheduleResponseParser(String scheduleName) {
		super();
		this.mScheduleName = scheduleName;
	}	
	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = null;

		try {
			JSONObject arrData = new JSONObject(result);
			arrData = arrData.getJSONObject(jkResponse);
			// length counts the keys of the response object, which is logged as the schedule
			// count.
			final int len = arrData.length();
			mLog.debug(String.format("Found %d schedules.", len));
			parsingResult = Schedule.parse(mScheduleName, arrData);
		} catch (Exception e) {
			mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
					-1, null, null,
					e.getLocalizedMessage());
		}

		return parsingResult;
	}

}
