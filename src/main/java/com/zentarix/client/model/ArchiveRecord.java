package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One archive record
 */
public class ArchiveRecord implements Parcelable, Comparable<ArchiveRecord> {
	private Long mStartTime;
	private Long mDuration;
	
	/**
	 * Constructor
	 * 
	 * @param t_start		Archive record starts at
	 * @param duration		Archive record duration
	 */
	public ArchiveRecord(long t_start, long duration) {
		mStartTime = t_start;
		mDuration = duration;
	}
	
	public ArchiveRecord(Parcel in) {
		// Read order matches writeToParcel: start time, then duration.
		mStartTime = in.readLong();
		mDuration = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mStartTime);
		dest.writeLong(mDuration);
	}
		
	public static final Parcelable.Creator<ArchiveRecord> CREATOR = new Parcelable.Creator<ArchiveRecord>()
	{
		public ArchiveRecord createFromParcel(Parcel in) {
			return new ArchiveRecord(in);
		}
	
		public ArchiveRecord[] newArray(int size) {
			return new ArchiveRecord[size];
		}
	};
	
	/**
	 * Start represented archive record
	 * 
	 * @return Archive record start time
	 */
	public long startsAt() {
		return mStartTime;
	}
	
	/**
	 * Get duration of the archive record
	 * 
	 * @return Archive record duration
	 */
	public Long duration() {
		return mDuration;
	}
	
	/**
	 * Is point in archive record
	 * 
	 * @return true if point between start and end of archive record
	 */
	public boolean includes(long t) {
		// Both ends are inclusive: start 100 with duration 20 includes 100 and 120, but not 121.
		return t >= mStartTime && t <= mStartTime + mDuration;
	}

	@Override
	public int compareTo(ArchiveRecord another) {
		// Orders by start time ascending. Duration is ignored, so records with the same start
		// compare as 0.
		int res = 0;
		Long t = another.startsAt();
		int rel = mStartTime.compareTo(t);
		
		if (rel < 0)
			res = -1;
		
		else if (rel > 0)
			res = 1;
		
		return res;
	}
}
