package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.utility.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response parser for the user's events: the array under "response" becomes an ObjectsRoster of
 * CameraEvent, in the order received. Items use the push vocabulary ("type" motion, sound,
 * network-status or sensor-event; "event" started, camera-online, camera-offline...) with "time"
 * in epoch seconds. An empty array is a valid answer (no more events).
 */
public final class CameraEventsResponseParser extends JSONResponseHandler {

	private final Logger mLog = Logger.getLogger(CameraEventsResponseParser.class);

	private class CameraEventsJsonKey {
		public static final String jkType = "type";
		public static final String jkEvent = "event";
		public static final String jkTime = "time";
		public static final String jkServer = "server";
		public static final String jkCamera = "camera";
		public static final String jkImage = "image";
		public static final String jkTemperature = "temperature";
	}

	private static final String URL_SCHEME = "http://";

	@Override
	public Parcelable handleResponse(String result) {
		// The envelope is validated first; a logical error leaves the result null.
		Parcelable parsingResult = super.handleResponse(result);
		if (mCachedError == null) {
			try {
				ObjectsRoster<CameraEvent> events = new ObjectsRoster<CameraEvent>();
				JSONArray arrData = mRootObj.getJSONArray(jkResponse);
				final int len = arrData.length();
				mLog.debug(String.format("Found %d events.", len));
				for (int i = 0; i < len; i++) {
					final JSONObject jEvent = arrData.getJSONObject(i);
					final CameraEvent event = new CameraEvent(
							eventType(jEvent.getString(CameraEventsJsonKey.jkType), jEvent.optString(CameraEventsJsonKey.jkEvent, "")),
							jEvent.getLong(CameraEventsJsonKey.jkTime) * 1000L);
					event.setServerId(jEvent.getString(CameraEventsJsonKey.jkServer));
					event.setCameraId(jEvent.getString(CameraEventsJsonKey.jkCamera));
					// Event images are fetched as "http://" + imageUrl, so an http scheme sent by
					// the server is dropped here. An https address is kept and fetched as it is.
					String image = jEvent.optString(CameraEventsJsonKey.jkImage, "");
					if (image.startsWith(URL_SCHEME))
						image = image.substring(URL_SCHEME.length());
					event.setImageUrl(image);
					event.setTemperature(jEvent.optInt(CameraEventsJsonKey.jkTemperature));
					events.objectAdd(event, false);
				}
				parsingResult = events;
			} catch (Exception e) {
				// One malformed item discards the whole list.
				mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY,
						-3, null, null,
						e.getLocalizedMessage());
			}
		}
		return parsingResult;
	}

	/**
	 * Maps the push vocabulary to the CameraEvent type codes; anything else is unknown.
	 */
	private static int eventType(String type, String event) {
		int result = CameraEvent.CAMERA_EVENT_UNKNOWN;
		if (type.equals("motion") && event.equals("started"))
			result = CameraEvent.MOTION_STARTED;
		else if (type.equals("sound") && event.equals("started"))
			result = CameraEvent.SOUND_STARTED;
		else if (type.equals("network-status") && event.equals("camera-online"))
			result = CameraEvent.CAMERA_ONLINE;
		else if (type.equals("network-status") && event.equals("camera-offline"))
			result = CameraEvent.CAMERA_OFFLINE;
		else if (type.equals("sensor-event"))
			result = CameraEvent.TEMPERATURE_ALERT;
		return result;
	}
}
