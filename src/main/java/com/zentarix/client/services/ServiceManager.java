/*
 * Starts request services by token and routes their results back to observers. runService draws a
 * token from getNextId, records a ServiceStatusInfo holding the first subscriber in mExecMap, and
 * starts the service with an intent carrying the token, the parameters and the shared result
 * receiver. ServiceResultHandler later stores the returned bundle in that entry and marks it
 * completed, which notifies the observers with the token. The entry stays in the map until
 * serviceConsumeResult or cancelService removes it.
 */
package com.zentarix.client.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;

import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 *         Implements a singleton service manager object.<br/>
 *         Service execution token is an identifier allocated by runService and
 *         used to match the service result with its subscribers.<br/>
 *         Results of running a service are purged from it after being returned with
 *         {@link ServiceManager#serviceConsumeResult}.
 */

public final class ServiceManager {
	/** Methods that could be run as a service in potentially asynchronous mode. */
	public enum ServiceRequestType {
		/**
		 * The constructor prefixes each action suffix with the application's package name, so for
		 * package name p the LOGIN constant yields action p.LOGIN. This runs when the enum
		 * initialises, so the application context must exist by then.
		 */
		SERVICE_REQUEST_LOGIN ("LOGIN"),
		SERVICE_REQUEST_PASSWORD ("REQUEST_PASSWORD"),
		SERVICE_REQUEST_LOGOUT ("LOGOUT"),
		SERVICE_REQUEST_SIGNUP ("SIGNUP"),
		SERVICE_CAMERAS_LIST ("ROSTER"),
		SERVICE_CAMERA_PREVIEW ("PREVIEW"),
		SERVICE_ARCHIVE_RECORDS ("ARCH_REC"),
		SERVICE_ARCHIVE_DAYS ("ARCH_DAY"),
		SERVICE_CAMERA_EVENT_IMAGES ("CAMERA_EVENT_IMAGE"),
		SERVICE_CAMERA_EVENTS ("CAMERA_EVENTS"),
		SERVICE_DEVICE_UNREGISTER ("DEVICE_UNREGISTER"),
		SERVICE_DELETE_CAMERA ("DELETE_CAMERA"),
		SERVICE_RENAME_CAMERA ("RENAME_CAMERA"),
		SERVICE_GET_MOTION_SETTINGS ("GET_MOTION_SETTINGS"),
		SERVICE_PUSH_MOTION_SETTINGS ("PUSH_MOTION_SETTINGS"),
		SERVICE_GET_SOUND_DETECTOR_SETTINGS ("GET_SOUND_DETECTOR_SETTINGS"),
		SERVICE_PUSH_SOUND_DETECTOR_SETTINGS ("PUSH_SOUND_DETECTOR_SETTINGS"),
		SERVICE_GET_IR_LED_SETTINGS ("GET_IR_LED_SETTINGS"),
		SERVICE_PUSH_IR_LED_SETTINGS ("PUSH_IR_LED_SETTINGS"),
		SERVICE_PUSH_NOTIFY_SETTINGS ("PUSH_NOTIFY_SETTINGS"),
		SERVICE_FW_UPDATE ("FW_UPDATE"),
		SERVICE_PUSH_TO_TALK ("PUSH_TO_TALK"),
		SERVICE_SHARING_AVAILABILITY("SHARING_AVAILABILITY"),
		SERVICE_SHARING_GET_USERS ("SHARING_GET_USERS"),
		SERVICE_SHARING_POST("SHARING_POST"),
		SERVICE_PUSH_ROTATION_SETTINGS ("PUSH_ROTATION_SETTINGS"),
		SERVICE_GET_TARIFFS ("GET_TARIFFS"),
		SERVICE_GET_LULLABY ("GET_LULLABY"),
		SERVICE_PUSH_LULLABY ("PUSH_LULLABY"),
		SERVICE_GET_AIR_SENSORS ("GET_AIR_SENSORS"),
		SERVICE_PUSH_AIR_SENSORS ("PUSH_AIR_SENSORS"),
		SERVICE_GET_SCHEDULE_LIST ("GET_SCHEDULE_LIST"),
		SERVICE_PUT_SCHEDULE_LIST ("PUT_SCHEDULE_LIST"),
		SERVICE_PUT_ALERTS_MODE ("PUT_ALERTS_MODE"),
		SERVICE_PUT_ONLINE_MODE ("PUT_ONLINE_MODE"),
		SERVICE_FAKE_IDLE ("FAKE_IDLE_SERVICE");
		
		private ServiceRequestType(String action) {
			mActionName = ZentaRixApplication.getContext().getPackageName() + "." + action;
		}

		public String action() {
			return mActionName;
		}
		
		private String mActionName;
	}

	public static synchronized ServiceManager getInstance() {
		if (null == mInstance)
			mInstance = new ServiceManager();
		return mInstance;
	}
	
	/**
	 * Allocates a new token and starts the service under it. Returns RequestService.TOKEN_INVALID
	 * when that token is already registered or the service cannot be started.
	 */
	public Long runService(ServiceRequestType which, Bundle params, Observer subscriber) {
		Long res = getNextId();
		boolean ok = runService (res, which, params, subscriber);
		// A failed start is reported as TOKEN_INVALID, and the counter value already drawn is not
		// reused.
		if (!ok)
			res = RequestService.TOKEN_INVALID;
		return res;
	}
	
	public boolean runService(Long id, ServiceRequestType type, Bundle params, Observer subscriber) {
		boolean res = true;
		
		if (mExecMap.containsKey(id)) {
			res = false;
		}
		
		if (res) {
			Intent intent;
			
			intent = new Intent(type.action());
			// reqId is the key that onReceiveResult reads back from the result bundle to find this
			// entry.
			intent.putExtra("reqId", id.longValue());
			intent.putExtra("reqData", params);
			intent.putExtra("reqListener", mResultHandler);
			try {
				ServiceStatusInfo si;

				si = new ServiceStatusInfo();
				// The entry is stored before startService so that an early result finds it. A null
				// subscriber is not added, but the entry is still stored.
				si.addSubscriber(subscriber);
				mExecMap.put(id, si);
				ZentaRixApplication.getContext().startService(intent);
			} catch (Exception ex) {
				mLog.warn(String.format("Failed to start service, id=%d.", id));
				mExecMap.remove(id);
				res = false;
			}
		}
		
		return res;
	}
	
	public boolean cancelService(Long service_token) {
		boolean res = false;
		
		synchronized (mExecMap) {
			ServiceStatusInfo si;
			
			// Once the entry is removed, a later result for this token is only logged as unknown
			// and reaches no observer. The return value tells whether the request was still
			// running.
			si = mExecMap.remove(service_token);
			if (si != null) {
				res = si.isActive();
			}
		}
		
		return res;
	}
	
	public void setServiceCompleted(Long service_token) {
		synchronized (mExecMap)	 {
			ServiceStatusInfo si;
			
			si = mExecMap.get(service_token);
			// Completes the request without storing a result, so serviceConsumeResult afterwards
			// returns null for this token.
			if (si != null)
				si.setCompleted(service_token);
		}
	}
	
	public boolean subscribe(Long service_token, Observer o) {
		boolean res = true;
		ServiceStatusInfo si;
		
		si = mExecMap.get(service_token);
		if (si == null)
			res = false;
		// addSubscriber also returns false when the request has completed, the observer is null,
		// or another thread holds its lock at that moment.
		if (res)
			res = si.addSubscriber(o);
		
		return res;
	}
	
	public boolean unsubscribe(Long service_token, Observer o) {
		boolean res = true;
		ServiceStatusInfo si;
		
		si = mExecMap.get(service_token);
		if (si == null)
			res = false;
		if (res)
			res = si.removeSubscriber(o);
		
		return res;
	}
	
	public Bundle serviceConsumeResult(Long service_token) {
		Bundle res = null;
		
		synchronized (mExecMap) {
			ServiceStatusInfo ssi;
			
			// Removing the entry makes a second call with the same token return null. An unknown
			// token, or one completed without a result, also returns null.
			ssi = mExecMap.remove(service_token);
			if (ssi != null)
				res = ssi.getResult();
		}
		
		return res;
	}
	
	public synchronized Long getNextId() {
		// Counter wraps around to the invalid token once the maximum value is reached
		if (mCounter == Long.MAX_VALUE)
			mCounter = RequestService.TOKEN_INVALID;
		// After the reset, the increment gives TOKEN_INVALID + 1, so that is the token handed out
		// after Long.MAX_VALUE.
		return ++mCounter;
	}
	
	// Implementation
	
	private ServiceManager() {
		// One receiver with no Handler serves every request, and requests are told apart by reqId.
		// Without a Handler, ResultReceiver runs onReceiveResult on the thread that sends the
		// result.
		mResultHandler = new ServiceResultHandler(null);
	}
	
	private static ServiceManager mInstance = null;
	private Logger mLog = Logger.getLogger(ServiceManager.class);

	private Map<Long, ServiceStatusInfo> mExecMap = new ConcurrentHashMap<Long, ServiceStatusInfo>();
	private Long mCounter = RequestService.TOKEN_INVALID;
	private final ServiceResultHandler mResultHandler;

	private class ServiceResultHandler extends ResultReceiver {

		public ServiceResultHandler(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			try {
				if (resultData == null)
					throw new IllegalArgumentException("No result from service!");

				Long who = resultData.getLong("reqId");
				ServiceStatusInfo si = null;
				synchronized (mExecMap) {
					if (mExecMap.containsKey(who))
						si = mExecMap.get(who);
					else
						mLog.warn("Result from unknown service received.");
				}

				if (si != null) {
					// Result code 0 becomes reqStatus true and any other code becomes false. The
					// result is stored before setCompleted so that notified observers can already
					// read it.
					resultData.putBoolean("reqStatus", resultCode == 0);
					si.setResult(resultData);
					si.setCompleted(who);
				} else
					mLog.error("Service status info not found in service execution map " + who);
			} catch (IllegalArgumentException ex) {
				mLog.warn(ex.getLocalizedMessage());
			}
		}
	}
}
