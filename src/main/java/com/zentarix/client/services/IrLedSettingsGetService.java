/*
 * Builds the request that reads a camera's IR LED settings, either straight from the camera on the
 * local network or through the streaming API. makeRequest uses the cameraIsLocal flag to pick the
 * branch. The local branch targets ip:port plus /plugin/ir_led as a direct URL; the remote branch
 * uses the streaming API path with the session and server from the Bundle. Both add the camera id
 * and an IrLedSettingsGetResponseParser, and a null Bundle gives an empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.IrLedSettingsGetResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение настроек ИК-подсветки
 */
public final class IrLedSettingsGetService extends RequestService {

	public static final String URL = "/plugin/ir_led";
	
	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** пареcметра - SERVER ID */
	public static final String KEY_SERVER_ID = "server";
	/** пареметр - CAMERA ID */
	public static final String KEY_CAMERA_ID = "camera";
	
	/**
	 * An absent flag reads as false, so callers must set it for the local branch to be taken.
	 */
	public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
	
	public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
	public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
	public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
	
	private final Logger mLog = Logger.getLogger(IrLedSettingsGetService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<>();

		// Пробуем прочитать пришедшие параметры
		try {
			if (params != null) {
				// получим параметры
				int camera = params.getInt(KEY_CAMERA_ID);
				
				RESTServiceRequest req;
				
				boolean isLocal = params.getBoolean(KEY_CAMERA_IS_LOCAL);
				if (isLocal){
					String ip = params.getString(KEY_LOCAL_CAMERA_IP);
					int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
					String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);
					
					mLog.debug("DOING LOCAL IR LED SETTINGS GET REQUEST: " + ip + " " + port);
					
					// The direct URL is the camera address, a colon, the port and URL; with port
					// 8080 the path ends in :8080/plugin/ir_led, and an absent port becomes :0.
					req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_DIRECT_URL,
							RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
							ip + ":" + String.valueOf(port) + URL);
					
					req.paramAdd(KEY_SESSION_ID, password); // session for local camera is camera password
					// On the local branch the server id is always the fixed value 1.
					req.paramAdd(KEY_SERVER_ID, "1");
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
					
				} else {
					String sessionId = params.getString(KEY_SESSION_ID);
					String server = params.getString(KEY_SERVER_ID);
					
					req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_STREAMING_API,
							RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
							URL);
					req.paramAdd(KEY_SESSION_ID, sessionId);
					req.paramAdd(KEY_SERVER_ID, server);
					req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				}
				
				req.setResponseHandler(new IrLedSettingsGetResponseParser());
				res.add(req);
			}
		} catch (IllegalArgumentException e) {
			// ошибка парсинга
			mLog.warn(e.getLocalizedMessage());
		}

		// возвращаем запросы
		return res;
	}

}
