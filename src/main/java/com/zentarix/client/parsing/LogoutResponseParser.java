/*
 * Reports a successful logout by returning a MockObject once the base envelope check passes;
 * otherwise it returns null, with the error cached.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.MockObject;

/**
 * Response parser for logout
 * 
*/ 

public final class LogoutResponseParser extends JSONResponseHandler {
	
	public LogoutResponseParser(){
		super();
	}
	
	@Override
	public Parcelable handleResponse(String result) {

		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null){
			MockObject dummy = new MockObject();
			parsingResult = dummy;
		}
		
		return parsingResult;
	}
	
}
