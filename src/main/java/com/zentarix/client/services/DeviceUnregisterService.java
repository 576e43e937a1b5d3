package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.DeviceUnregisterResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Отмена регистрации мобильного устройства
 */
public class DeviceUnregisterService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** пареметр - ID for push */
	public static final String KEY_REG_ID = "id";
	/** пареметр - класс девайса */
	public static final String KEY_DEVICE_TYPE = "type";
	
	private final Logger mLog = Logger.getLogger(DeviceUnregisterService.class);

	/**
	 * Builds one DELETE on the path that DeviceRegisterService registers with PUT, using the same
	 * three keys.
	 */
	@Override
	protected List<NetworkRequest> makeRequest(Bundle params) {
		// create a list to fill and return
		List<NetworkRequest> res = new ArrayList<>();

		// If we have input parameters
		if (params != null) {
			try {
				// take them one by one
				String pSessionId = params.getString(KEY_SESSION_ID);
				// A missing id or type is passed on as null.
				String pRegId = params.getString(KEY_REG_ID);
				String pDeviceType = params.getString(KEY_DEVICE_TYPE);

				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_DELETE,
						"/public/user/devices/mobile");
				// The session id is both a query parameter here and, below, an argument to the
				// parser; the register request gives its parser nothing.
				req.paramAdd(KEY_SESSION_ID, pSessionId);
				req.paramAdd(KEY_REG_ID, pRegId );
				req.paramAdd(KEY_DEVICE_TYPE, pDeviceType);

				// и задаем правильный парсер
				req.setResponseHandler(new DeviceUnregisterResponseParser(pSessionId));
				// добавляем запрос в список запросов
				res.add(req);
				
			} catch (IllegalArgumentException e) {
				// ошибка парсинга
				mLog.warn(e.getLocalizedMessage());
			}
		} 
		return res;	// return new request
	}

}
