/*
 * Immutable Parcelable pair of an int user id and a login string. It is parcelled as the int
 * followed by the string and rebuilt through CREATOR and the Parcel constructor.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user account as the server reports it: user id and login (e-mail).
 */
public final class UserInfo implements Parcelable {
    /**
     * This is an int here, while SessionInfo keeps its user id as a long.
     */
    private final int mUserId;
    private final String mLogin;

    public UserInfo(int userId, String login) {
        mUserId = userId;
        mLogin = login;
    }

    public UserInfo(Parcel in) {
        // Reads in writeToParcel order.
        mUserId = in.readInt();
        mLogin = in.readString();
    }

    public int userId() {
        return mUserId;
    }

    public String login() {
        return mLogin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor's read order, int first and then string.
        dest.writeInt(mUserId);
        dest.writeString(mLogin);
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
