package com.zentarix.client.ui;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.AdapterView;
import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.networking.NetworkAccessManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NetworkUtils;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import java.util.Date;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

public class PlayerController extends TrackingActionBarActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener,
        SurfaceHolder.Callback, OnSliderDrawListener, IVideoPlayer,
        ISnapshotMaker, MediaPlayer.IFragmentPositionListener {

    private static enum PlaybackMode {
        MODE_LIVE, MODE_ARCHIVE
    }

    private MediaPlayer mPlayer;

    final Logger mLog = Logger.getLogger(PlayerController.class);

    private class StopPlayerAsync extends AsyncTask<Integer, Void, Void> {

        private static final int STATE_PLAYER_ERR2 = 5;
        private static final int PLAYER_TIMEOUT = 8;

        private static final int OPERATION_MEDIA_RESET = 0;
        private static final int OPERATION_MEDIA_RELEASE = 1;
        private static final int OPERATION_MEDIA_LOAD = 2;

        private ProgressDialog mDialog = new ProgressDialog(PlayerController.this);
		int mOperation = -1;

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(getString(R.string.vProgress_txtWaitNote));
            mPlayerHandler.sendEmptyMessage(PLAYER_TIMEOUT);
        }

        @Override
        protected void onPostExecute(Void result) {
            // remove dialog
            try {
	            mDialog.dismiss();
	            mDialog = null;
            }
	        catch (Exception e) {}

            switch(mOperation) {
            case OPERATION_MEDIA_RESET:
            	try {
                    mLog.debug("OPERATION_MEDIA_RESET");
					mPlayer.reset();
            	} catch(IllegalStateException e) {
				}
            	catch(Exception e) { }
                break;
            case OPERATION_MEDIA_RELEASE:
                try {
                    mLog.debug("OPERATION_MEDIA_RELEASE");
                    mPlayer.release();
                }
                catch (IllegalStateException e) {}
                catch (Exception e) {}
                setResult(Activity.RESULT_OK);
                goBack();
                break;
            case OPERATION_MEDIA_LOAD:
                // load media here
                mLog.debug("OPERATION_MEDIA_LOAD");

                if (PlaybackMode.MODE_ARCHIVE == mMode && !mHasArchive) {
                    mLog.debug("archive-update archive mode & no archive avaliable");
                    return;
                }

                mPlayer.reset();

                if (!PlayerController.this.mIsZentarixTv) {
                    resetTimeCounters(PlaybackMode.MODE_LIVE == mMode ?
                        System.currentTimeMillis() : mCurrentTime);
                }

                mCurrentQualityLevel = selectQuality();

                mLog.debug("Current quality level: " + mCurrentQualityLevel);

                String addSuffix = "";
                String url;
                String sessionId;
                int caching;
                String streamingText = "";
                boolean enableHardwareAcceleration = Utils.isGoodDevice(PlayerController.this);
                try {
                    if (enableHardwareAcceleration)
                        addSuffix = "&vcodec=h264";

                    if (NetworkAccessManager.isNetworkAvailable()) {
                        mViewCounted = false;
                        String flvStreamer = ApiServerUrls.getStreamerUrl();

                    	flvStreamer = String.format("http://%s", flvStreamer);
                    	sessionId = mSessionId;
                        boolean noBuffer = false;
                        caching = cachingValue(mCameraIsLocal);
                        if (PlaybackMode.MODE_LIVE == mMode) {
                            streamingText = getString(mCameraIsLocal ? R.string.vPlayer_txtLocal
                                                      : R.string.vPlayer_txtWeb);
                            if (!PlayerController.this.mIsZentarixTv && mCameraIsLocal) {
                                synchronized (mCameraLock) {
                                    url = mCamera.localFlvURL(mCurrentQualityLevel);
                                }
                                mLog.debug("archive-update, open live (local)");
                            } else if (PlayerController.this.mIsZentarixTv) {
                                url = flvStreamer + String.format(
                                        "/flv/live?server=%s&camera=%d&q=%d" +
                                        "&vcodec=flv%s&acodec=mp3&acodec=aac" +
                                        "&x1=%d&y1=%d&x2=%d", mServerId, mCameraId,
                                        mCurrentQualityLevel, addSuffix,
                                        mViewZoomX1, mViewZoomY1,
                                        mViewZoomX2);
                            } else {
                                url = flvStreamer + String.format(
                                        "/flv/live?server=%s&camera=%d&sessionId=%s&q=%d" +
                                        "&vcodec=flv%s&acodec=mp3&acodec=aac" +
                                        "&x1=%d&y1=%d&x2=%d", mServerId, mCameraId, sessionId,
                                        mCurrentQualityLevel, addSuffix,
                                        mViewZoomX1, mViewZoomY1,
                                        mViewZoomX2);
                                mLog.debug("archive-update, open live");
                            }
                        } else {
                            long beginSec = mBaseTime / 1000;

                            long endSec = beginSec + Math.min(mArchSpeed, 32)*3600;

                            url = flvStreamer + String.format(
                                    "/flv/archive?server=%s&camera=%d&sessionId=%s&startTime=%d&endTime=%d&q=%d" +
                                    "&speed=%d&vcodec=flv%s&acodec=mp3&acodec=aac&x1=%d&y1=%d&x2=%d",
                                    mServerId, mCameraId, mSessionId, beginSec, endSec,
                                    mCurrentQualityLevel, mArchSpeed, addSuffix,
                                    mViewZoomX1, mViewZoomY1, mViewZoomX2);
                            mLog.debug("archive-update, open for interval: " +
                                       new Date(mBaseTime) + "  --  " + new Date(1000 * endSec));
                        }

                        if (! PlayerController.this.mIsZentarixTv) {
                            setDisplayedCameraStatus(streamingText);
                        }
                        // keep the session id out of the log
                        String loggedUrl = (sessionId != null && !sessionId.isEmpty())
                                ? url.replace(sessionId, "***") : url;
                        mLog.info(String.format("Playing video caching = %d ms, URL = %s",
                        				caching, loggedUrl));
                        mPlayer.setDataSource(url, noBuffer, caching);
                        if (!PlayerController.this.mIsZentarixTv &&
                            !mServer.rotatesItself())
                        {
                            int rotation;
                            synchronized (mCameraLock) {
                                rotation = mCamera.rotation();
                            }
                            mLog.debug("setting video rotation " + rotation);
                            if (rotation == 180)
                                mPlayer.applyRotation(rotation);
                        }
                        mPlayer.prepareAsync();
                    } else {
                        // no internet connection
                        mLog.debug("STATE_PLAYER_ERR2");
                        Message m = Message.obtain(mPlayerHandler, STATE_PLAYER_ERR2,
                        		getString(R.string.errNoInternetDefault));
                        mPlayerHandler.sendMessage(m);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    mLog.debug(e.getLocalizedMessage());
                    mLog.debug("STATE_PLAYER_ERR3: " + e);
                    mPlayerHandler.sendEmptyMessage(STATE_PLAYER_ERR2);
                }

                break;
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mOperation = params[0];
            if (OPERATION_MEDIA_LOAD == mOperation  &&
               !PlayerController.this.mIsZentarixTv &&
               !mCameraLocalChecked)
            {
                mCameraIsLocal = NetworkUtils.checkServerLocal(PlayerController.this,
                        mServer.localIp(), mServer.localNetworkPrefix(),
                        mServer.localViewPort(), mServer.bssid());
                mCameraLocalChecked = true;
            }
            if (mPlayer != null) {
                if (OPERATION_MEDIA_LOAD == mOperation)
                    mPlayer.stopNoDim();
                else
                    mPlayer.stop();
            }
            return null;
        }

    }

    private final Object mCameraLock;
    private VideoServer mServer;
    private VideoCamera mCamera;
    private String mSessionId;
    private String mServerId;
    private Integer mCameraId;


    private long mBaseTime;
    private long mCurrentTime;
    private int mArchSpeed;

    private int mViewZoomX1;
    private int mViewZoomY1;
    private int mViewZoomX2;
    private boolean mViewCounted;
    private boolean mCameraLocalChecked;
    private boolean mCameraIsLocal;
    private PlaybackMode mMode;

    private boolean mIsZentarixTv;

    private Handler mPlayerHandler;
    private int mCurrentQualityLevel;
    protected boolean mHasArchive;
}
