package com.zentarix.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import ru.obratec.camera.R;

/**
 * Event happend with camera. Parcelable.
 * 
 * Has constants, which explains event type, and name property. May have an image url attached to it. 
 * 
 * @class CameraEvent
 */
public class CameraEvent implements Parcelable, Comparable<CameraEvent>  {
	
	/**
	 * Type codes are stored and parcelled as plain ints. name() maps any unlisted value, including
	 * -1, to the unknown text.
	 */
	public static final int CAMERA_EVENT_UNKNOWN = -1;
	public static final int MOTION_STARTED = 0;
	public static final int CAMERA_ONLINE = 1;
	public static final int CAMERA_OFFLINE = 2;
	public static final int SOUND_STARTED = 3;
	public static final int TEMPERATURE_ALERT = 4;

	private int mType = CAMERA_EVENT_UNKNOWN;
	private long mTime = 0;
	private String mImageUrl = "";
	private String mServerId = "";
	private String mCameraId = "";
	private int mTemperature;
	
	/** 
	 * Parcelable 
	 * 
	 * Constructor for Parcelable
	 * 
	 * @constructor
	 * @param in		Parcel with camera data inside
	 */
	public CameraEvent(Parcel in) {
		// Field order must match writeToParcel exactly; any change has to be made on both sides.
		mType = in.readInt();
		mTime = in.readLong();
		mImageUrl = in.readString();
		mServerId = in.readString();
		mCameraId = in.readString();
		mTemperature = in.readInt();
	}
	
	/**
	 * Constructor alternative
	 * @param type
	 * @param time
	 */
	public CameraEvent(int type, long time) {
		mType = type;
		mTime = time;
	}
	
	/**
	 * toString method
	 * 
	 * @return event string representative 
	 */
	@Override
	public String toString() {
		return mType + ": "  + mCameraId + "@" + mServerId + "; img=" + mImageUrl + "; ts=" + mTime;
	}
	
	/**
	 * CREATOR for Parcelable
	 * 
	 * @property CREATOR
	 * @type {Object}
	 */
	public static final Parcelable.Creator<CameraEvent> CREATOR = new Parcelable.Creator<CameraEvent>()
	{

		@Override
		public CameraEvent createFromParcel(Parcel in) {
			return new CameraEvent(in);
		}

		@Override
		public CameraEvent[] newArray(int size) {
			return new CameraEvent[size];
		}
	};

	/** 
	 * Parcelable 
	 * 
	 * Write event data into Parcel
	 * 
	 * @method writeToParcel
	 * @param dest		Camera data will be written into this Parcel
	 * @param flags		Unused parameter in this implementation
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeLong(mTime);
		dest.writeString(mImageUrl);
		dest.writeString(mServerId);
		dest.writeString(mCameraId);
		dest.writeInt(mTemperature);
	}

	/** 
	 * Parcelable 
	 * 
	 * @method describeContents
	 * @return 0
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Getter. Get camera event type. 
	 * 
	 * @method type
	 * @return {CameraEvent.TYPE} event type
	 */
	public int type() {
		return mType;
	}

	/**
	 * Getter. Get camera event time. 
	 * 
	 * @method time
	 * @return {long} event time
	 */
	public long time() {
		return mTime;
	}

	/**
	 * Setter. Set camera event preview image url. 
	 * 
	 * @method setImageUrl
	 * @param {String} imageUrl  Preview url
	 */
	public void setImageUrl(String imageUrl) {
		// The setters never store null. A null argument becomes an empty string, so eventId and
		// equals get a string from them.
		if (null != imageUrl)
			mImageUrl = imageUrl; 
		else // null is stored as empty string
			mImageUrl = ""; 
	}
	
	/**
	 * Getter. Get camera event image url. 
	 * 
	 * @method imageUrl
	 * @return {String} event image url
	 */
	public String imageUrl() {
		return mImageUrl;
	}

	/**
	 * Setter. Set camera event server name. 
	 * 
	 * @method setServerId
	 * @param {String} serverId  Server Id
	 */
	public void setServerId(String serverId) {
		if (null != serverId)
			mServerId = serverId; 
		else
			mServerId = ""; // null is stored as empty string
	}
	
