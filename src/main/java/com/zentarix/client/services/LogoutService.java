package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.LogoutResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Выход пользователя (удаление сессии)
 */
public final class LogoutService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	
	private final Logger mLog = Logger.getLogger(LogoutService.class);

	/**
	 * Builds one DELETE that ends the session named in the bundle.
	 */
	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			// The session id goes into the path, not the query, so no parameters are added. A null
			// bundle yields an empty list.
			try {
				// получим параметры
				String pSessionId = params.getString(KEY_SESSION_ID);

				// делаем HTTP-запрос
				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE,
						"/public/sessions/" + pSessionId);
				// и задаем правильный парсер
				req.setResponseHandler(new LogoutResponseParser());
				// добавляем запрос в список запросов
				res.add(req);
				
			} catch (IllegalArgumentException e) {
				// ошибка парсинга
				mLog.warn(e.getLocalizedMessage());
			}
		}

		// возвращаем запросы
		return res;
	}

}
