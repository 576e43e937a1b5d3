package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ArchiveDay implements Parcelable, Comparable<ArchiveDay> {
	private Long mDate;
	private int mRecCount;
	
	public ArchiveDay(long date, int recCount) {
		// Zero records is allowed; only negative counts are rejected.
		if (recCount < 0)
			throw new IllegalArgumentException(String.format("Invalid records count: %d", recCount));
		
		mDate = date;
		mRecCount = recCount;
	}
	
	public ArchiveDay(Parcel in) {
		// Reads in writeToParcel order. No negative check is made here, unlike the public
		// constructor.
		mDate = in.readLong();
		mRecCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mDate);
		dest.writeInt(mRecCount);
	}
		
	public static final Parcelable.Creator<ArchiveDay> CREATOR = new Parcelable.Creator<ArchiveDay>()
	{
		public ArchiveDay createFromParcel(Parcel in) {
			return new ArchiveDay(in);
		}
	
		public ArchiveDay[] newArray(int size) {
			return new ArchiveDay[size];
		}
	};
	
	/**
	 * Gets the count of archive records in day.
	 * 
	 * @return The count of archive records
	 */
	public int recCount() {
		return mRecCount;
	}
	
	/**
	 * Gets the date of the day
	 * 
	 * @return The date of the day
	 */
	public long date() {
		return mDate;
	}
	
	@Override
	public int compareTo(ArchiveDay another) {
		// Orders by date ascending. Days with equal dates compare as 0 whatever their record
		// counts.
		int res = 0;
		long t = another.date();
		
		if (mDate < t)
			res = -1;
		else if (mDate > t)
			res = 1;
		
		return res;
	}
}
