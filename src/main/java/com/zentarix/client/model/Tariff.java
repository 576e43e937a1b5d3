/*
 * Describes a tariff by id, group, name and trial text, plus a flag for whether the trial was
 * used, and is both Parcelable and sortable. The Parcel constructor reads the four strings and
 * then the flag byte, in the order writeToParcel writes them. compareTo orders tariffs by id and
 * ignores letter case.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Tariff implements Parcelable, Comparable<Tariff> {

    private String mId;
    private String mGroup;
    private String mName;
    private String mTrial;
    private Boolean mTried;

    public static final Creator<Tariff> CREATOR = new Creator<Tariff>() {
        @Override
        public Tariff createFromParcel(Parcel in) {
            return new Tariff(in);
        }

        @Override
        public Tariff[] newArray(int size) {
            return new Tariff[size];
        }
    };

    public Tariff(String id, String group, String name, String trial, boolean tried) {
        this.mId = id;
        this.mGroup = group;
        this.mName = name;
        this.mTrial = trial;
        this.mTried = tried;
    }

    public Tariff(Parcel in) {
        mId = in.readString();
        mGroup = in.readString();
        mName = in.readString();
        mTrial = in.readString();
        mTried = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mGroup);
        dest.writeString(mName);
        dest.writeString(mTrial);
        dest.writeByte((byte) (mTried ? 1 : 0));
    }

    public void setId(String id) {
        // A null argument is stored as an empty string, so an id set here is never null when
        // compareTo upper-cases it; the group, name and trial setters follow the same rule.
        if (id != null) mId = id;
        else mId = "";
    }

    public String id() { return mId; }

    public void setGroup(String group) {
        if (group != null) mGroup = group;
        else mGroup = "";
    }

    public String group() { return mGroup; }

    public void setName(String name) {
        if (name != null) mName = name;
        else mName = "";
    }

    public String name() { return mName; }

    public void setTrial(String trial) {
        if (trial != null) mTrial = trial;
        else mTrial = "";
    }

    public String trial() { return mTrial; }

    public void setTried(boolean tried) { mTried = tried; }

    public Boolean tried() { return mTried; }

    @Override
    public int compareTo(Tariff another) {
        // Both ids are upper-cased before comparing, so "a1" and "A1" compare as 0 and "b" sorts
        // after "A".
        return mId.toUpperCase().compareTo(another.id().toUpperCase());
    }
}
