/*
 * Tracks one preview request: its event, list position, LoadState and timestamps, plus a priority
 * computed from the requester's current visible range. PreviewRequester drives its state through
 * setState and reads requestLength for timeouts. The image loader calls the IImageLoadListener
 * callbacks, and each of them hands this object back to the PreviewRequester. compareTo orders
 * entries by descending priority for PreviewRequester.sortByValue.
 */
package com.zentarix.client.PreviewLoader;

import android.graphics.Bitmap;

import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.utility.Logger;

public class SimpleImageLoadListener implements IImageLoadListener, Comparable<SimpleImageLoadListener> {
    enum LoadState {
        Pending,
        Started,
        Done,
        Failed,
        Timeout
    }
    private final PreviewRequester mPreviewRequester;
    private final int mPosition;
    private LoadState mLoadState = LoadState.Pending;
    private long mRequestStartedTimestamp;
    /**
     * Set at construction, so the first setState logs the time elapsed since the request was
     * created.
     */
    private long mStateChangedTimestamp = 0;
    private final CameraEvent mEvent;
    private static final Logger mLog= Logger.getLogger(SimpleImageLoadListener.class);

    public SimpleImageLoadListener(PreviewRequester previewRequester, CameraEvent event, int position) {

        mPreviewRequester = previewRequester;
        mPosition = position;
        mEvent = event;

        mStateChangedTimestamp = System.currentTimeMillis();

    }

    /**
     * Visible items score last minus position, so the top visible item scores highest and the
     * bottom one scores 0; items outside the range score negative by their distance from it.
     * Example with 10-19 visible: 10 gives 9, 19 gives 0, 22 gives -3 and 7 gives -3. A negative
     * last position gives every item 1.
     */
    public int priority() {
        final int last = mPreviewRequester.lastVisiblePosition();
        if (last < 0)
            return 1;
        int result = mPosition - mPreviewRequester.firstVisiblePosition();
        if (result >= 0)
            return last - mPosition;
        return result;
    }

    @Override
    public void onLoadStarted() {
        mPreviewRequester.loadStarted(this);
        mLog.debug("onLoadStarted, position=" + position());
    }


    @Override
    public void onLoadFinished(Bitmap bitmap) {
        mLog.debug("onLoadFinished, position=" + position() + "; bitmap=" + bitmap);
        mPreviewRequester.loadDone(bitmap, this);
    }

    @Override
    public void updateTag(Bitmap bitmap) {
        mPreviewRequester.updateTag(this, bitmap);
    }

    @Override
    public void setRotationFromTag() {
        mPreviewRequester.setRotationFromTag(this);
    }

    public LoadState loadState() {
        return mLoadState;
    }

    public long requestStartedTimestamp() {
        return mRequestStartedTimestamp;
    }

    public CameraEvent event() {
        return mEvent;
    }

    public String toString(){
        return mEvent.eventId() + "@" + mPosition;
    }

    /**
     * Logs the new state with the milliseconds spent in the previous one, then resets the
     * timestamp for the next change.
     */
    public void setState(LoadState st) {
        mLoadState = st;

        long tick = System.currentTimeMillis();
        final long dt = tick - mStateChangedTimestamp;

        String msg = toString() + " preview-state-changed: " + st;

        if (mStateChangedTimestamp != 0) {
            msg += "; in " + dt + " ms";
        }

        mLog.debug(msg);



        mStateChangedTimestamp = tick;
    }

    public int position(){
        return mPosition;
    }

    public void setRequestStartedTimestamp(long value){
        mRequestStartedTimestamp = value;
    }

    /**
     * Elapsed milliseconds since the start timestamp while Started, and 0 in any other state,
     * which keeps entries that are not loading out of the timeout check.
     */
    public long requestLength() {
        return mLoadState == LoadState.Started? System.currentTimeMillis()-mRequestStartedTimestamp : 0;
    }

    /**
     * Negates the priority comparison so an ascending sort puts higher priority first; a null
     * argument compares as smaller.
     */
    public int compareTo(SimpleImageLoadListener sil) {
        if(sil == null) {
            return 1;
        }
        return -Integer.valueOf(priority()).compareTo(sil.priority());
    }
}
