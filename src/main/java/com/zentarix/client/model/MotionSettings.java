/*
 * Motion detection settings: a rectangle given by x, y, width and height, a sensitivity name from
 * SENSITIVITY_VALUES and an enabled flag, carried as a Parcelable. The sensitivity is stored as
 * its name; sensitivityIndex and setSensitivity convert to and from array positions, and
 * normalizeSensitivity clamps bad positions.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MotionSettings implements Parcelable {
	
	/**
	 * Array position is the sensitivity index, so reordering changes which name an index means.
	 */
	public static final String[] SENSITIVITY_VALUES = {"low", "medium", "high"};
	
	private Integer mX;
	private Integer mY;
	private Integer mWidth;
	private Integer mHeight;
	
	private String mSensitivity;
	
	private Boolean mEnabled;
	
	public MotionSettings(int x, int y, int width, int height, String sensitivity, boolean enabled) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mSensitivity = sensitivity;
		mEnabled = enabled;
	}
	
	/**
	 * Order must match writeToParcel; enabled travels as a byte, 1 meaning true.
	 */
	public MotionSettings(Parcel in) {
		mX = in.readInt();
		mY = in.readInt();
		mWidth = in.readInt();		
		mHeight = in.readInt();		
		mSensitivity = in.readString();
		mEnabled = (in.readByte() == (byte)1) ? true : false;		
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mSensitivity);
		dest.writeByte(mEnabled ? (byte)1 : 0);
	}
	
	public void setX(int x) {
		mX = x;
	}
	public void setY(int y) {
		mY = y;
	}
	public void setWidth(int width) {
		mWidth = width;
	}
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public Integer x() {
		return mX;
	}
	public Integer y() {
		return mY;
	}
	public Integer width() {
		return mWidth;
	}
	public Integer height() {
		return mHeight;
	}
	public Boolean enabled() {
		return mEnabled;
	}
	public String sensitivity() {
		return mSensitivity;
	}
	
	/**
	 * Case-insensitive lookup: "HIGH" gives 2, and a name not in the array gives -1.
	 */
	public int sensitivityIndex() {
		String name = sensitivity();
		int i;
		for (i = 0; i < SENSITIVITY_VALUES.length; i++) {
			if (name.equalsIgnoreCase(SENSITIVITY_VALUES[i]))
				break;
		}
		if (i<SENSITIVITY_VALUES.length)
			return i;
		else
			return -1;
	}
	
	/**
	 * Any index outside 0..2, such as -1 or 3, becomes 0, the "low" position.
	 */
	public static int normalizeSensitivity(int sensitivity) {
		if (sensitivity < 0 || sensitivity >= SENSITIVITY_VALUES.length)
			return 0;
		
		return sensitivity;
	}
	
	public void setEnabled(boolean value) {
		mEnabled = value;
	}
	
	/**
	 * idx must be 0..2; any other value throws ArrayIndexOutOfBoundsException, which passing it
	 * through normalizeSensitivity first avoids.
	 */
	public void setSensitivity(int idx) {
		mSensitivity = SENSITIVITY_VALUES[idx];
	}
	
	public static final Parcelable.Creator<MotionSettings> CREATOR = new Parcelable.Creator<MotionSettings>() {
		public MotionSettings createFromParcel(Parcel in) {
			return new MotionSettings(in);
		}

		public MotionSettings[] newArray(int size) {
			return new MotionSettings[size];
		}
	};
}
