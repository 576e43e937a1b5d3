/*
 * Holds an infrared LED state as one int and passes it between components as a Parcelable, written
 * and read as a single int whose meaning is set by the callers.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class IrLedSettings implements Parcelable {
	
	private Integer mState;
	
	public IrLedSettings(int state) {
		mState = state;
	}
	
	public IrLedSettings(Parcel in) {
		mState = in.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mState);
	}
	
	public static final Parcelable.Creator<IrLedSettings> CREATOR = new Parcelable.Creator<IrLedSettings>() {
		public IrLedSettings createFromParcel(Parcel in) {
			return new IrLedSettings(in);
		}

		public IrLedSettings[] newArray(int size) {
			return new IrLedSettings[size];
		}
	};
	
	public int state() { 
		return mState;
	}
}
