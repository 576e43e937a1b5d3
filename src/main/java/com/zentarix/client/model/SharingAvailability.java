/*
 * Holds a sharing status (an active flag, a limit, an option string and a billing version) and
 * passes it between Android components as a Parcelable. The CREATOR rebuilds an instance through
 * the Parcel constructor. That constructor must read the fields in exactly the order writeToParcel
 * writes them: active byte, limit, option, then billing version.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SharingAvailability implements Parcelable {

    private Boolean mActive;
    private Integer mBillingVersion;
    private Integer mLimit;
    private String mOption;

    public static final Creator<SharingAvailability> CREATOR = new Creator<SharingAvailability>() {
        @Override
        public SharingAvailability createFromParcel(Parcel in) {
            return new SharingAvailability(in);
        }

        @Override
        public SharingAvailability[] newArray(int size) {
            return new SharingAvailability[size];
        }
    };

    public SharingAvailability(boolean active, int limit, String option, int billing_version) {
        this.mActive = active;
        this.mLimit = limit;
        this.mOption = option;
        this.mBillingVersion = billing_version;
    }

    public SharingAvailability(Parcel in) {
        // The flag travels as a single byte, so only 1 reads back as true and any other byte reads
        // back as false.
        mActive = in.readByte() == 1;
        mLimit = in.readInt();
        mOption = in.readString();
        mBillingVersion = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mActive ? 1 : 0));
        dest.writeInt(mLimit);
        dest.writeString(mOption);
        dest.writeInt(mBillingVersion);
    }

    public Boolean active() { return mActive; }

    public int limit() { return mLimit; }

    public String option() { return mOption; }

    public int billingVersion() { return mBillingVersion; }
}
