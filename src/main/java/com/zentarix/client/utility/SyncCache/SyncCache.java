/*
 * Keeps cached server results in memory, grouped into time buckets whose key a subclass computes
 * from a start time, and persists them to one private app file per name and id. The constructor
 * loads that file and drops entries older than the out-of-date period. updateCache replaces the
 * bucket for a timestamp and stores a placeholder when the server returned nothing, so "known
 * empty" stays distinct from "not cached". getEntities wraps a bucket in a SyncCacheResult, and
 * saveAndClear writes everything back and empties memory. All access to the map is synchronized on
 * the map itself.
 */
package com.zentarix.client.utility.SyncCache;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zentarix.client.utility.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class SyncCache<T> {

    /**
     * A read-only view of one bucket, used by callers to decide whether cached data can be shown
     * and whether it is fresh enough to skip a refetch.
     */
    public static class SyncCacheResult<T> {
        public final boolean isEmpty;
        private final ArrayList<SyncCache<T>.SyncEntity> mEntities;

        public SyncCacheResult(ArrayList<SyncCache<T>.SyncEntity> entities) {
            mEntities = entities;
            // True only when the bucket holds exactly the single placeholder that updateCache
            // stores for an empty server result.
            isEmpty = entities.size() == 1 && entities.get(0).isEmpty();
        }

        /**
         * Returns null for a known-empty bucket, and an empty list when the bucket was never
         * filled.
         */
        public ArrayList<T> objects() {
            ArrayList<T> result = null;

            if (!isEmpty) {
                result = new ArrayList<T>();

                for (SyncCache<T>.SyncEntity entity: mEntities)
                    result.add(entity.object());
            }

            return result;
        }

        public boolean isAvailable() {
            // isEmpty already implies one entry, so this is true exactly when the bucket has any
            // entry at all.
            return isEmpty || mEntities.size() > 0;
        }

        public boolean isActual() {
            // Freshness is judged by the first entity only, since one updateCache call adds the
            // whole bucket at nearly the same moment.
            return mEntities.size() > 0 && mEntities.get(0).isActual();
        }
    }

    // Cache entity
    public class SyncEntity {
        /**
         * Creation time in ms; an entity loaded from file keeps its saved value, so age and
         * freshness carry across restarts.
         */
        private final long mTimestamp;
        /**
         * Zero for a real object; for a placeholder, the start time of the empty period. Emptiness
         * is encoded solely by this value being non-zero.
         */
        private final long mEmptyStartsAt;

        private final T mObject;

        public SyncEntity(T object) {
            this.mTimestamp = System.currentTimeMillis();
            this.mObject = object;
            this.mEmptyStartsAt = 0l;
        }

        /**
         * Reads in the same order writeToStream writes: timestamp, then empty start, then the
         * subclass payload. A payload is read even for placeholders, because the subclasses also
         * write one for them.
         */
        public SyncEntity(DataInputStream din) throws IOException {
            this.mTimestamp = din.readLong();
            this.mEmptyStartsAt = din.readLong();
            this.mObject = readObjectFromStream(din);
        }

        /**
         * Creates the placeholder for a period the server reported as empty; the argument becomes
         * the start time that places it in a bucket.
         */
        public SyncEntity(long timestamp) {
            this.mTimestamp = System.currentTimeMillis();
            this.mObject = null;
            this.mEmptyStartsAt = timestamp;
        }

        public boolean isEmpty() {
            return mEmptyStartsAt != 0l;
        }

        public void writeToStream(DataOutputStream dos) throws IOException {
            dos.writeLong(mTimestamp);
            dos.writeLong(mEmptyStartsAt);
            writeObjectToStream(this, dos);
        }

        private long age() {
            return System.currentTimeMillis() - timestamp();
        }

        public boolean isOutOfDate() {
            // Entities older than this are skipped on load, and so are dropped from the file at
            // the next save.
            return age() > mOutOfDatePeriod;
        }

        public T object() {
            return mObject;
        }

        public boolean isActual() {
            // An entity in the same bucket as the current time gets the short period (1 minute by
            // default) and older buckets get 10 minutes. For example, a today's-recordings entity
            // cached 2 minutes ago is stale, but a yesterday's one is still actual.
            long actualPeriod = timeHash() == calculateHash(System.currentTimeMillis()) ?
                    mLatestDateActualPeriod : mDefaultActualPeriod;
            return age() < actualPeriod;
        }

        public long timestamp() {
            return mTimestamp;
        }

        public long emptyStartsAt() {
            return mEmptyStartsAt;
        }

        public long startsAt() {
            // Placeholders carry their own start time; for objects, the subclass extracts it.
            return isEmpty() ? emptyStartsAt() : objectStartsAt(mObject);
        }

        public long timeHash() {
            return calculateHash(startsAt());
        }

    }

    /**
     * All periods are in milliseconds: 10 minutes, 1 minute and 7 days.
     */
    private static final long DEFAULT_ACTUAL_PERIOD = 10 * 60 * 1000;
    private static final long LATEST_DATE_ACTUAL_PERIOD = 1 * 60 * 1000;
    private static final long OUT_OF_DATE_PERIOD = 7 * 24 * 60 * 60 * 1000;
    private static final String CACHE_FILE_NAME_PREFIX = "sync-cache";

    private final Logger mLog = Logger.getLogger(SyncCache.class);
    private final long mDefaultActualPeriod;
    private final long mLatestDateActualPeriod;
    private final long mOutOfDatePeriod;

    private final String mFilename;

    private final Context mContext;
    private final String mName;
    private final String mId;

    /**
     * Maps a bucket key to the entities of that bucket; it also serves as the lock for every
     * public operation.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, ArrayList<SyncEntity>> mSyncEntities =
            new HashMap<Long, ArrayList<SyncEntity>>();

    public SyncCache(Context context, String name, String id,
                     /* milliseconds <-> ms */
                     long defaultActualPeriod,
                     long latestDateActualPeriod,
                     long outOfDatePeriod) {
        this.mContext= context;
        this.mName = name;
        this.mId = id;
        this.mDefaultActualPeriod = defaultActualPeriod;
        this.mLatestDateActualPeriod = latestDateActualPeriod;
        this.mOutOfDatePeriod = outOfDatePeriod;

        // For example, with name "archive-days" this yields "sync-cache-archive-days-" followed by
        // the id.
        this.mFilename = String.format("%s-%s-%s", CACHE_FILE_NAME_PREFIX, mName, mId);

        // Subclass readObjectFromStream runs from here, before the subclass constructor body, so
        // the hooks must not depend on subclass instance fields.
        load();
    }

    public SyncCache(Context context, String name, String id) {
        this(context,
                name,
                id,
                DEFAULT_ACTUAL_PERIOD,
                LATEST_DATE_ACTUAL_PERIOD,
                OUT_OF_DATE_PERIOD
        );
    }

    /**
     * Rewrites the whole file in private mode with every bucket in map order. Bucket grouping is
     * not stored, because load rebuilds it from each entity's time hash.
     */
    private void save() {
        synchronized (mSyncEntities) {
            try {
                FileOutputStream outputStream = mContext.openFileOutput(mFilename, 0);
                try {
                    DataOutputStream dos  = new DataOutputStream(outputStream);

                    for (ArrayList<SyncEntity> entities: mSyncEntities.values()) {
                        for (SyncEntity entity: entities) {
                            entity.writeToStream(dos);
                        }
                    }

                    // Closing the data stream also closes the file stream; the second close in
                    // finally then has no further effect.
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try { outputStream.close(); } catch (IOException ignore) { }
                }
            } catch (FileNotFoundException ignore) {
            }

            mLog.debug(this.toString() + " - Entities saved: " + mSyncEntities.size());
        }
    }

    private void addEntity(SyncEntity entity) {
        // The key comes from the entity's own start time, not from the timestamp passed to
        // updateCache.
        long key = entity.timeHash();

        ArrayList<SyncEntity> array = mSyncEntities.get(key);
        if (array == null) {
            array = new ArrayList<SyncEntity>();
            mSyncEntities.put(key, array);
        }

        array.add(entity);
    }

    private void load() {
        synchronized (mSyncEntities) {
            try {
                FileInputStream inputStream = mContext.openFileInput(mFilename);
                try {
                    DataInputStream din = new DataInputStream(inputStream);

                    // Reads records back to back until no bytes remain. A truncated record throws,
                    // which stops loading but keeps the entities already added.
                    while (din.available() > 0) {
                        SyncEntity entity = new SyncEntity(din);
                        if (!entity.isOutOfDate()) {
                            addEntity(entity);
                        }
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try { inputStream.close(); } catch (IOException ignore) { }
                }

                mLog.debug(this.toString() + " - Entities loaded: " + mSyncEntities.size());
            } catch (FileNotFoundException ignore) {
            }
        }
    }

    public abstract T readObjectFromStream(DataInputStream din) throws IOException;

    public abstract void writeObjectToStream(SyncEntity entity, DataOutputStream dos)
            throws IOException;

    public abstract long objectStartsAt(T object);

    public abstract long calculateHash(long timestamp);

    /**
     * Nothing is written to disk here; changes persist only through saveAndClear.
     */
    public void updateCache(List<T> list, long timestamp) {
        synchronized (mSyncEntities) {
            mLog.debug(this.toString() + " - updateing with " + list.size() + " Entities");

            // Clears the live list in place, so a SyncCacheResult obtained earlier for this bucket
            // also sees it emptied.
            ArrayList<SyncEntity> toClear = mSyncEntities.get(calculateHash(timestamp));
            if (toClear != null) {
                toClear.clear();
            }
            // An empty list stores one placeholder, which makes SyncCacheResult.isEmpty true for
            // this bucket.
            if (list.size() == 0) {
                addEntity(new SyncEntity(timestamp));
            } else {
                for (T newObject : list) {
                    addEntity(new SyncEntity(newObject));
                }
            }
        }
    }

    public SyncCacheResult<T> getEntities(long t) {
        synchronized (mSyncEntities) {
            mLog.debug(this.toString() + " - Entities count: " + mSyncEntities.size());

            ArrayList<SyncEntity> matchedEntities = mSyncEntities.get(calculateHash(t));
            // A bucket that was never filled gives a result that is neither empty nor available,
            // and whose objects() returns an empty list.
            if (matchedEntities == null)
                matchedEntities = new ArrayList<SyncEntity>();

            mLog.debug(
                    this.toString() + " - found " + matchedEntities.size() +
                            " Entities for date " + new Date(t)
            );

            return new SyncCacheResult<T>(matchedEntities);
        }
    }

    /**
     * Load runs only from the constructor, so after this call every query finds nothing until
     * updateCache fills buckets again.
     */
    public void saveAndClear() {
        synchronized (mSyncEntities) {
            save();
            mSyncEntities.clear();
        }
    }

    @Override
    public String toString() {
        return mFilename;
    }
}
