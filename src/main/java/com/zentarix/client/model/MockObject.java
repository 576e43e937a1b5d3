/*
 * Parcelable with no state: it writes nothing to a parcel and reads nothing back, so all instances
 * are interchangeable.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MockObject implements Parcelable {

	public MockObject() {
	}
	public MockObject(Parcel in) {
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	
	public static final Parcelable.Creator<MockObject> CREATOR = new Parcelable.Creator<MockObject>() {
		
		public MockObject createFromParcel(Parcel in) {
			return new MockObject(in);
		}

		public MockObject[] newArray(int size) {
			return new MockObject[size];
		}
	};

}
