/*
 * Loads camera-event preview bitmaps for listeners in three tiers: an in-memory cache keyed by
 * event id, a file cache, then a network request sent through ServiceManager and tracked by the
 * activity given to setTrackingActivity. loadImage posts a start notification, answers a memory
 * hit at once, and otherwise submits a PhotosLoader to a single-thread executor. The loader
 * decodes the cached file with power-of-two downsampling and falls back to the web request, whose
 * callback writes the result to the file cache and decodes it again. Listener callbacks are posted
 * through one Handler, and pending loaders are registered by event id in a map guarded by its own
 * lock.
 */
package com.zentarix.client.PreviewLoader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.ui.IRequestsTracker;
import com.zentarix.client.ui.TrackingActionBarActivity;
import com.zentarix.client.utility.FileCache;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.MemoryCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.obratec.camera.R;

public class ImageLoader
{

  final private Logger mLog = Logger.getLogger(ImageLoader.class);

  /**
   * Width in pixels from the previewWidth dimension resource; used only to scale network bitmaps
   * down in low-memory mode.
   */
  private final int mPreviewWidth;

  private MemoryCache mMemoryCache;
  private FileCache mFileCache;
  private ExecutorService mExecutor;
  /**
   * A Handler built without a Looper binds to the thread that constructs the singleton, so every
   * posted listener callback runs on that thread.
   */
  private Handler mHandler = new Handler();
  /**
   * loadFromWeb stores the request context in this activity and passes it to runService, so it has
   * to be set before any load misses both caches.
   */
  private TrackingActionBarActivity mTrackingActivity;

  private ImageLoader(Context context)
  {
    mPreviewWidth = context.getResources().getDimensionPixelSize(R.dimen.previewWidth);
    mMemoryCache = new MemoryCache();
    mFileCache = new FileCache(context.getApplicationContext());
    // a single worker thread loads images one after another
    mExecutor = Executors.newFixedThreadPool(1);
  }

  /**
   * Maps an event id to its PhotosLoader. The PhotosLoader constructor adds the entry and
   * onBitmapLoaded removes it; all access synchronizes on the map itself.
   */
  HashMap<String, PhotosLoader> mPhotosLoaderMap = new HashMap<String, PhotosLoader>(4);

  /**
   * Returns the loader registered for the event's id, or null when none is pending.
   */
  PhotosLoader findPhotosLoader(CameraEvent event)
  {
    synchronized (mPhotosLoaderMap)
    {
      PhotosLoader result = null;
      String key = event.eventId();
      if (mPhotosLoaderMap.containsKey(key))
        result = mPhotosLoaderMap.get(key);
      return result;
    }
  }

  private void onPictureLoaded(final IImageLoadListener listener)
  {
    onPictureLoaded(listener, null);
  }

