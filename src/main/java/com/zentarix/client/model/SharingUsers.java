/*
 * Holds the users who share access as parallel arrays indexed by user: email, three rights flags
 * (live, archive, owner), uid and invite string. writeToParcel writes the count and then, only
 * when the count is non-zero, the six arrays. The Parcel constructor reads them back in that same
 * order. With a count of zero no arrays are written or allocated, so the array getters return
 * null.
 */
package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SharingUsers implements Parcelable {

    private Integer mCount;
    private String[] mEmails;
    private int[] mRights_Live, mRights_Archive, mRights_Owner;
    private long[] mUids;
    private String[] mInvites;

    public static final Creator<SharingUsers> CREATOR = new Creator<SharingUsers>() {
        @Override
        public SharingUsers createFromParcel(Parcel in) {
            return new SharingUsers(in);
        }

        @Override
        public SharingUsers[] newArray(int size) {
            return new SharingUsers[size];
        }
    };

    public SharingUsers(int count, String[] emails,
        int[] rights_live, int[] rights_archive, int[] rights_owner, long[] uids, String[] invites) {

        this.mCount = count;
        // Copies the first count entries of each argument array into new arrays, so every argument
        // must hold at least count elements and longer ones are cut short.
        if (count != 0) {
            this.mEmails = new String[count];
            this.mRights_Live = new int[count];
            this.mRights_Archive = new int[count];
            this.mRights_Owner = new int[count];
            this.mUids = new long[count];
            this.mInvites = new String[count];
            for (int i = 0; i < count; i++) {
                this.mEmails[i] = emails[i];
                this.mRights_Live[i] = rights_live[i];
                this.mRights_Archive[i] = rights_archive[i];
                this.mRights_Owner[i] = rights_owner[i];
                this.mUids[i] = uids[i];
                this.mInvites[i] = invites[i];
            }
        }
    }

    public SharingUsers(Parcel in) {
        mCount = in.readInt();
        if (mCount != 0) {
            mEmails = new String[mCount];
            // Each array is sized to the count read just before, matching the lengths that
            // writeToParcel wrote.
            in.readStringArray(mEmails);
            mRights_Live = new int[mCount];
            in.readIntArray(mRights_Live);
            mRights_Archive = new int[mCount];
            in.readIntArray(mRights_Archive);
            mRights_Owner = new int[mCount];
            in.readIntArray(mRights_Owner);
            mUids = new long[mCount];
            in.readLongArray(mUids);
            mInvites = new String[mCount];
            in.readStringArray(mInvites);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCount);
        if (mCount != 0) {
            dest.writeStringArray(mEmails);
            dest.writeIntArray(mRights_Live);
            dest.writeIntArray(mRights_Archive);
            dest.writeIntArray(mRights_Owner);
            dest.writeLongArray(mUids);
            dest.writeStringArray(mInvites);
        }
    }

    public int count() { return mCount; }

    public String[] emails() { return mEmails; }

    public long[] uids() { return mUids; }

    public String[] invites() { return mInvites; }

    /**
     * A right is granted only when its flag equals 1, and user_index must lie in 0..count-1.
     */
    public boolean hasAccessToLiveVideo(int user_index) {
        return mRights_Live[user_index] == 1;
    }

    public boolean hasAccessToArchiveVideo(int user_index) {
        return mRights_Archive[user_index] == 1;
    }

    /**
     * Owner status uses the same rule, where only 1 means true.
     */
    public boolean isOwner(int user_index) {
        return mRights_Owner[user_index] == 1;
    }
}
