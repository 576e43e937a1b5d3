package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.CamerasRosterResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение списка камер
 */
public final class CamerasService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";

	private final Logger mLog = Logger.getLogger(CamerasService.class);

	/**
	 * Builds a single GET for the camera roster. A missing session id is passed on as null, and a
	 * null bundle gives an empty list.
	 */
	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			try {
				// получим параметры
				String pSessionId = params.getString(KEY_SESSION_ID);
				// делаем HTTP-запрос
				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
						"/public/roster");
				// The session is the only parameter this request carries.
				req.paramAdd(KEY_SESSION_ID, pSessionId);
				// и задаем правильный парсер
				req.setResponseHandler(new CamerasRosterResponseParser());
				// добавляем запрос в список запросов
				res.add(req);
			} catch (IllegalArgumentException e) {
				// ошибка парсинга
				mLog.warn(e.getLocalizedMessage());
			}
		}

		// возвращаем запрос
		return res;
	}

}
