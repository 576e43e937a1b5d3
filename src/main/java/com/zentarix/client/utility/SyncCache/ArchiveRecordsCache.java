/*
 * Stores archive recordings as a start time plus a duration, and groups them by the start of their
 * day, so each daily fetch replaces the cached recordings of that day. Durations are kept in whole
 * seconds on disk and in milliseconds in memory.
 */
package com.zentarix.client.utility.SyncCache;

import android.content.Context;

import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.utility.DateTimeHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArchiveRecordsCache extends SyncCache<ArchiveRecord> {

    private static final String CACHE_NAME = "archive-records";

    public ArchiveRecordsCache(Context context, String id) {
        super(context, CACHE_NAME, id);
    }

    @Override
    public ArchiveRecord readObjectFromStream(DataInputStream din) throws IOException {
        long startAt = din.readLong();
        // Duration is stored in seconds, so it is scaled back to milliseconds here.
        long duration = din.readInt() * 1000L;
        return new ArchiveRecord(startAt, duration);
    }

    @Override
    public void writeObjectToStream(SyncCache<ArchiveRecord>.SyncEntity entity, DataOutputStream dos) throws IOException {
        dos.writeLong(entity.startsAt());
        // Rounds to the nearest second: 1499 ms is written as 1 and reads back as 1000 ms, while
        // 1500 ms is written as 2 and reads back as 2000 ms.
        dos.writeInt(
                entity.isEmpty() ?
                        0 : Math.round(entity.object().duration() / 1000.0f)
        );
    }

    @Override
    public long objectStartsAt(ArchiveRecord object) {
        return object.startsAt();
    }

    @Override
    public long calculateHash(long timestamp) {
        // Every recording that starts on the same day shares one bucket key.
        return DateTimeHelper.getDayStartMark(timestamp);
    }

}
