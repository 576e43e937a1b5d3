package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Air sensor state class. Parcelable.
 * 
 * Presents climate camera state info. Settings of samplings and alerts. 
 * 
 * @class AirSensorsState
 */
public final class AirSensorsState implements Parcelable {

	/**
	 * Temperature
	 * 
	 * @property mTemperature
	 */
	private double	mTemperature = 0;
	
	/**
	 * Humidity
	 * 
	 * @property mHumidity
	 */
	private double  mHumidity = 0;
	
	/**
	 * Alert settings state
	 * 
	 * @property mAlertsEnabled
	 */
	private boolean	mAlertsEnabled = false;
	
	/**
	 * Alert lower limit
	 * 
	 * @property mAlertsLower
	 */
	private int	mAlertsLower = 0;
	
	/**
	 * Alert upper limit
	 * 
	 * @property mAlertsUpper
	 */
	private int	mAlertsUpper = 0;

	/**
	 * Constructor
	 * @param temperature       Temperature value
	 * @param humidity          Humidity value
	 * @param alertsEnabled     Alert state
	 * @param alertsLower       Alert lower limit
	 * @param alertsUpper       Alert upper limit
	 */
	public AirSensorsState(double temperature, double humidity, boolean alertsEnabled, int alertsLower, int alertsUpper) {
		// Limits are normalised right after assignment, so the getters never return the raw limit
		// arguments.
		mTemperature = temperature;
		mHumidity = humidity;
		mAlertsEnabled = alertsEnabled;
		mAlertsLower = alertsLower;
		mAlertsUpper = alertsUpper;
		
		// limits 15..35 are replaced with 17..25, others are clamped to 10..30
		if ((mAlertsLower == 15) && (mAlertsUpper == 35)) {
			mAlertsLower = 17;
			mAlertsUpper = 25;
		}
		else {
			// Clamps each limit to 10..30 on its own; for example, 5..40 becomes 10..30.
			if (mAlertsLower < 10)
				mAlertsLower = 10;
			else if (mAlertsLower > 30)
				mAlertsLower = 30;
		
			if (mAlertsUpper > 30)
				mAlertsUpper = 30;
			else if (mAlertsUpper < 10)
				mAlertsUpper = 10;

			// Runs after both clamps, so it compares the final values. For example, 28..12 becomes
			// 28..28, and lower never ends up above upper.
			if (mAlertsUpper < mAlertsLower)
				mAlertsUpper = mAlertsLower;
		}
	}

	/**
	 * Constructor for Parcelable
	 * 
	 * @constructor
	 * @param in	Parcel with state data
	 */
	public AirSensorsState(Parcel in) {
		// Reads in the same order writeToParcel writes. The limits are taken as written, without
		// the constructor's replacement or clamping.
		mTemperature = in.readDouble();
		mHumidity = in.readDouble();
		mAlertsEnabled = in.readByte() == 1;
		mAlertsLower = in.readInt();
		mAlertsUpper = in.readInt();
	}

	/**
	 * CREATOR for Parcelable
	 * 
	 * @property CREATOR
	 * @type {Object}
	 */
	public static final Creator<AirSensorsState> CREATOR = new Creator<AirSensorsState>() {
		public AirSensorsState createFromParcel(Parcel in) {
			return new AirSensorsState(in);
		}

		public AirSensorsState[] newArray(int size) {
			return new AirSensorsState[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(mTemperature);
		dest.writeDouble(mHumidity);
		// The flag goes into the parcel as one byte, 1 for true and 0 for false, which the Parcel
		// constructor reads back.
		dest.writeByte((byte) (mAlertsEnabled ? 1 : 0));
		dest.writeInt(mAlertsLower);
		dest.writeInt(mAlertsUpper);
	}
	
	/**
	 * Getter. Get temperature value. 
	 * 
	 * @method temperature
	 * @return {double} temperature
	 */
	public double temperature() {
		return mTemperature;
	}

	/**
	 * Getter. Get humidity value. 
	 * 
	 * @method humidity
	 * @return {double} humidity
	 */
	public double humidity() {
		return mHumidity;
	}

	/**
	 * Getter. Get alerts state. 
	 * 
	 * @method alertsEnabled
	 * @return {boolean} alerts state
	 */
	public boolean alertsEnabled() {
		return mAlertsEnabled;
	}

	/**
	 * Getter. Get alerts lower limit. 
	 * 
	 * @method alertsLower
	 * @return {int} alerts lower limit
	 */
	public int alertsLower() {
		return mAlertsLower;
	}

	/**
	 * Getter. Get alerts upper limit. 
	 * 
	 * @method alertsUpper
	 * @return {int} alerts upper limit
	 */
	public int alertsUpper() {
		return mAlertsUpper;
	}

	/**
	 * Update alerts state. 
	 * 
	 * @method setAlertsEnabled
	 * @param {boolean} value ( alerts state )
	 */
	public void setAlertsEnabled(boolean value) {
		mAlertsEnabled = value;
	}

	/**
	 * Update alerts limits. 
	 * 
	 * @method setAlertsLimits
	 * @param {int} lower
	 * @param {int} upper
	 */
	public void setAlertsLimits(int lower, int upper) {
		// Stores the limits as given. None of the constructor's replacement or clamping is applied
		// here.
		mAlertsLower = lower;
		mAlertsUpper = upper;
	}
}
