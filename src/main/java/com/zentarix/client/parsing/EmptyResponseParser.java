/*
 * Accepts replies that carry no useful payload. After the base envelope check, it only requires a
 * "response" key and returns a UserInfo with id 0 and an empty name as a non-null marker of
 * success. Errors from either step are left in mCachedError for getError.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.UserInfo;

import org.json.JSONException;

/**
 * Response parser for empty responds
 * 
*/

public class EmptyResponseParser extends JSONResponseHandler{

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zentarix.client.parsing.JSONResponseHandler#handleResponse(java.lang
	 * .String)
	 */
	@Override
	public Parcelable handleResponse(String result) {
		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null){
			UserInfo user;
			try {
				// Throws when the key is absent, which routes to the -3 error below.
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
