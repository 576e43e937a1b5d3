/*
 * Builds one POST request to the streaming API's /plugin/firmware asking that a camera be updated
 * to a given firmware version. makeRequest reads session, server, camera and version from the
 * Bundle and sends them all as query parameters, with an EmptyResponseParser. A null Bundle gives
 * an empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Запрос обновления прошивки камеры
 */
public final class FirmwareUpdateService extends RequestService {

	public static final String URL = "/plugin/firmware";
	
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_SERVER_ID = "server";
	public static final String KEY_CAMERA_ID = "camera";
	public static final String KEY_VERSION = "version";
	public static final String KEY_LATEST = "latest";
	
	public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
	public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
	public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			// получим параметры
			String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
			// getString yields null for an absent key and the value is passed to paramAdd as is;
			// the camera id read above becomes "0" when absent.
			String session = params.getString(KEY_SESSION_ID);
			String server = params.getString(KEY_SERVER_ID);
			String availableVersion = params.getString(KEY_VERSION);

			RESTServiceRequest req = new RESTServiceRequest(
					NetworkRequest.RequestCategory.RC_STREAMING_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
					URL);
			req.paramAdd(KEY_SESSION_ID, session);
			req.paramAdd(KEY_SERVER_ID, server);
			req.paramAdd(KEY_CAMERA_ID, camera);
			req.paramAdd(KEY_VERSION, availableVersion);
			
			// No body is set on this POST, so forcing the parameters into the query string is what
			// carries session, server, camera and version to the server.
			req.setForceParamsInQueryString(true);
			// add parser 
			req.setResponseHandler(new EmptyResponseParser());
			// добавляем запрос в список запросов
			res.add(req);
		}

		// возвращаем запросы
		return res;
	}

}
