/*
 * Stores per-day archive summaries as a start time plus a record count, and groups them by the
 * start of their month, so each monthly fetch replaces the cached days of that month.
 */
package com.zentarix.client.utility.SyncCache;

import android.content.Context;

import com.zentarix.client.model.ArchiveDay;
import com.zentarix.client.utility.DateTimeHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArchiveDaysCache extends SyncCache<ArchiveDay> {

    private static final String CACHE_NAME = "archive-days";

    public ArchiveDaysCache(Context context, String id) {
        super(context, CACHE_NAME, id);
    }

    @Override
    public ArchiveDay readObjectFromStream(DataInputStream din) throws IOException {
        long startAt = din.readLong();
        int recCount = din.readInt();
        return new ArchiveDay(startAt, recCount);
    }

    @Override
    public void writeObjectToStream(SyncCache<ArchiveDay>.SyncEntity entity, DataOutputStream dos) throws IOException {
        dos.writeLong(entity.startsAt());
        // Empty placeholders write a zero count, so every record keeps the long-plus-int layout
        // that readObjectFromStream reads back.
        dos.writeInt(entity.isEmpty() ? 0 : entity.object().recCount());
    }

    @Override
    public long objectStartsAt(ArchiveDay object) {
        return object.date();
    }

    @Override
    public long calculateHash(long timestamp) {
        // Every day in the same month shares one bucket key.
        return DateTimeHelper.getMonthStartMark(timestamp);
    }

}
