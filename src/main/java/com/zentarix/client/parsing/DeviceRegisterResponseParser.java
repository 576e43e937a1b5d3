/*
 * Handles a device registration reply. The shared envelope check runs first, then a "response" key
 * must be present, and a UserInfo with id 0 and an empty name is returned as the success result.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.UserInfo;

import org.json.JSONException;

public class DeviceRegisterResponseParser extends JSONResponseHandler{

	@Override
	public Parcelable handleResponse(String result) {
		// The base call validates the envelope. mRootObj can be read only while mCachedError is
		// still null.
		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null){
			UserInfo user;
			try {
				// get throws JSONException when the key is absent, so this line is only a presence
				// check; the value is not used.
				mRootObj.get(JSONResponseHandler.jkResponse);
				final int userID = 0;
				final String userName = "";
				user = new UserInfo(userID, userName);
				parsingResult = user;
			} catch (JSONException e) {
				mCachedError = new ErrorDescription(
						ErrorDescription.ErrorType.ERR_REPLY,
						-3, null,
						null, e.getLocalizedMessage());
			}
		}
		return parsingResult;
	}

}
