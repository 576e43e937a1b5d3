/*
 * Queues preview-image loads for list items and hands them to the ImageLoader at most ten at a
 * time, nearest the top of the visible range first. requestImage records each request and the
 * visible range, and starts a timer thread that calls updateRequests every 100 ms. Each tick marks
 * loads that have been Started for over 10 s as Failed, re-sorts the map by priority and starts
 * Pending entries into free slots. Loader callbacks come back through SimpleImageLoadListener into
 * loadStarted, loadDone, updateTag and setRotationFromTag, which relay them to the
 * IPreviewLoadingListener. Requests, ticks and callbacks all run under the map's lock, which the
 * caller threads share with the timer thread.
 */
package com.zentarix.client.PreviewLoader;

import android.graphics.Bitmap;

import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PreviewRequester {


    /**
     * Keyed by CameraEvent.hashCode(), so one entry per event. Entries stay in the map while
     * Pending, Started or Failed, and only a successful load removes them. Refilled in re-sorted
     * order on every timer tick.
     */
    private LinkedHashMap<Integer, SimpleImageLoadListener> mImageRequestMap = new LinkedHashMap<Integer, SimpleImageLoadListener>();
    /**
     * Created by the first requestImage call and cancelled and cleared by stop; while it is
     * non-null, no second timer is created.
     */
    private Timer mLoadTimer;
    /**
     * Visible range from the latest requestImage call; SimpleImageLoadListener.priority reads it
     * through the accessors on every sort.
     */
    private int mFirstVisiblePosition;
    private int mLastVisiblePosition;

    private final IPreviewLoadingListener mListListener;
    private final ImageLoader mImageLoader;

    private final static Logger mLog = Logger.getLogger(PreviewRequester.class);

    /**
     * Milliseconds a Started load may run before checkForTimeouts marks it Failed.
     */
    private final static int REQUEST_TIMEOUT = 10000;
    private final static long LOAD_IMAGE_TIMER_PERIOD = 100;
    /**
     * Upper bound on loads in the Started state; startPendingListeners only fills the gap up to
     * it.
     */
    private final static Integer LOADING_SLOTS = 10;


    public PreviewRequester(IPreviewLoadingListener listener, ImageLoader imageLoader){
        mListListener = listener;
        mImageLoader = imageLoader;
    }

    /**
     * Counts listeners per LoadState, seeding every state with 0 so callers can read any key
     * without a null check. For example, two Started entries and one Failed entry give Pending=0,
     * Started=2, Done=0, Failed=1, Timeout=0.
     */
    private LinkedHashMap<SimpleImageLoadListener.LoadState, Integer> loadInfo(){
        LinkedHashMap<SimpleImageLoadListener.LoadState, Integer> result = new LinkedHashMap<SimpleImageLoadListener.LoadState, Integer>();
        final SimpleImageLoadListener.LoadState[] allStates = SimpleImageLoadListener.LoadState.values();
        for (SimpleImageLoadListener.LoadState s : allStates) {
            result.put(s, 0);
        }
        synchronized (mImageRequestMap) {
            for (Map.Entry<Integer, SimpleImageLoadListener> entry : mImageRequestMap.entrySet()) {
                SimpleImageLoadListener.LoadState key = entry.getValue().loadState();
                result.put(key, result.get(key) + 1);
            }
        }
        return result;
    }

    /**
     * Returns the first Pending entry in the map's current order, which after the re-sort is the
     * highest-priority one, or null when nothing is Pending. The caller must change the state of
     * the returned entry, or the next call returns it again.
     */
    private SimpleImageLoadListener nextPendingListener() {
        synchronized (mImageRequestMap) {
            for (Map.Entry<Integer, SimpleImageLoadListener> entry : mImageRequestMap.entrySet()) {
                if (entry.getValue().loadState() == SimpleImageLoadListener.LoadState.Pending)
                    return entry.getValue();
            }
            return null;
        }
    }

    /**
     * Called once per list item. Repeat calls for the same event keep the existing listener with
     * its original position and state, but always update the visible range used for priorities.
     * The first call starts the periodic timer; the loading itself happens on the timer thread,
     * not here.
     */
    public  void requestImage(CameraEvent cameraEvent, int position, int firstVisiblePosition, int lastVisiblePosition) {
        synchronized (mImageRequestMap) {

            mFirstVisiblePosition = firstVisiblePosition;
            mLastVisiblePosition = lastVisiblePosition;
            final int hash = cameraEvent.hashCode();
            SimpleImageLoadListener listener = mImageRequestMap.get(hash);
            if (listener == null) {
                listener = new SimpleImageLoadListener(this, cameraEvent, position);
                mImageRequestMap.put(hash, listener);
                mLog.debug("request added, position=" + listener.position());
            } else {
                mLog.debug("already requested, position=" + listener.position() + ", state=" + listener.loadState());
            }
            if (mLoadTimer == null) {
                mLoadTimer = new Timer("SimpleImageLoadListener.LoadTimer");
                mLoadTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        updateRequests();

                    }
                }, 0, LOAD_IMAGE_TIMER_PERIOD);
            }
        }
    }

    public int firstVisiblePosition(){
        return mFirstVisiblePosition;
    }

    public int lastVisiblePosition(){
        return mLastVisiblePosition;
    }

    /**
     * Collects the keys of entries whose load has run longer than REQUEST_TIMEOUT; requestLength
     * is 0 outside Started, so only Started entries qualify. It reads the map without locking and
     * relies on the caller holding the lock.
     */
    private ArrayList<Integer> findToEntries() {
        ArrayList<Integer> toIds = new ArrayList<Integer>();
        for (Map.Entry<Integer, SimpleImageLoadListener> entry : mImageRequestMap.entrySet()) {
            SimpleImageLoadListener listener = entry.getValue();
            if (listener.requestLength() > REQUEST_TIMEOUT) {
                mLog.debug("onTimeout found, position=" + listener.position());
                toIds.add(entry.getKey());
            }
        }
        return toIds;
    }

    /**
     * One timer tick. Timeouts are handled before new loads start, so slots freed by failed
     * entries are refilled in the same tick.
     */
    private void updateRequests() {
        synchronized (mImageRequestMap) {


            checkForTimeouts();

            startPendingListeners();


            logCounters();


        }
    }

    /**
     * Returns a LinkedHashMap whose insertion order follows the values sorted ascending by their
     * compareTo. SimpleImageLoadListener reverses that comparison, so the highest priority comes
     * first.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2) {
                return ((Comparable<V>)((Map.Entry<K, V>)(o1)).getValue())
                        .compareTo(((Map.Entry<K, V>) (o2)).getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Iterator<Map.Entry<K, V>> it = list.iterator(); it.hasNext();) {
            Map.Entry<K, V> entry = (Map.Entry<K, V>)it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private void startPendingListeners(){

        // The cast holds because sortByValue builds a LinkedHashMap. Clearing and refilling the
        // same map object keeps the lock object unchanged while the map takes on the sorted order.
        LinkedHashMap<Integer, SimpleImageLoadListener> sorted = (LinkedHashMap<Integer, SimpleImageLoadListener>)PreviewRequester.sortByValue(mImageRequestMap);
        mImageRequestMap.clear();
        mImageRequestMap.putAll(sorted);

        LinkedHashMap<SimpleImageLoadListener.LoadState, Integer> info = loadInfo();
        // This is zero or negative when ten or more loads are Started, and then the loop does
        // nothing. Example: 7 Started leaves 3 slots, so up to 3 Pending entries start this tick.
        final int freeSlots = LOADING_SLOTS - info.get(SimpleImageLoadListener.LoadState.Started);


        int startedCount = 0;
        for (int i = 0; i < freeSlots; ++i) {
            SimpleImageLoadListener nextPending = nextPendingListener();
            if (nextPending == null)
                break;

            // Each entry becomes Started right after this call, so nextPendingListener moves on to
            // the next one in order. The timestamp set here is what requestLength and the timeout
            // measure against.
            mImageLoader.loadImage(nextPending.event(), nextPending);
            nextPending.setState(SimpleImageLoadListener.LoadState.Started);
            nextPending.setRequestStartedTimestamp(System.currentTimeMillis());

            mLog.debug("priority started: #" + nextPending.position() + "; priority: " + nextPending.priority());
            ++startedCount;
        }
        if (startedCount > 0) {
            mLog.debug("priority starts with visible: " + firstVisiblePosition() + "-" + lastVisiblePosition() + "; count: " +freeSlots+ "/"+ mImageRequestMap.size());
        }
    }

    private void printSortingResult(){

        for (Map.Entry<Integer, SimpleImageLoadListener> entry : mImageRequestMap.entrySet()) {

            SimpleImageLoadListener l = entry.getValue();
            mLog.debug("priority sorted: " + l.position() +"; priority=" + l.priority() );

        }

    }

    public void stop() {
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
            mLoadTimer = null;
        }
    }

    /**
     * Entries are notified in reverse map order, which puts the lowest priority first given the
     * previous tick's sort. They stay in the map as Failed, which no longer counts against the
     * loading slots.
     */
    private void checkForTimeouts() {

        final ArrayList<Integer> toEntries = findToEntries();
        Collections.reverse(toEntries);
        for (Integer entryId : toEntries) {

            SimpleImageLoadListener listener = mImageRequestMap.get(entryId);
            mListListener.onPreviewLoadFailed(listener);
            listener.setState(SimpleImageLoadListener.LoadState.Failed);
        }
    }

    /**
     * Logs the per-state counts only while something is Pending, so an idle queue does not write a
     * log line on every tick.
     */
    private void logCounters() {
        LinkedHashMap<SimpleImageLoadListener.LoadState, Integer> info = loadInfo();

        if (info.get(SimpleImageLoadListener.LoadState.Pending) > 0) {
            String infoString = "counters: ";
            for (Map.Entry<SimpleImageLoadListener.LoadState, Integer> entry : info.entrySet())
                infoString += entry.getKey().toString() + "=" + String.valueOf(entry.getValue())+ "; ";
            mLog.debug(infoString);
        }
    }

    /**
     * A null bitmap counts as a failure. Only a non-null bitmap marks the entry Done and removes
     * it, using the same event hashCode that requestImage used as its key.
     */
    public void loadDone(Bitmap bitmap, SimpleImageLoadListener imageLoadListener ){
        synchronized (mImageRequestMap) {
            if (bitmap != null) {

                mListListener.onPreviewLoadDone(bitmap, imageLoadListener);
                imageLoadListener.setState(SimpleImageLoadListener.LoadState.Done);
                mImageRequestMap.remove(imageLoadListener.event().hashCode());

            } else {
                mListListener.onPreviewLoadFailed(imageLoadListener);
                imageLoadListener.setState(SimpleImageLoadListener.LoadState.Failed);
            }
        }
    }

    /**
     * Relays the loader's start callback to the list listener under the map lock, so it cannot
     * interleave with a timer tick.
     */
    public void loadStarted(SimpleImageLoadListener imageLoadListener ){

        synchronized (mImageRequestMap) {
            mListListener.onPreviewLoadStarted(imageLoadListener);
            mListListener.setRotationFromTag(imageLoadListener);
        }
    }

    public void updateTag(SimpleImageLoadListener imageLoadListener , Bitmap bitmap){
        synchronized (mImageRequestMap) {
            mListListener.updateTag(imageLoadListener, bitmap);
        }
    }

    public void setRotationFromTag(SimpleImageLoadListener imageLoadListener){
        synchronized (mImageRequestMap) {
            mListListener.setRotationFromTag(imageLoadListener);
        }
    }



}
