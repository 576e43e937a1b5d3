/*
 * Immutable Parcelable pair of a session id string and a long user id. writeToParcel writes the
 * string and then the long, and the Parcel constructor, which CREATOR calls, reads them back in
 * that order.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Session of the logged in user: the session id sent with every request and the user id.
 */
public final class SessionInfo implements Parcelable {
    private final String mSessionId;
    private final long mUserId;

    public SessionInfo(String sessionId, long userId) {
        mSessionId = sessionId;
        mUserId = userId;
    }

    public SessionInfo(Parcel in) {
        // Reads in writeToParcel order.
        mSessionId = in.readString();
        mUserId = in.readLong();
    }

    public String sessionId() {
        return mSessionId;
    }

    public long userId() {
        return mUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order or adding a field needs the same change in the Parcel constructor;
        // otherwise the reads shift and return wrong values.
        dest.writeString(mSessionId);
        dest.writeLong(mUserId);
    }

    public static final Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>() {
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
