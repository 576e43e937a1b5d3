/*
 * String constants used as key names for Intent extras and request-handler data. When the sending
 * and the receiving side both use the same constant, the key text stays consistent between them.
 * Every value here is distinct, so any two of these keys can sit in one Bundle without overwriting
 * each other, and a new key has to stay distinct too. Several values differ from their constant
 * names, so code must go through the constant and not through a literal guessed from the name.
 */
package com.zentarix.client.utility;

final public class IntentExtraKeys
{
	public static final String kServer = "server";
	public static final String kServerId = "sid";
	public static final String kServerIP = "ip";
	public static final String kServerPort = "port";
	public static final String kServerNetworkPrefix = "networkPrefix";
	public static final String kCamera = "camera";
	public static final String kCameraId = "cid";
	public static final String kCameraName = "cameraName";
	public static final String kServerName = "serverName";
	/**
	 * The stored key text is "online", not a form of "cameraState".
	 */
	public static final String kCameraState = "online";
	public static final String kCameraPaid = "paid";
	public static final String kUpdateAvailable = "updateAvailable";
	public static final String kUpdateRoster = "updateRoster";
	public static final String kServerPassword = "password";
	public static final String kZoom = "zoom";
	public static final String kStatus = "status";
	public static final String kStatusBarHiddenInLandscape = "statusBarHiddenInLandscape";
	public static final String kArchSpeed = "archSpeed";
	/**
	 * Most settings-request keys carry a "req" prefix in their value; the constant name does not
	 * show it.
	 */
	public static final String kSoundDetectorSettings = "reqSoundDetectorSettings";
	public static final String kRtspUrl = "rtspUrl";
	public static final String kFlvUrl = "flvUrl";
	public static final String kEvent = "event";
	/**
	 * The value is the bare word "time".
	 */
	public static final String kPlayTime = "time";
	public static final String kPreview = "preview";
	public static final String kIsCamera = "isCam";
	public static final String kLoginName = "login";
	public static final String kSessionId = "sessionId";
	public static final String kRosterIds = "rosterIds";
	public static final String kSignOutReason = "signOutReason";
	
	public static final String kCameraIsLocal = "cameraIsLocal";
	public static final String kWifiName = "wifiName";
	public static final String kWifiPass = "wifiPass";
	/**
	 * The value "session" is separate from kSessionId's "sessionId", so both can be present at
	 * once.
	 */
	public static final String kSessionInfo = "session";
	public static final String kCancelSupport = "cancel";
	public static final String kIsDemo = "isDemo";
	
	public static final String kLullaby = "reqLullaby";
	
	/**
	 * Unlike the settings keys around it, this value has no "req" prefix.
	 */
	public static final String kVideoQualitySettings = "videoQualitySettings";
	
	public static final String kTemperatureSettings = "reqTemperatureSettings";
	public static final String kMotionSettings = "reqMotionSettings";
	public static final String kIrLedSettings = "reqIrLedSettings";
	public static final String kSharingUsers = "reqSharingUsers";
	public static final String kSharingAvailability = "reqSharingAvailability";

	//request handler keys 
	public static final String kReqData = "reqData";
	/**
	 * The request-handler values all start with "req", and kError joins them as "reqError".
	 */
	public static final String kReqId = "reqId";
	public static final String kReqResult = "reqResult";
	public static final String kReqWait = "reqWait";
	public static final String kReqListener = "reqListener";
	public static final String kReqStatus = "reqStatus";
	public static final String kReqMessage = "reqMessage";
	public static final String kError = "reqError";
	public static final String kTimestamp = "timestamp";
	public static final String kImage = "image";
}
