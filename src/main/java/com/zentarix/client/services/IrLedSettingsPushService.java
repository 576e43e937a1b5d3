/*
 * Builds one POST request that sets a camera's IR LED mode, either directly on a local camera or
 * through the streaming API. makeRequest turns the numeric state into a mode word and picks the
 * target with the cameraIsLocal flag. It adds session, server and camera for that target, then
 * appends the state and forces all parameters into the query string, with an EmptyResponseParser.
 * A null Bundle gives an empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Установка режима ИК-подсветки
 */
public final class IrLedSettingsPushService extends RequestService {

	public static final String URL = "/plugin/ir_led";
	
	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** пареcметра - SERVER ID */
	public static final String KEY_SERVER_ID = "server";
	/** пареметр - CAMERA ID */
	public static final String KEY_CAMERA_ID = "camera";
	
	public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
	
	public static final String KEY_STATE = "state";
	
	public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
	public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";
	public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
	
	private final Logger mLog = Logger.getLogger(IrLedSettingsPushService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			// получим параметры
			String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
			boolean isLocal = params.getBoolean(KEY_CAMERA_IS_LOCAL);
			int state = params.getInt(KEY_STATE);
			
			String stateStr = "";
			// The state code indexes this array: 0 gives off, 1 gives on and 2 gives auto; an
			// absent state reads as 0 and so sends off.
			String[] stateVariants = {"off", "on", "auto"};
			if (state >= 0 && state < stateVariants.length){
				stateStr = stateVariants[state];
			} else {
				// An out-of-range code such as 5 or -1 is logged, but the request is still built
				// and sent with an empty state value.
				mLog.error("incorrect state code " + state);
			}
			
			mLog.debug("sending state " + stateStr);
			
			RESTServiceRequest req;
			
			if (isLocal){
				String ip = params.getString(KEY_LOCAL_CAMERA_IP);
				int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
				String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);
				
				mLog.debug("DOING LOCAL IR LED SETTINGS POST REQUEST: " + ip + " " + port);
				
				// For a local target, the camera's ip, a colon, its port and URL form a direct
				// URL; port 8080 gives the ip followed by :8080/plugin/ir_led.
				req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_DIRECT_URL,
						RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
						ip + ":" + String.valueOf(port) + URL);
				
				req.paramAdd(KEY_SESSION_ID, password); // session for local camera is camera password
				req.paramAdd(KEY_SERVER_ID, "1");
				req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
				
			} else {
				String session = params.getString(KEY_SESSION_ID);
				String server = params.getString(KEY_SERVER_ID);
				req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_STREAMING_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
						URL);
				req.paramAdd(KEY_SESSION_ID, session);
				req.paramAdd(KEY_SERVER_ID, server);
				req.paramAdd(KEY_CAMERA_ID, camera);
			}
			
			// Added after the branch so both local and remote requests carry the mode.
			req.paramAdd(KEY_STATE, stateStr);
			
			// With no body set on this POST, the query string is the only place the parameters
			// travel.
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
