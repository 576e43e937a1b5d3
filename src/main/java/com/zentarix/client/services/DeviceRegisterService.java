package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.DeviceRegisterResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Регистрация мобильного устройства
 */
public class DeviceRegisterService extends RequestService {

	/** параметр - SessionID */
	public static final String KEY_SESSION_ID = "sessionId";
	/** пареметр - ID for push */
	public static final String KEY_REG_ID = "id";
	/** пареметр - класс девайса */
	public static final String KEY_DEVICE_TYPE = "type";
	
	private final Logger mLog = Logger.getLogger(DeviceRegisterService.class);

	/**
	 * Builds one PUT on /public/user/devices/mobile. DeviceUnregisterService sends a DELETE to the
	 * same path with the same three keys.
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
				// A missing id or type is passed on as null, and a null bundle yields an empty
				// list.
				String pRegId = params.getString(KEY_REG_ID);
				String pDeviceType = params.getString(KEY_DEVICE_TYPE);

				RESTServiceRequest req = new RESTServiceRequest(
						NetworkRequest.RequestCategory.RC_PUBLIC_API,
						RESTServiceRequest.HttpProtocolMethod.HTTP_PUT,
						"/public/user/devices/mobile");
				req.paramAdd(KEY_SESSION_ID, pSessionId);
				req.paramAdd(KEY_REG_ID, pRegId );
				req.paramAdd(KEY_DEVICE_TYPE, pDeviceType);

				// и задаем правильный парсер
				req.setResponseHandler(new DeviceRegisterResponseParser());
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
