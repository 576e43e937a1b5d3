package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Удаление камеры или сервера
 */
public final class DeleteCameraService extends RequestService {

	/** Параметры передаются в body POST запроса:
	 * {
		  "servers": {
		    "11111111": {
		      "remove": true
		    }
		  }
		}
		или

		 * {
		  "servers": {
		    "11111111": {
		      "cameras":{
		        "2":{
		          "remove": true
		        }
		      }
		    }
		  }
		}
	 */

	/** SessionID сессии пользователя */
	public static final String KEY_SESSION = "sessionId";
	/** serverId сервера, с которого удаляем камеру */
	public static final String KEY_SERVER = "serverId";
	/** cameraId камеры, которую удаляем */
	public static final String KEY_CAMERA = "cameraId";
	/** Удаление сервера */
	public static final String KEY_DELETE_SERVER = "deleteServer";
	
	/** Шаблон создания body запроса
	 *  */
	public static final String BODY_DELETE_SERVER_FORMAT =
		"{\"servers\": {\"%s\": {\"remove\": true}}}";

	/**
	 * The %d slot needs an int camera id, and %s takes the server id as given.
	 */
	public static final String BODY_DELETE_CAMERA_FORMAT = "{\"servers\": {\"%s\": {\"cameras\": {\"%d\": { \"remove\": true }}}}}";

	private final Logger mLog = Logger.getLogger(DeleteCameraService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			// получим параметры
			String pSession = params.getString(KEY_SESSION);
			String sid = params.getString(KEY_SERVER);
			// A missing camera id reads as 0 and a missing deleteServer flag as false, so by
			// default the request targets camera 0, not the server.
			int cid = params.getInt(KEY_CAMERA);

			boolean deleteServer = params.getBoolean(KEY_DELETE_SERVER);
		
			RESTServiceRequest req = new RESTServiceRequest(
					NetworkRequest.RequestCategory.RC_PUBLIC_API,
					RESTServiceRequest.HttpProtocolMethod.HTTP_POST,
					"/public/roster/remove");
			req.paramAdd(KEY_SESSION, pSession);

			// With sid "11111111" and cid 2 this yields the second body shown above. When
			// deleteServer is true, cid is ignored.
			String body =  deleteServer? 
							String.format(BODY_DELETE_SERVER_FORMAT, sid) :
							String.format(BODY_DELETE_CAMERA_FORMAT, sid, cid);

			req.setBody(body);
			// The session id stays a query parameter while the JSON goes in the body.
			req.setForceParamsInQueryString(true);
			// и задаем правильный парсер
			req.setResponseHandler(new EmptyResponseParser());

			// добавляем запрос в список запросов
			res.add(req);
		}

		// возвращаем запросы
		return res;
	}

}
