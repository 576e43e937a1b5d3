/*
 * Builds the one GET request that reads the user's camera events from the public API at
 * /public/user/events, paged by skip and limit. makeRequest takes the session, the optional server
 * and camera, and the paging numbers from the Bundle. It adds them as query parameters, attaches a
 * CameraEventsResponseParser and returns a one-element list. A null Bundle, or an
 * IllegalArgumentException while building, yields an empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.CameraEventsResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение событий камер
 */
public class CameraEventsService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** параметр сервер */
	public static final String KEY_SERVER = "server";
	/** параметр камера */
	public static final String KEY_CAMERA = "camera";
	@SuppressWarnings("unused")
	private static final String KEY_DISABLE = "disable";
	private static final String VALUE_DISABLE = "offline;online";
	/** Skip */
	public static final String KEY_SKIP = "skip";
	/** Limit */
	public static final String KEY_LIMIT = "limit";
	
	private final Logger mLog = Logger.getLogger(CameraEventsService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			try {
				// получим параметры
				String pSessionId = params.getString(KEY_SESSION_ID);
				String pServer = null;
				String pCamera = null;
				// Server and camera are optional: Bundle.getString gives null for an absent key,
				// and any exception here is caught so the request is still built with whatever was
				// read.
				try {
					pServer = params.getString(KEY_SERVER);
					pCamera = params.getString(KEY_CAMERA);
				} catch (Exception e){}
				// Bundle.getInt gives 0 for an absent key, so missing paging values are sent as
				// skip=0 and limit=0; skip 20 and limit 10 become the strings "20" and "10".
				String pSkip = String.valueOf(params.getInt(KEY_SKIP));
				String pLimit = String.valueOf(params.getInt(KEY_LIMIT));
				// делаем HTTP-запрос
				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
						"/public/user/events");
				req.paramAdd(KEY_SESSION_ID, pSessionId);
				// The camera filter is only added inside the server check, so a camera given
				// without a server is left out of the query.
				if (pServer != null){
					req.paramAdd(KEY_SERVER, pServer);
					if (pCamera != null){
						req.paramAdd(KEY_CAMERA, pCamera);
					}
				}
				req.paramAdd(KEY_SKIP, pSkip);
				req.paramAdd(KEY_LIMIT, pLimit);
				// и задаем правильный парсер
				req.setResponseHandler(new CameraEventsResponseParser());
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
