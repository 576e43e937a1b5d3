/*
 * Handles a device unregistration reply. Before looking at the reply, it asks ServiceManager to
 * run a logout request carrying the session id given at construction. The reply then gets the same
 * envelope check and "response" presence check as registration, and a placeholder UserInfo with id
 * 0 and an empty name marks success.
 */
package com.zentarix.client.parsing;

import android.os.Bundle;
import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.UserInfo;
import com.zentarix.client.services.ServiceManager;

import org.json.JSONException;

public class DeviceUnregisterResponseParser extends JSONResponseHandler{

	private String mSessionId="";
	
	public DeviceUnregisterResponseParser(String sessionId){
		mSessionId = sessionId;
		
	}
	
	@Override
	public Parcelable handleResponse(String result) {
		Bundle requestParams = new Bundle();
		requestParams.putString("sessionId", mSessionId);

		// Runs before the reply is checked, so a failed or malformed reply still triggers the
		// logout request.
		ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGOUT, requestParams, null);
		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null){
			UserInfo user;
			try {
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
