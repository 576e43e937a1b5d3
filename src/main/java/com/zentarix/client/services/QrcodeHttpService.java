/*
 * Runs an embedded HTTP server on port 8080 for as long as the service exists. Each valid GET with
 * status and ip parameters is stored in shared fields and sent out as a CAMERA_STATUS_ACTION
 * broadcast. The server starts in onCreate and stops in onDestroy. If starting throws, the same
 * broadcast goes out with an empty IP, status 0 and ERR_CANNOT_START_SERVER. Bound clients reach
 * the instance through QrBinder.getService and poll the getters.
 */
package com.zentarix.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NanoHTTPD;

import java.util.Map;

public class QrcodeHttpService extends Service {

	public static final int ERR_CANNOT_START_SERVER = 100000;

	private static final int PORT = 8080;

    private final String CameraBindingInfoKeyIP = "ip";
    private final String CameraBindingInfoKeyError = "error";
    private final String CameraBindingInfoKeyResult = "status";
	private final IBinder mBinder;
	private final Logger mLog = Logger.getLogger(QrcodeHttpService.class);
	/**
	 * These are volatile because serve writes them while bound clients read them through the
	 * getters. They keep their last values until the next valid request.
	 */
	private volatile String mCameraIP = "";
	private volatile int mStatus = 0;
	private volatile int mErrorCode = 0;
	private volatile boolean mNotificationReceived = false;
	private QrHTTPD mServer = null;

	public QrcodeHttpService() {
		super();
		mBinder = new QrBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mLog.debug(null);
		return mBinder;
	}

	@Override
	public void onCreate() {

		mLog.debug(null);

		try {
			mServer = new QrHTTPD(PORT);
			mServer.start();

		} catch (Exception e) {
			e.printStackTrace();
			mErrorCode = ERR_CANNOT_START_SERVER;

			// A start failure uses the same action and extras as a camera notification, so a
			// listener can tell the two apart only by the reqError value.
			final Intent intent = new Intent(CommonUtilities.CAMERA_STATUS_ACTION);
			intent.putExtra(CameraBindingInfoKeyIP, "");
			intent.putExtra(CameraBindingInfoKeyResult, 0);
			intent.putExtra("reqError", mErrorCode);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		mLog.debug(null);
		if( mServer != null )
			mServer.stop();
	}

	public String cameraIP() {
		return mCameraIP;
	}

	public int status() {
		return mStatus;
	}

	public int errorCode() {
		return mErrorCode;
	}

	public boolean notificationReceived() {
		return mNotificationReceived;
	}

	private class QrHTTPD extends NanoHTTPD {

		public QrHTTPD(final int port) {
			super(port);
			mLog.debug(null);
		}

		@Override
		public Response serve(final String uri, final Method method,
				final Map<String, String> headers, final Map<String, String> parms,
				final Map<String, String> files) {

			Response response;

			if (uri == null) {
				response = new Response(Response.Status.BAD_REQUEST,
						"text/plain", "Bad request");
			} else {

				mLog.debug("New request: uri = " + uri + ", method = " + method.name()
						+ ", params = " + parms);

				if (method != Method.GET) {
					response = new Response(Response.Status.NOT_FOUND,
							"text/plain", "Method not allowed");
				} else {
					try {
						final String strStatus = parms.get("status");
						final String strIp = parms.get("ip");
						final String strError = parms.get("error");

						if (strStatus != null && strIp != null) {

							// Status is parsed before any field is set, so a non-numeric status
							// leaves the previous state untouched. A non-numeric error, however,
							// fails after mCameraIP and mStatus are already updated, and then
							// nothing is broadcast.
							final int status = Integer.parseInt(strStatus);

							mCameraIP = strIp;
							mStatus = status;

							if (status == 0) {

								if (strError != null) {
									mErrorCode = Integer.parseInt(strError);
								} else {
									mErrorCode = 0;
								}
							} else {
								mErrorCode = 0;
							}

							// This is set after the other fields. Because all of them are
							// volatile, a client that reads it as true also sees the IP, status
							// and error written before it.
							mNotificationReceived = true;

                            final Intent intent = new Intent(CommonUtilities.CAMERA_STATUS_ACTION);
                            intent.putExtra(CameraBindingInfoKeyIP, mCameraIP);
                            intent.putExtra(CameraBindingInfoKeyResult, mStatus);
                            intent.putExtra("reqError", mErrorCode);
                            sendBroadcast(intent);

							response = new Response(Response.Status.OK,
									"text/plain", "OK");

						} else {

							response = new Response(Response.Status.BAD_REQUEST,
									"text/plain", "No params");
						}

					} catch (final Exception e) {
						response = new Response(Response.Status.BAD_REQUEST,
								"text/plain", "Error in params");
					}
				}
			}

			return response;
		}
	}

	public class QrBinder extends Binder {
		public QrcodeHttpService getService() {
			return QrcodeHttpService.this;
		}
	}

}
