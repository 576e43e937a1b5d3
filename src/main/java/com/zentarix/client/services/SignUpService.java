/*
 * Builds one POST to /public/registration carrying the login and password from params, the
 * application key and the device language code. SignUpResponseParser handles the reply.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.SignUpResponseParser;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implements a service for registering a new account with given login
 * and password.
 *
 */

public final class SignUpService extends RequestService {
	public static final String KEY_LOGIN = "login";
	public static final String KEY_PASSWD = "password";
	public static final String KEY_LANG = "lang";
	public static final String KEY_APP_KEY = "appKey";
	
	// Implementation
	
	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();
		
		// Null params produce an empty list and no request.
		if (params != null) {
			String pLogin;
			String pPassw;
			String pLang;
			
			// A missing login or password key reads as null and is passed to paramAdd as null.
			pLogin = params.getString(KEY_LOGIN);
			pPassw = params.getString(KEY_PASSWD);
			// The language is not read from params: KEY_LANG only names the parameter, and its
			// value comes from Utils.getLanguageCode.
			pLang = Utils.getLanguageCode();
			
			RESTServiceRequest req;
			
			req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST, 
					"/public/registration");
			req.paramAdd(KEY_LOGIN, pLogin);
			req.paramAdd(KEY_PASSWD, pPassw);
			// The application key comes from ZentaRixApplication, not from the caller's bundle.
			req.paramAdd(KEY_APP_KEY, ZentaRixApplication.appKey());
			req.paramAdd(KEY_LANG, pLang);
			req.setResponseHandler(new SignUpResponseParser());
			res.add(req);
		}
		
		return res;
	}
	
	private final Logger mLog = Logger.getLogger(SignUpService.class);
}
