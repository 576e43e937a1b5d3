package com.zentarix.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * \brief Parcelable list of model objects (servers, cameras, events, archive days...)
 *
 * Each object is parcelled together with its class name, so CREATOR restores a roster of any
 * element type, nested rosters (a VideoServer and its cameras) included.
 */
public class ObjectsRoster<T extends Parcelable> implements Parcelable {

    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator<ObjectsRoster> CREATOR = new Parcelable.Creator<ObjectsRoster>() {
        public ObjectsRoster createFromParcel(Parcel in) {
            return new ObjectsRoster<Parcelable>(in);
        }

        public ObjectsRoster[] newArray(int size) {
            return new ObjectsRoster[size];
        }
    };

    // -------------------------------------------------------------------------
    protected List<T> mObjRoster;

    // -------------------------------------------------------------------------
    public ObjectsRoster() {
        mObjRoster = new ArrayList<T>();
    }

    // -------------------------------------------------------------------------
    /**
     * Copies the list of another roster; the objects themselves are shared.
     */
    public ObjectsRoster(ObjectsRoster<T> other) {
        mObjRoster = new ArrayList<T>(other.mObjRoster);
    }

    // -------------------------------------------------------------------------
    public ObjectsRoster(List<T> objects) {
        mObjRoster = new ArrayList<T>(objects);
    }

    // -------------------------------------------------------------------------
    /**
     * Restores the objects written by <code>writeToParcel()</code>: a count, then each object
     * with its class name.
     */
    @SuppressWarnings("unchecked")
    protected ObjectsRoster(Parcel in) {
        final int count = in.readInt();
        mObjRoster = new ArrayList<T>(count);
        for (int i = 0; i < count; i++)
            mObjRoster.add((T) in.readParcelable(ObjectsRoster.class.getClassLoader()));
    }

    // -------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    // -------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mObjRoster.size());
        for (final T obj : mObjRoster)
            dest.writeParcelable(obj, flags);
    }

    // -------------------------------------------------------------------------
    /**
     * @return the identifiers of all servers of the roster, in roster order
     */
    public static String[] getIds(ObjectsRoster<VideoServer> roster) {
        final int count = roster.objectCount();
        String[] ids = new String[count];
        for (int i = 0; i < count; i++)
            ids[i] = roster.objectAt(i).id();
        return ids;
    }

    // -------------------------------------------------------------------------
    public int objectCount() {
        return mObjRoster.size();
    }

    // -------------------------------------------------------------------------
    /**
     * @return null past the end (the preview batches read up to a full batch)
     */
    public T objectAt(int index) {
        return index < mObjRoster.size() ? mObjRoster.get(index) : null;
    }

    // -------------------------------------------------------------------------
    public boolean isEmpty() {
        return mObjRoster.isEmpty();
    }

    // -------------------------------------------------------------------------
    public List<T> objects() {
        return mObjRoster;
    }

    // -------------------------------------------------------------------------
    /**
     * @param toTop true puts the object first, false appends it
     */
    public void objectAdd(T obj, boolean toTop) {
        if (toTop)
            mObjRoster.add(0, obj);
        else
            mObjRoster.add(obj);
    }

    // -------------------------------------------------------------------------
    /**
     * @param toTop true puts the objects (in their order) before the present ones, false appends them
     */
    public void objectAddList(ObjectsRoster<T> other, boolean toTop) {
        if (toTop)
            mObjRoster.addAll(0, other.mObjRoster);
        else
            mObjRoster.addAll(other.mObjRoster);
    }

    // -------------------------------------------------------------------------
    public void objectRemove(int index) {
        mObjRoster.remove(index);
    }

    // -------------------------------------------------------------------------
    public void objectClearAll() {
        mObjRoster.clear();
    }

    // -------------------------------------------------------------------------
    /**
     * Sorts by the objects' natural order, so T must be Comparable (VideoServer, VideoCamera...).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void objectSort() {
        Collections.sort((List) mObjRoster);
    }
}
