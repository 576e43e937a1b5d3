/*
 * Builds one preview request per camera on a single server, for the streaming API's /preview/live.
 * makeRequest reads the session, server id, camera count and camera id array from the Bundle and
 * checks them against each other. It then loops over the ids, so each request carries the same
 * server and session but its own camera and its own PreviewResponseParser.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.PreviewResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Получение CameraPreview
 */
public final class CameraPreviewService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** пареcметра - SERVER ID */
	public static final String KEY_SERVER_ID = "sid";
	/** пареметр - CAMERA ID */
	public static final String KEY_CAMERA_ID = "cid";
	/** пареметр - количество камер */
	public static final String KEY_CAMERAS_COUNT = "count";

	private final Logger mLog = Logger.getLogger(CameraPreviewService.class);

	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// создаем список, который будем возвращать
		List<NetworkRequest> res = new ArrayList<NetworkRequest>();

		// Пробуем прочитать пришедшие параметры
		if (params != null) {
			try {
				// получим параметры
				String pSessionId = params.getString(KEY_SESSION_ID);
				String pSId = params.getString(KEY_SERVER_ID);
				int count = params.getInt(KEY_CAMERAS_COUNT);
				int[] arr_cid = params.getIntArray(KEY_CAMERA_ID);

				// The count must match the array length exactly: count 3 with ids [4, 7] returns
				// an empty list. A missing count reads as 0, so it only matches an empty array,
				// which also yields no requests.
				if (	pSId == null
						|| arr_cid == null
						|| (arr_cid.length != count)){
					return res;
				}

				// делаем HTTP-запрос(ы)
				for (int i = 0; i < count; i++) {
					Integer pCId = arr_cid[i];
					RESTServiceRequest req = new RESTServiceRequest(
							NetworkRequest.RequestCategory.RC_STREAMING_API,
							RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
							"/preview/live");
					// The query uses the keys server and camera, not the sid and cid keys under
					// which the Bundle supplied the values.
					req.paramAdd("server", pSId);
					req.paramAdd("camera", pCId.toString());
					req.paramAdd("q", "0");
					req.paramAdd(KEY_SESSION_ID, pSessionId);
					// и задаем правильный парсер
					req.setResponseHandler(new PreviewResponseParser());
					// добавляем запрос в список запросов
					res.add(req);
				}
			} catch (IllegalArgumentException e) {
				// ошибка парсинга
				mLog.warn(e.getLocalizedMessage());
			}
		}

		// возвращаем запросы
		return res;
	}

}