	/**
	 * Getter. Get camera event server name. 
	 * 
	 * @method serverId
	 * @return {String} event server Id
	 */
	public String serverId() {
		return mServerId;
	}

	/**
	 * Setter. Set camera event camera Id. 
	 * 
	 * @method setCameraId
	 * @param {String} cameraId
	 */
	public void setCameraId(String cameraId) {
		if ( null != cameraId )
			mCameraId = cameraId;
		else
			mCameraId = ""; // null is stored as empty string
	}
	
	/**
	 * Getter. Get camera event camera Id. 
	 * 
	 * @method cameraId
	 * @return {String} event camera Id
	 */
	public String cameraId() {
		return mCameraId;
	}
	
	/**
	 * Getter. Get camera event id. 
	 * 
	 * @method eventId
	 * @return {String} event id
	 */
	public String eventId() {
		// Example: type 0, time 1500, server s1, camera c2 gives type0_time1500_s1_c2. Locale.US
		// keeps the digits ASCII in any device locale. Image URL and temperature are not part of
		// the id.
		return String.format(Locale.US, "type%d_time%d_%s_%s", type(), time(), serverId() != null ? serverId() : "", cameraId() != null ? cameraId() : "");
	}

	/**
	 * Setter. Set camera event temperature. 
	 * 
	 * @method setTemperature
	 * @param {int} value event temperature
	 */
	public void setTemperature(int value) {
		mTemperature = value;
	}

	/**
	 * Getter. Get camera event temperature. 
	 * 
	 * @method temperature
	 * @return {int} event temperature
	 */
	public int temperature() {
		return mTemperature;
	}

	public String name(Context context) {
		String mName;

		if (type() == MOTION_STARTED) {
			mName = context.getString(R.string.txtEventMotionStarted);
		} else if (type() == CAMERA_ONLINE) {
			mName = context.getString(R.string.txtEventNetworkCameraOnline);
		} else if (type() == CAMERA_OFFLINE) {
			mName = context.getString(R.string.txtEventNetworkCameraOffline);
		} else if (type() == SOUND_STARTED) {
			mName = context.getString(R.string.txtEventSoundStarted);
		} else if (type() == TEMPERATURE_ALERT) {
			mName = context.getString(R.string.txtEventTemperature);
		} else {
			mName = context.getString(R.string.txtEventUnknown);
		}
		// Cuts the text at the first %1$s placeholder, so a string such as "Motion at %1$s"
		// becomes "Motion at ". Strings without the placeholder are returned whole.
		int idx = mName.indexOf("%1$s");
		if (idx != -1)
			mName = mName.substring(0, idx);
		return mName;
	}

	/**
	 * Implements method of Comparable interface.
	 * 
	 * Compare this CameraEvent with Other, newer events go first
	 * 
	 * @method compareTo
	 * @param {Object} another
	 * @return -1, 0 or +1
	 */
	@Override
    public int compareTo(CameraEvent another) {
		// Orders by time descending: an event at 200 sorts before one at 100. Equal times compare
		// as 0 whatever the type or ids, so a sorted set keeps only one of them.
		return (mTime != another.time()) ? ( (mTime < another.time()) ? 1 : -1 ) : 0;
	}

	@Override
	public int hashCode() {
		// Hashes type, time, server id and camera id through eventId. Image URL and temperature do
		// not affect the hash.
		return eventId().hashCode();
	}
	
	@Override
	public boolean equals(Object other) {

		boolean result = false;

		if (other != null) {

			if (other == this) {
				result = true;
			} else if (other instanceof CameraEvent) {

				CameraEvent otherEvent = (CameraEvent) other;

				// Image URL and temperature are not compared. When mCameraId is null, camera ids
				// are not compared either.
				if (mTime == otherEvent.mTime && mType == otherEvent.mType && mServerId.equals(otherEvent.serverId())) {
					result = mCameraId == null || mCameraId.equals(otherEvent.mCameraId);
				}
			}
		}

		return result;
	}
}
