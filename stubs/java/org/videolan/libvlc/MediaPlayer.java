/*
 * Stand-in for the MediaPlayer of the customised libVLC this app was built with (an
 * Android-MediaPlayer-like wrapper, not served by any registry). It decodes nothing: prepareAsync()
 * opens the stream URL with an HTTP GET on a background thread and reports onPrepared on a
 * successful answer (onError, then onCompletion unless the error was handled, otherwise); when the
 * first data arrives it reports buffering at 100% and the position of the fragment (the archive
 * startTime of the URL, or the arrival time for live), then reads the body while playing and reports
 * onCompletion at its end. The position follows start/pause/stop and the elapsed time; a snapshot
 * is a solid-colour image of the asked size, PNG for a .png file name, JPEG otherwise. Callbacks
 * run on the looper of the creating thread.
 */
package org.videolan.libvlc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public class MediaPlayer {

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnLogListener {
        void onLog(MediaPlayer mp, String text);
    }

    public interface IFragmentPositionListener {
        void onFragmentPositionChanged(long position, long duration);
    }

    /**
     * onError's what; extra is the HTTP status of the answer, or -1 when the stream failed to open
     * or broke.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    private static final int TIMEOUT = 10000;
    private static final int SNAPSHOT_WIDTH = 320;
    private static final int SNAPSHOT_HEIGHT = 240;

    private static final int EVENT_PREPARED = 0;
    private static final int EVENT_BUFFERING = 1;
    private static final int EVENT_FRAGMENT = 2;
    private static final int EVENT_COMPLETION = 3;
    private static final int EVENT_ERROR = 4;
    private static final int EVENT_LOG = 5;

    private final Handler mHandler;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnLogListener mLogListener;
    private IFragmentPositionListener mFragmentPositionListener;
    private volatile SurfaceHolder mDisplay;
    private String mUrl;
    private boolean mNoBuffer;
    private int mCaching;
    private int mRotation;
    private int mVolume = 100;

    // Guarded by this. Every stop or reset moves mStreamId on, so a stream thread and the events
    // it posted see that they are stale.
    private int mStreamId;
    private boolean mHasStream;
    private boolean mPlaying;
    private long mStartedAt;
    private long mPlayed;

    public MediaPlayer(Context context) {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : context.getMainLooper());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setLogListener(OnLogListener listener) {
        mLogListener = listener;
    }

    public void setFragmentPositionListener(IFragmentPositionListener listener) {
        mFragmentPositionListener = listener;
    }

    /**
     * The stand-in decodes no video, so it has no video size to report to videoPlayer; the holder
     * sets the snapshot size and is cleared by stop().
     */
    public void setDisplay(SurfaceHolder holder, IVideoPlayer videoPlayer) {
        mDisplay = holder;
    }

    public void releaseDisplay() {
        mDisplay = null;
    }

    public synchronized void setDataSource(String url, boolean noBuffer, int caching) {
        mUrl = url;
        mNoBuffer = noBuffer;
        mCaching = caching;
    }

    public synchronized void applyRotation(int rotation) {
        mRotation = rotation;
    }

    public void prepareAsync() {
        final int streamId;
        final String url;
        synchronized (this) {
            closeStream();
            streamId = mStreamId;
            url = mUrl;
            post(streamId, EVENT_LOG, 0, "opening stream, caching " + mCaching + " ms"
                    + (mNoBuffer ? ", no buffer" : ""));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                readStream(streamId, url);
            }
        }, "MediaPlayer stream").start();
    }

    public synchronized void start() {
        if (mHasStream && !mPlaying) {
            mPlaying = true;
            mStartedAt = System.currentTimeMillis();
            notifyAll();
        }
    }

    public synchronized void pause() {
        stopClock();
    }

    public void stop() {
        stopNoDim();
        SurfaceHolder display = mDisplay;
        if (display != null) {
            Canvas canvas = display.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                display.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Stops like stop() but leaves the display as it is.
     */
    public synchronized void stopNoDim() {
        closeStream();
    }

    public synchronized void reset() {
        closeStream();
        mPlayed = 0;
        mUrl = null;
        mRotation = 0;
    }

    public void release() {
        reset();
        mDisplay = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mLogListener = null;
        mFragmentPositionListener = null;
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Milliseconds played of the current stream.
     */
    public synchronized long getCurrentPosition() {
        return mPlayed + (mPlaying ? System.currentTimeMillis() - mStartedAt : 0);
    }

    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized void setVolume(int volume) {
        mVolume = volume;
    }

    /**
     * Writes an image of width x height (0 x 0: the display's size) to path, in the format its
     * name gives (.png: PNG, else JPEG); false without a stream.
     */
    public boolean takeSnapshot(String path, int width, int height) {
        int rotation;
        synchronized (this) {
            if (!mHasStream) {
                return false;
            }
            rotation = mRotation;
        }
        if (width <= 0 || height <= 0) {
            SurfaceHolder display = mDisplay;
            Rect frame = display != null ? display.getSurfaceFrame() : null;
            width = frame != null && !frame.isEmpty() ? frame.width() : SNAPSHOT_WIDTH;
            height = frame != null && !frame.isEmpty() ? frame.height() : SNAPSHOT_HEIGHT;
        }
        if (rotation == 90 || rotation == 270) {
            int w = width;
            width = height;
            height = w;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
                return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
                bitmap.recycle();
            }
        } catch (IOException e) {
            return false;
        }
    }

    // Called with this held.
    private void closeStream() {
        stopClock();
        mHasStream = false;
        mStreamId++;
        notifyAll();
    }

    // Called with this held.
    private void stopClock() {
        if (mPlaying) {
            mPlayed += System.currentTimeMillis() - mStartedAt;
            mPlaying = false;
        }
    }

    /**
     * The stream thread: opens the URL and reads the body, waiting while the player is not
     * playing, until the end of the stream or until the stream is closed.
     */
    private void readStream(int streamId, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                endStream(streamId, "HTTP status " + status);
                post(streamId, EVENT_ERROR, status, null);
                return;
            }
            post(streamId, EVENT_PREPARED, 0, null);
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            long received = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (received == 0) {
                    synchronized (this) {
                        if (streamId != mStreamId) {
                            return;
                        }
                        mHasStream = true;
                    }
                    String startTime = Uri.parse(url).getQueryParameter("startTime");
                    long position = startTime != null
                            ? Long.parseLong(startTime) * 1000 : System.currentTimeMillis();
                    post(streamId, EVENT_BUFFERING, 100, null);
                    post(streamId, EVENT_FRAGMENT, position, null);
                }
                received += count;
                if (!waitForPlaying(streamId)) {
                    return;
                }
            }
            endStream(streamId, "end of stream after " + received + " bytes");
            post(streamId, EVENT_COMPLETION, 0, null);
        } catch (IOException e) {
            endStream(streamId, "stream failed: " + e);
            post(streamId, EVENT_ERROR, -1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private synchronized boolean waitForPlaying(int streamId) {
        try {
            while (streamId == mStreamId && !mPlaying) {
                wait();
            }
        } catch (InterruptedException e) {
            return false;
        }
        return streamId == mStreamId;
    }

    private synchronized void endStream(int streamId, String why) {
        if (streamId == mStreamId) {
            stopClock();
            mHasStream = false;
            post(streamId, EVENT_LOG, 0, why);
        }
    }

    /**
     * Runs the event on the player's looper unless its stream has been closed by then.
     */
    private void post(final int streamId, final int event, final long value, final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MediaPlayer.this) {
                    if (streamId != mStreamId) {
                        return;
                    }
                }
                dispatch(event, value, text);
            }
        });
    }

    private void dispatch(int event, long value, String text) {
        switch (event) {
        case EVENT_PREPARED:
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
            break;
        case EVENT_BUFFERING:
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(this, (int) value);
            }
            break;
        case EVENT_FRAGMENT:
            // the length of the fragment is not known before its end
            if (mFragmentPositionListener != null) {
                mFragmentPositionListener.onFragmentPositionChanged(value, 0);
            }
            break;
        case EVENT_COMPLETION:
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
            break;
        case EVENT_ERROR:
            // as Android's MediaPlayer: an error the listener does not handle ends playback
            if ((mOnErrorListener == null || !mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, (int) value))
                    && mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
            break;
        case EVENT_LOG:
            if (mLogListener != null) {
                mLogListener.onLog(this, text);
            }
            break;
        }
    }
}
