/*
 * Models one camera event as a Parcelable that sorts newest first. Events are equal when time,
 * server id and camera id match, and hashCode uses the same three fields; sorting instead uses
 * time and then a display name built from the server and camera names. That name is not parcelled
 * but rebuilt whenever a name is set or a parcel is read.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable, Comparable<Event>{

	private String mType = "";
	private String mEvent = "";
	private long mTime =0;
	private String mCameraId = "";
	private String mServerId = "";
	private String mCameraName = "";
	private String mServerName = "";
	private String mImageUrl = "";

    /**
     * Derived by updateObjectName; kept in step only through setServerName, setCameraName and the
     * Parcel constructor.
     */
    private String mObjectName = "";

    private int mMoreCount = 0;

	/**
	 * Reads in the order writeToParcel writes, server id before camera id.
	 */
	public Event(Parcel in){
		mType = in.readString();
		mEvent = in.readString();
		mTime = in.readLong();
        mServerId = in.readString();
		mCameraId = in.readString();
		mServerName = in.readString();
		mCameraName = in.readString();
		mImageUrl = in.readString();
		mMoreCount = in.readInt();

        updateObjectName();
	}

	/**
	 * Ids, names and image URL stay empty until set, so the object name starts empty too.
	 */
	public Event(String type, String event, long time){
		if(type != null){
			mType = type;
		}
		if(event != null){
			mEvent = event;
		}
		mTime = time;
	}

    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType);
		dest.writeString(mEvent);
		dest.writeLong(mTime);
        dest.writeString(mServerId);
		dest.writeString(mCameraId);
		dest.writeString(mServerName);
		dest.writeString(mCameraName);
		dest.writeString(mImageUrl);
		dest.writeInt(mMoreCount);
	}

	public boolean equals(Object other){
		boolean result = false;
		if(other != null){
			if(other == this){
				result = true;
			} else {
				if(other instanceof Event){
					Event otherEvent = (Event)other;
					result = mTime == otherEvent.mTime
                            && mServerId.equals(otherEvent.mServerId)
							&& mCameraId.equals(otherEvent.mCameraId);
				}
			}
		}

		return result;
	}

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int by XOR of its two halves, then mixes in the two ids
        // that equals compares.
        int result = (int) (mTime ^ (mTime >>> 32));
        result = 31 * result + mServerId.hashCode();
        result = 31 * result + mCameraId.hashCode();
        return result;
    }

    @Override
    public int compareTo(Event another) {
        int result;

        // A later time sorts first: for times 200 and 100 the 200 event gets -1. Equal times fall
        // back to upper-cased object names, so letter case does not change the order.
        if(mTime != another.time()){
            result = (mTime < another.time()) ? 1 : -1;
        } else {
            result = mObjectName.toUpperCase().compareTo(another.objectName().toUpperCase());
        }

        return result;
    }

    public int describeContents() {
		return 0;
	}

	public String type(){
		return mType;
	}

	public String event(){
		return mEvent;
	}

	public long time(){
		return mTime;
	}

    /**
     * Null becomes empty so equals, hashCode and updateObjectName never meet null.
     */
    public void setServerId(String serverId) {
        if(serverId != null){
            mServerId = serverId;
        } else {
            mServerId = "";
        }
    }

    public String serverId() {
        return mServerId;
    }

	public void setCameraId(String cameraId){
		if(cameraId != null){
			mCameraId = cameraId;
		} else {
			mCameraId = "";
		}
	}

	public String cameraId() {
		return mCameraId;
	}


	public void setServerName(String serverName) {
		if(serverName != null){
			mServerName = serverName;
		} else {
			mServerName = "";
		}
        updateObjectName();
	}

	public String serverName() {
		return mServerName;
	}

	public void setCameraName(String cameraName) {
		if(cameraName != null){
			mCameraName = cameraName;
		} else {
			mCameraName = "";
		}
        updateObjectName();
	}

	public String cameraName() {
		return mCameraName;
	}

    /**
     * Different names join as "Home - Door"; names equal ignoring case, like "Door" and "door", or
     * an empty server name give the camera name alone, and an empty camera name gives the server
     * name.
     */
    private void updateObjectName(){
        if(!mServerName.equals("") && !mCameraName.equals("") && !mServerName.equalsIgnoreCase(mCameraName)){
            mObjectName = mServerName + " - " + mCameraName;
        } else if (!mCameraName.equals("")){
            mObjectName = mCameraName;
        } else {
            mObjectName = mServerName;
        }
    }

	public void setImageUrl(String imageUrl){
		if(imageUrl != null){
			mImageUrl = imageUrl;
		} else {
			mImageUrl = "";
		}
	}

	public String imageUrl(){
		return mImageUrl;
	}

    public String objectName() {
        return mObjectName;
    }

	public void setMoreCount(int moreCount) {
		mMoreCount = moreCount;
	}

	public int moreCount() {
		return mMoreCount;
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		public Event[] newArray(int size) {
            return new Event[size];
        }
    };


}
