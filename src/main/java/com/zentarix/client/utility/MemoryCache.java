/*
 * Keeps decoded bitmaps in memory under string ids, with a byte budget fixed at construction as
 * about a third of the heap not yet allocated. The LinkedHashMap runs in access order, so get
 * moves an entry to the end and clearFor evicts from the front, least recently used first. mSize
 * is the estimated number of bytes held and must be adjusted on every insert and removal. A budget
 * of zero or less makes get return null and put do nothing.
 */
package com.zentarix.client.utility;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache
{
	private final Logger mLog = Logger.getLogger(MemoryCache.class); 
	
	private final static float USE_MEM_PART = 0.33f;
	private final static long MIN_SIZE = 20971520L;
	private final static int CLEAR_AT_LEAST_N = 4;
	
	private Map<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
	private long mSize = 0;
	private final long mLimit;
	private final boolean mIsLowMemoryMode;
	
	private static int sTotalLoaded = 0;
	
	public MemoryCache() 
	{
		long maxMem = Runtime.getRuntime().maxMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		long freePotentialMem = maxMem - totalMem;
		mLimit = (long)(freePotentialMem * USE_MEM_PART);
		mIsLowMemoryMode = (mLimit < MIN_SIZE);
		mLog.debug("MemoryCache will use up to " + mLimit / 1024. / 1024. + "MB, lowMode=" + mIsLowMemoryMode);
	}

	public boolean isLowMemoryMode() 
	{	return mIsLowMemoryMode;
	}
	
	public synchronized Bitmap get(String id)
	{
		if (isEnabled() && mCache.containsKey(id))
			return mCache.get(id);
		return null;
	}

	public synchronized void put(String id, Bitmap bitmap)
	{
		if (isEnabled()) 
		{
			// for debug
			sTotalLoaded++;
			
			// remove old similar thumbnail if already exists
			Bitmap old = get(id);
			if (old != null) 
			{
				mSize -= getSizeInBytes(old);
				mCache.remove(id);
			}
			clearFor(bitmap);
			mCache.put(id, bitmap);
			mSize += getSizeInBytes(bitmap);
			mLog.debug("in cache: " + mCache.size() + "/" + sTotalLoaded);
		}
	}

	private boolean isEnabled() 
	{	return mLimit > 0;
	}
	
	private synchronized void clearFor(Bitmap candidate)
	{	long cleared = 0;
		// Eviction makes room for four bitmaps of this size, not one: a 100x100 candidate costs
		// 40,000 bytes, so entries are removed until mSize plus 160,000 fits the limit. If the
		// cache empties first, the bitmap is still added, and mSize can go over mLimit.
		long required = CLEAR_AT_LEAST_N * getSizeInBytes(candidate);
		
		Iterator<Map.Entry<String, Bitmap>> iter = mCache.entrySet().iterator();
		while((mSize + required) > mLimit) 
		{
			mLog.debug("cache size=" + mSize + " length=" + mCache.size() + " limit=" + mLimit);
			if (iter.hasNext()) 
			{
				Map.Entry<String, Bitmap> entry = iter.next();
				cleared = getSizeInBytes(entry.getValue());
				mSize -= cleared;
				iter.remove();
			} 
			else 
			{	// cache is empty. No use in clearing more
				break;
			}
		}
	}
	
	public synchronized void clear() 
	{	mCache.clear();
		mSize = 0;
	}
	
	private long getSizeInBytes(Bitmap bitmap)
	{
		// Counts four bytes per pixel, so 100x100 gives 40,000; null counts as zero.
		return (bitmap == null)? 0: bitmap.getWidth()*bitmap.getHeight()*4;
	}
}
