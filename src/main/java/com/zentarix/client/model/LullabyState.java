/*
 * Snapshot of lullaby playback (playing flag, song number, volume, title) passed between
 * components as a Parcelable; setData replaces all four at once and setVolume changes the volume
 * alone.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LullabyState implements Parcelable {

	private boolean mPlaying = false;
	private int mSongNumber  = 0;
	private int mVolume 	 = 0;
	private String mTitle 	 = "";
	
	public LullabyState(Parcel in) {
		// The flag travels as a byte, 1 for true and 0 for false, matching writeToParcel; fields
		// are read in the order they are written.
		mPlaying = (in.readByte() == (byte)1) ? true : false;
		mSongNumber = in.readInt();
		mVolume = in.readInt();
		mTitle = in.readString();
	}
	
	public LullabyState(boolean playing, int songNumber, int volume, String title) {		
		setData(playing, songNumber, volume, title);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(mPlaying ? (byte)1 : 0);
		dest.writeInt(mSongNumber);
		dest.writeInt(mVolume);
		dest.writeString(mTitle);
	}
	
	public static final Parcelable.Creator<LullabyState> CREATOR = new Parcelable.Creator<LullabyState>() {
		public LullabyState createFromParcel(Parcel in) {
			return new LullabyState(in);
		}

		public LullabyState[] newArray(int size) {
			return new LullabyState[size];
		}
	};
	
	public Boolean playing() {
		return mPlaying;
	}
	
	public int songNumber() {
		return mSongNumber;
	}
	
	public int volume() {
		return mVolume;
	}
	
	public void setVolume(int volume) {
		mVolume = volume;
	}
	
	public String title() {
		return mTitle;
	}
	
	public void setData(boolean playing, int songNumber, int volume, String title) {
		mPlaying = playing;
		mSongNumber = songNumber;
		mVolume = volume;
		// The title is stored as given, null included.
		mTitle = title;
	}
}
