package com.zentarix.client.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Disk cache of images (camera previews, event pictures) in the app's cache directory. A key
 * names one file; the key is URL-encoded into the file name, so keys such as "server/camera" work.
 */
public class FileCache
{
	private static final String CACHE_DIR = "images";

	private final Logger mLog = Logger.getLogger(FileCache.class);

	private final File mCacheDir;

	public FileCache(Context context)
	{
		mCacheDir = new File(context.getCacheDir(), CACHE_DIR);
		if (!mCacheDir.exists() && !mCacheDir.mkdirs())
			mLog.warn("cannot create cache dir " + mCacheDir);
	}

	/**
	 * @return the cache file of the key; it may not exist yet
	 */
	public File getFile(String key)
	{
		String name;
		try
		{
			name = URLEncoder.encode(key, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			name = String.valueOf(key.hashCode());
		}
		return new File(mCacheDir, name);
	}

	public void cacheBitmap(String key, Bitmap bitmap)
	{
		try
		{
			OutputStream os = new FileOutputStream(getFile(key));
			try
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
			}
			finally
			{
				os.close();
			}
		}
		catch (IOException e)
		{
			mLog.warn("cannot cache bitmap " + key + ": " + e);
		}
	}

	/**
	 * @return the cached bitmap of the key, or null when there is none
	 */
	public Bitmap decodeBitmap(String key)
	{
		File f = getFile(key);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public void clear()
	{
		File[] files = mCacheDir.listFiles();
		if (files != null)
		{
			for (File f : files)
				f.delete();
		}
	}
}
