package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.LoginResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Вход пользователя (создание сессии)
 */
public final class LoginService extends RequestService {

	/** параметр - login */
	public static final String KEY_LOGIN = "login";
	/** пареметр - password */
	public static final String KEY_PASSWD = "password";
	/** пареметр - client type */
	public static final String KEY_CLIENTTYPE = "clientType";
	/** параметр - client version */
	public static final String KEY_CLIENTVERSION = "clientVersion";
	/** параметр - ключ приложения */
	public static final String KEY_APP_KEY = "appKey";
	
	private final Logger mLog = Logger.getLogger(LoginService.class);
	

	/**
	 * Builds one POST that creates a session. Unlike the other services it needs no session id,
	 * and it has no try/catch around the bundle reads.
	 */
	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
				// получим параметры
				String pLogin = params.getString(KEY_LOGIN);
				String pPassw = params.getString(KEY_PASSWD);
				String pClientType = params.getString(KEY_CLIENTTYPE);
				String pClientVersion = params.getString(KEY_CLIENTVERSION);

				// делаем HTTP-запрос
				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
						"/public/sessions");
				req.paramAdd(KEY_LOGIN, pLogin);
				req.paramAdd(KEY_PASSWD, pPassw);
				// The app key comes from the application, not the bundle, so callers cannot
				// override it; KEY_APP_KEY only names the parameter.
				req.paramAdd(KEY_APP_KEY, ZentaRixApplication.appKey());
				req.paramAdd(KEY_CLIENTTYPE, pClientType);
				req.paramAdd(KEY_CLIENTVERSION, pClientVersion);
				// и задаем правильный парсер
				req.setResponseHandler(new LoginResponseParser());
				// добавляем запрос в список запросов
				res.add(req);
			
		}

		// возвращаем запросы
		return res;
	}

}
