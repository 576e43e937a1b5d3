/*
 * Holds the sound detector's sensitivity and on/off state, which the setters can change, and
 * passes them between components as a Parcelable. writeToParcel writes the sensitivity as an int
 * and then the enabled flag as a byte of 1 or 0. The Parcel constructor must read them in that
 * same order.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SoundDetectorSettings implements Parcelable {

    private Integer mSensitivity;
    private Boolean mEnabled;

    public static final Creator<SoundDetectorSettings> CREATOR = new Creator<SoundDetectorSettings>() {
        @Override
        public SoundDetectorSettings createFromParcel(Parcel in) {
            return new SoundDetectorSettings(in);
        }

        @Override
        public SoundDetectorSettings[] newArray(int size) {
            return new SoundDetectorSettings[size];
        }
    };

    public SoundDetectorSettings(int sensitivity, boolean enabled) {
        this.mSensitivity = sensitivity;
        this.mEnabled = enabled;
    }

    public SoundDetectorSettings(Parcel in) {
        mSensitivity = in.readInt();
        // Only a byte of 1 reads back as enabled, and any other value means disabled.
        mEnabled = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSensitivity);
        dest.writeByte((byte) (mEnabled ? 1 : 0));
    }

    public Boolean enabled() { return mEnabled; }

    public int sensitivity() { return mSensitivity; }

    public void setSensitivity(int value) { mSensitivity = value; }

    public void setEnabled(boolean value) { mEnabled = value; }
}