  /**
   * A null bitmap is how a failed load is reported to the listener (see the one-argument
   * overload).
   */
  private void onPictureLoaded(final IImageLoadListener listener, final Bitmap bitmap)
  {
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onLoadFinished(bitmap);
      }
    });
  }

  private void onPictureLoadStarted(final IImageLoadListener listener)
  {
    mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onLoadStarted();
      }
    });
  }

  private static ImageLoader sInstance;

  /**
   * Lazy singleton with an unsynchronized null check. Only the first caller's context is used, for
   * the preview width and the file cache; later contexts are ignored.
   */
  public static ImageLoader getInstance(Context context)
  {
    if (sInstance == null)
      sInstance = new ImageLoader(context);
    return sInstance;
  }

  private void updateTag(PhotoToLoad photoToLoad, Bitmap bitmap)
  {
    photoToLoad.listener.updateTag(bitmap);
  }

  public Bitmap getImageFromMemCache(CameraEvent event)
  {
    return mMemoryCache.get(event.eventId());
  }


  /**
   * onLoadStarted is posted before any finish callback, and both go through the same Handler, so
   * the listener sees start before finish. On a memory hit, updateTag and setRotationFromTag run
   * directly on the calling thread, while onLoadFinished is posted.
   */
  public void loadImage(CameraEvent event, IImageLoadListener listener)
  {
    PhotoToLoad photoToLoad = new PhotoToLoad(event, listener);
    onPictureLoadStarted(listener);

    Bitmap bitmap = getImageFromMemCache(event);
    if (bitmap != null)
    {
      updateTag(photoToLoad, bitmap);
      onPictureLoaded(listener, bitmap);
      listener.setRotationFromTag();
    }
    else
    {
      queuePhoto(photoToLoad);
    }
  }

  /**
   * Each call creates a new PhotosLoader, whose constructor overwrites any earlier map entry for
   * the same event id.
   */
  private void queuePhoto(PhotoToLoad photoToLoad)
  {
    mLog.debug("queue: " + photoToLoad);
    PhotosLoader actualPhotosLoader = new PhotosLoader(photoToLoad);
    mExecutor.submit(actualPhotosLoader);
  }

  /**
   * Pairs an event with the listener that asked for it; toString yields the event id for log
   * lines.
   */
  private class PhotoToLoad
  {
    public final CameraEvent event;
    public final IImageLoadListener listener;


    public PhotoToLoad(CameraEvent e, IImageLoadListener listener)
    {
      event = e;
      this.listener = listener;
    }

    @Override
    public String toString()
    {
      return event.eventId();
    }

  }

  /**
   * Runs on the single worker thread. It holds the requests waiting on one event's image and the
   * cache file derived from that event's id.
   */
  class PhotosLoader implements Runnable
  {
    /**
     * Guarded by its own lock. The first element's event is the one loaded, and every element is
     * notified with the result.
     */
    ArrayList<PhotoToLoad> mPhotosToLoad = new ArrayList<PhotoToLoad>(2);

    private PhotosLoader(PhotoToLoad photoToLoad)
    {
      add(photoToLoad);

      // The cache file is resolved before the loader is published in the map.
      cacheFile = mFileCache.getFile(photoToLoad.event.eventId());

      synchronized (mPhotosLoaderMap)
      {
        mPhotosLoaderMap.put(photoToLoad.event.eventId(), this);
      }
    }

    public void add(PhotoToLoad photoToLoad)
    {
      synchronized (mPhotosToLoad)
      {
        mPhotosToLoad.add(photoToLoad);
      }
    }

    private final File cacheFile;

    /**
     * Catching Throwable means a failure such as OutOfMemoryError during decode is only logged,
     * and the executor thread keeps serving later loaders.
     */
    @Override
    public void run()
    {
      try
      {
        if (mPhotosToLoad.size() > 0)
        {
          loadAndSetImage();
        }
      }
      catch (Throwable th)
      {
        mLog.debug(mPhotosToLoad + ". exception in PhotosLoader: " + th);
        th.printStackTrace();
      }
    }

    /**
     * For each waiting request, updates the tag, stores the bitmap in the memory cache and posts
     * its display. The loader is then unregistered under the first request's event id.
     */
    private void onBitmapLoaded(Bitmap bitmap)
    {
      synchronized (mPhotosToLoad)
      {
        for (PhotoToLoad ptl : mPhotosToLoad)
        {
          updateTag(ptl, bitmap);
          mLog.debug("bitmap loaded: " + ptl);
          doSetImage(bitmap, ptl);

        }
        synchronized (mPhotosLoaderMap)
        {
          mPhotosLoaderMap.remove(mPhotosToLoad.get(0).event.eventId());
        }
      }
    }

    /**
     * Sends a one-event request. The Bundle holds count 1 and the event list, and it is stored
     * under the request id so the callback can read count back through removeContextInfo. If
     * getNextId returns TOKEN_INVALID, nothing is sent and no listener hears back.
     */
    private void loadFromWeb(final CameraEvent event)
    {
      Bundle b = new Bundle();
      ArrayList<CameraEvent> events = new ArrayList<CameraEvent>();
      events.add(event);
      b.putInt("count", 1);
      b.putParcelableArrayList("events", events);

      Long trackedRequest = ServiceManager.getInstance().getNextId();
      if (trackedRequest != RequestService.TOKEN_INVALID)
      {
        mTrackingActivity.storeRequestContext(trackedRequest, b,
            new IRequestsTracker.InternalRequestFinishListener()
            {
              @Override
              public void finishRequestHandling(Long who, boolean success, Bundle s)
              {
                boolean imageSetOk = true;
                if (success)
                {
                  final Bundle data = mTrackingActivity.removeContextInfo(who);
                  int count = data.getInt("count");
                  CameraBinaryPreview img = null;
                  List<CameraBinaryPreview> arr_img = null;
                  try
                  {
                    if (count == 1)
                    {
                      img = (CameraBinaryPreview) s.getParcelable("reqResult");
                    }
                    else
                    {
                      arr_img = s.getParcelableArrayList("reqResult");
                    }

                    // setting preview
                    mLog.debug(event + ". setting preview tag");

                    if (count == 1)
                    {
                      Bitmap bmp = img.bitmap();

                      // Low-memory mode scales the bitmap to the preview width, keeping the aspect
                      // ratio, and writes nothing to disk. For example, 640x480 with mPreviewWidth
                      // 200 gives 480*200/640 + 0.5 = 150.5, truncated to h = 150.
                      if (mMemoryCache.isLowMemoryMode())
                      {

                        int h = (int) (((float) (bmp.getHeight() * mPreviewWidth) / bmp.getWidth() + 0.5f));
                        bmp = Bitmap.createScaledBitmap(bmp, mPreviewWidth, h, false);
                      }
                      else
                      {
                        try
                        {
                          // Otherwise the bitmap is saved as JPEG at quality 80, so later loads
                          // hit the file cache.
                          OutputStream os = new FileOutputStream(cacheFile);
                          bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                          os.close();
                        }
                        catch (Exception e)
                        {
                          mLog.debug(event + ". cannot write image to file cache");
                        }
                      }

                      // Re-decoding the cache file applies decodeFile's downsampling. If the file
                      // is missing or unreadable, the bitmap already in memory is used as is.
                      Bitmap resampled = decodeFile(cacheFile);
                      if (null != resampled)
                        bmp = resampled;

                      onBitmapLoaded(bmp);

                    } // if - single image
                    else
                    {
                      imageSetOk = false;
                      mLog.debug(event + "wrong response with " + arr_img.size() + " previews (1 preview expected)");
                    }
                  }
                  catch (Throwable e)
                  {
                    imageSetOk = false;
                    mLog.debug(event + "exception: " + e);
                    e.printStackTrace();
                    // On OutOfMemoryError the memory cache is emptied so its bitmaps can be
                    // reclaimed.
                    if (e instanceof OutOfMemoryError)
                    {
                      mMemoryCache.clear();
                    }
                  }
                }
                else
                {
                  imageSetOk = false;
                  mLog.debug(event + "load image failed");
                }

                // On every failure path, each waiting listener receives onLoadFinished(null).
                if (!imageSetOk)
                {
                  mLog.debug(event + "image ignored: " + event.imageUrl());
                  synchronized (mPhotosToLoad)
                  {
                    for (PhotoToLoad photoToLoad : mPhotosToLoad)
                    {
                      onPictureLoaded(photoToLoad.listener);
                    }
                  }
                }

              }

            });
        ServiceManager.getInstance().runService(trackedRequest,
            ServiceManager.ServiceRequestType.SERVICE_CAMERA_EVENT_IMAGES, b, mTrackingActivity);
      }
    }

    /**
     * Tries the file cache first, using the event of the first queued request.
     */
    private void loadAndSetImage()
    {
      CameraEvent mEvent;
      synchronized (mPhotosToLoad)
      {
        mEvent = mPhotosToLoad.get(0).event;
      }

      Bitmap bmp = decodeFile(cacheFile);

      if (bmp != null)
        /* set image */
        onBitmapLoaded(bmp);
      else
      {
        mLog.debug(mEvent + ". not setting image from file cache (bitmap read is null)");
        loadFromWeb(mEvent);
      }
    }

  }

  /**
   * Caches under the event id on the worker thread, then hands the display to the Handler thread.
   */
  private void doSetImage(Bitmap bmp, PhotoToLoad photoToLoad)
  {
    mMemoryCache.put(photoToLoad.event.eventId(), bmp);

    // Display bitmap in the UI thread

    BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
    mHandler.post(bd);

  }

  class BitmapDisplayer implements Runnable
  {
    Bitmap bitmap;
    PhotoToLoad photoToLoad;

    public BitmapDisplayer(Bitmap b, PhotoToLoad p)
    {
      bitmap = b;
      photoToLoad = p;
    }

    @Override
    public void run()
    {
      // A null bitmap produces no callback at all.
      if (bitmap != null)
      {
        onPictureLoaded(photoToLoad.listener, bitmap);
        photoToLoad.listener.setRotationFromTag();
      }
    }
  }

  /**
   * Decodes in two passes: the first reads only the bounds, the second decodes with inSampleSize.
   * Scale doubles while both halved sides stay at least 320. For 1600x1200, the first check passes
   * (800, 600), giving scale 2; the next halves give 400 and 300, and 300 < 320 stops the loop, so
   * the result is 800x600. Returns null when the file is missing or reading fails.
   */
  private Bitmap decodeFile(File f)
  {
    try
    {
      // decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      FileInputStream stream1 = new FileInputStream(f);
      BitmapFactory.decodeStream(stream1, null, o);
      stream1.close();

      // Find the correct scale value. It should be the power of 2.
      final int REQUIRED_SIZE = 320;
      int width_tmp = o.outWidth, height_tmp = o.outHeight;
      int scale = 1;
      while (true)
      {
        if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
          break;
        width_tmp /= 2;
        height_tmp /= 2;
        scale *= 2;
      }

      // decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      FileInputStream stream2 = new FileInputStream(f);
      Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);

      stream2.close();

      mLog.debug("decodeFile OK: " + f.getAbsolutePath());
      return bitmap;
    }
    catch (FileNotFoundException e)
    {
      mLog.debug("decodeFile error: " + e);
    }
    catch (IOException e)
    {
      mLog.warn("decodeFile IO error: " + e);
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Empties both the memory and file caches; loaders already queued are left as they are.
   */
  public void clearCache()
  {
    mMemoryCache.clear();
    mFileCache.clear();
  }

  public void setTrackingActivity(TrackingActionBarActivity trackingActivity)
  {
    mTrackingActivity = trackingActivity;
  }

  /**
   * Below API 11 View.setRotation is unavailable, so a zero-duration RotateAnimation about the
   * view centre, with fillAfter set, holds the rotated state instead.
   */
  @SuppressLint("NewApi")
  public static void rotateView(View view, float rotation)
  {
    if (Build.VERSION.SDK_INT < 11)
    {
      RotateAnimation animation =
          new RotateAnimation(0, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      animation.setFillAfter(true);
      animation.setDuration(0);
      view.startAnimation(animation);
    }
    else
    {
      view.setRotation(rotation);
    }

  }
}
