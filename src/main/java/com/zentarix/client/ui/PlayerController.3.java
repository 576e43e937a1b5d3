package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.ivideontv.ZentarixTvReferrer;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.SyncCache.ArchiveRecordsCache;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.Timeline;
import java.util.Timer;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

public class PlayerController extends TrackingActionBarActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener,
		SurfaceHolder.Callback, OnSliderDrawListener, IVideoPlayer,
		ISnapshotMaker, MediaPlayer.IFragmentPositionListener {

	final Logger mLog = Logger.getLogger(PlayerController.class);

	private LinearLayout mLoutVideoProgress;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mPlayer;


	private int mVideoWidth;
	private int mVideoHeight;

	private static Handler sSharedHandler;

	/**
	 * Starts the player for the given camera of the given server.
	 */
	public static void playFromCamera(Context context, String serverId, int cameraId) {
		// Nothing is started when the server or camera cannot be found.
		VideoServer server = ZentaRixApplication.findServerById(serverId);
		if (server != null) {
			VideoCamera camera = server.findCameraById(cameraId);
			if (camera != null) {
				Intent i = new Intent(context, PlayerController.class);
				i.putExtra("sessionId", ZentaRixApplication.sessionId());
				i.putExtra("isDemo", ZentaRixApplication.isDemo());
				i.putExtra("server", server);
				i.putExtra("camera", camera);
				// The preview extra is added only when a preview exists.
				if (camera.preview() != null) {
					i.putExtra("preview", camera.preview());
				}
				context.startActivity(i);
			}
        }
    }
	
	private VideoServer mServer;
	private VideoCamera mCamera;
	private CameraBinaryPreview mPreview;
	private final Object mCameraLock;

	private String mSessionId;

	private PlaybackMode mMode;
	private String mServerId;
    private Integer mCameraId;
    private volatile boolean mCameraOnline;
    private volatile boolean mCameraPaid;
    private boolean mPlayArchive;
    private volatile boolean mIsBufferingStarted;
	private boolean mIsStopIgnored;
	private long mBaseTime;
    private long mCurrentTime;
    private boolean mIsFullscreen;

	private Timer mArchiveRecordsUpdateTimer;
	private int mArchSpeed;

	private String mServerName;
	private String mCameraName;
	private long mSuccessCount, mErrorsCount;
	private boolean mViewCounted, mIsLastSuccess, mRenamed;
	private boolean mCameraLocalChecked;

	private boolean doNotStopVideoOnPause;

	private ZentarixTvReferrer mZentarixTvDataFromReferrer;
	private boolean doNotRestartVideoOnResume;
    private boolean videoWasNotStoppedOnPause;
    private boolean canStartVideo;
    private Handler mTariffsHandler;

    private OverlayTutorialHelper mOverlayTutorialHelper;

    private boolean mClosingOnBackPressed;

    private boolean mIsZentarixTv;

    StopPlayerAsync mStopPlayerTask;

	private enum PlaybackMode {
		MODE_LIVE,
		MODE_ARCHIVE;
	}

	private Handler mPlayerHandler;
	private Handler mSensorsHandler;

	private Runnable mTemperatureUpdateRunnable;

	private int mDayIndexToShow;

	private Handler mTimeUpdateHandler;

	private int mSelectedDayIndex;

	private Runnable mTimeTracker;

	private Timeline mTimelineWgt;
	private Handler mTimelineHandler;

	private boolean mDoRosterRequestOnResume;

	private long mArchiveRecordsLastRequest;

	private ArchiveRecordsCache mArchiveRecordsCache;

	protected boolean mIsPaused;
	private boolean mSoundMuted;
	private final BroadcastReceiver mHandleOtherPlayerMessageReceiver;
    private Handler mHandler;
    private String mKillPlayerId;

	private Boolean stateToVideoButtonsVisibilty( int state ) {
		Boolean setBy;

		// Returns false for the listed player states, and true when paused otherwise. It returns
		// null when neither applies.
		if (state == 0 || state == 5 || state == 6 || state == 3 || state == 8 || state == 4) {
			setBy = false;
		} else if( mIsPaused ) {
            setBy = true;
        } else {
            setBy = null;
        }
		return setBy;
	}

	private void restartPlayerOnInfiniteBuffering() {
		// Cleared first so that only buffering reported after this call stops the watchdog.
		mIsBufferingStarted = false;
		// Watchdog thread: polls 150 times at 100 ms, so it waits about 15 s. If buffering is
		// reported in that window it exits quietly; otherwise it asks for the stream again on the
		// UI thread.
		new Thread( new Runnable() {
			@Override
			public void run() {
				// buffering making infinite?
				for(long i = 0; i < 1500L / 10; i++) {
					// check on each 100msec to allow interruption fast
					if (mIsBufferingStarted) return;
					try {
						Thread.sleep(100L);
					} catch (InterruptedException ignored) {
					}
				}
				mLog.debug("seems to buffer infinitely, requesting video again (canStartVideo = )" + canStartVideo);
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						// The stream is re-requested only while the camera is still marked paid;
						// the value is read when the UI runnable runs, not when the wait ends.
						if( mCameraPaid )
							doRequestVideoStream();
					}
				});
			}
		}).start();
	}

	public static Handler getSharedHandler() {
		return sSharedHandler;
	}

	private void updateCurrentTime(long value) {
		mCurrentTime = value;
		// Refresh is throttled: it needs at least 30 000 ms since the last request, archive mode,
		// and no known archive within 30 s of the current time.
		long sinceLastUpdate = System.currentTimeMillis() - mArchiveRecordsLastRequest;
		// refresh archive records when playback gets close to the end of the known archive
		if (mMode == PlaybackMode.MODE_ARCHIVE && sinceLastUpdate > 30000L
				&& !mTimelineWgt.hasArchiveFor(30000L, mCurrentTime)) {
			mLog.debug("archive-update started: near to edge");
			forceArchiveRecordsUpdate();
		}
	}

	private void increaseCameraUsageCounter() {
		// Key is "<serverId>_<cameraId>". A missing key starts at 0, so the first view stores 1.
		String cameraAndServerId = mServerId + "_" + mCameraId;
		SharedPreferences.Editor editor = getSharedPreferences("usageCounters", 0).edit();
		int value = getSharedPreferences("usageCounters", 0).getInt(cameraAndServerId, 0);
		value++;
		editor.putInt(cameraAndServerId, value);
		editor.commit();
	}

	// asks other running player instances to close themselves
	private void tryToCloseOtherPlayer(String thisPlayerId) {
		Intent i = new Intent(CommonUtilities.KILL_DUPLICATE_PLAYER_ACTION);
		i.putExtra("message", thisPlayerId);
		sendBroadcast(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		mLog.debug( null );

		sSharedHandler = mHandler;
		mOverlayTutorialHelper = new OverlayTutorialHelper(this);


        // Random value plus a timestamp, e.g. "0.42@<millis>", gives this instance its own id in
        // the kill broadcast.
        mKillPlayerId = Math.random()+"@"+System.currentTimeMillis();

        // The close request goes out before this instance registers its own receiver for the same
        // action.
        tryToCloseOtherPlayer(mKillPlayerId);

        try {
            registerReceiver(mHandleOtherPlayerMessageReceiver, new IntentFilter(CommonUtilities.KILL_DUPLICATE_PLAYER_ACTION));
        } catch (Exception ignored) {
            mLog.warn( "cannot register receiver for \"other player started\" broadcasts" );
        }

        // Without enough intent data the activity cancels and finishes, and any archive cache is
        // saved and dropped.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            setResult(RESULT_CANCELED);
			saveAndClearCache();
            finish();
        } else {
            if( mIsZentarixTv ) {
                mLog.debug( "datadump: " + mZentarixTvDataFromReferrer.serverId + " " + mZentarixTvDataFromReferrer.cameraId + " " + mZentarixTvDataFromReferrer.cameraName + " " + mZentarixTvDataFromReferrer.width + " " + mZentarixTvDataFromReferrer.height + " " );

                mServerId = mZentarixTvDataFromReferrer.serverId;
                mCameraId = mZentarixTvDataFromReferrer.cameraId;
                mCameraName = mZentarixTvDataFromReferrer.cameraName;
                mVideoWidth = mZentarixTvDataFromReferrer.width;
                mVideoHeight = mZentarixTvDataFromReferrer.height;
            }
            else {
                // Saved playback position is restored only for normal playback; the TV path takes
                // its ids and size from the referrer.
                if (!mIsZentarixTv && savedInstanceState != null) {
                    mCurrentTime =savedInstanceState.getLong("CURRENT_TIME");
                    mPlayArchive = savedInstanceState.getBoolean("PLAY_ARCHIVE");
                    mDayIndexToShow = savedInstanceState.getInt("DAY_INDEX");
                }
            }

            if (!mIsZentarixTv)
                increaseCameraUsageCounter();

            setContentView(R.layout.playback);
            uiConfigure();
            if( ! Utils.isGoogleTV( this ) )
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );

            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
            mSurfaceHolder.addCallback(this);

            mPlayer = new MediaPlayer( this );
            playerSetupCallbacks();

            loadCounters();

            // The first sensor update runs 500 ms after creation.
            if( !mIsZentarixTv && mServer.hasSensorsPlugin() )
                mSensorsHandler.postDelayed( mTemperatureUpdateRunnable, 500 ); //scheduling sensor updates

            // The buffering watchdog is armed only when a stream will be requested.
            if( mIsZentarixTv || ( mCameraOnline && mCameraPaid ) )
                restartPlayerOnInfiniteBuffering();
        }
	}

	/**
	 * Only the first outcome of a view is counted; mViewCounted latches after it.
	 */
	protected void updateCounters(boolean increaseSuccess) {
		if (!mViewCounted) {
			if (increaseSuccess)
				mSuccessCount++;
			else
				mErrorsCount ++;
			mViewCounted = true;
			mIsLastSuccess = increaseSuccess;
		}
	}

	private void loadCounters() {
		SharedPreferences appRatingPreferences = getSharedPreferences("appRater", 0);
		if (!appRatingPreferences.getBoolean("dontShowAgain", false)) {
			mSuccessCount = appRatingPreferences.getLong("nSuccess", 0L);
			mErrorsCount = appRatingPreferences.getLong("nErrors", 0L);
			mLog.debug(String.format("nSuccess = %d, nErrors = %d, isLastSuccess = %d", mSuccessCount, mErrorsCount,
					(mIsLastSuccess ? 1 : 0)));
		}
	}

	private void saveCounters() {
		SharedPreferences appRatingPreferences = getSharedPreferences("appRater", 0);
		if (!appRatingPreferences.getBoolean("dontShowAgain", false)) {
			// Counters only grow, so a greater value means a change. Prefs are written only on a
			// change in a counter or in the last-result flag.
			if ( mSuccessCount > appRatingPreferences.getLong("nSuccess", 0)
					|| mErrorsCount > appRatingPreferences.getLong("nErrors", 0)
					|| appRatingPreferences.getBoolean("isLastSuccess", false) != mIsLastSuccess ) { // only write if something changed
				// New errors, or no outcome counted for this view, store the last result as a
				// failure.
				if( mErrorsCount > appRatingPreferences.getLong("nErrors", 0) ) {
					mIsLastSuccess = false;
				}
				if( ! mViewCounted ) {
					mIsLastSuccess = false;
				}
				SharedPreferences.Editor editor = appRatingPreferences.edit();
				editor.putLong("nSuccess", mSuccessCount);
				editor.putLong("nErrors", mErrorsCount);
				editor.putBoolean("isLastSuccess", mIsLastSuccess);
				editor.commit();
				mLog.debug(String.format("nSuccess = %d, nErrors = %d, isLastSuccess = %d", mSuccessCount, mErrorsCount,
						(mIsLastSuccess ? 1 : 0)));
			}
		}
	}

	@SuppressLint("NewApi")
    private void trySetPreviewAsBackground( boolean requestForUpdateIfNotExists ) {
		Bitmap bitmap = null;
		if (mPreview != null && mPreview.bitmap() != null) {
			bitmap = mPreview.bitmap();
		} else {
			if (requestForUpdateIfNotExists)
				requestPreview();
		}

		int rotation, width, height;
		// Camera fields are read under the lock because onNewIntent changes the camera under the
		// same lock.
		synchronized(mCameraLock) {
			rotation = mCamera.rotation();
			width = mCamera.width();
			height = mCamera.height();
		}

		// Below quality level 2 the surface gets half the camera size, e.g. 1280x720 becomes
		// 640x360.
		if( maxVideoQualityForDevice() < 2 ) {
			width = width/2;
			height = height/2;
		}

        // A zero or unknown camera size leaves the surface size unchanged.
        if( width > 0 && height > 0 ) {
            setSurfaceSizeDelayed( width, height, width, height, 1, 1 );
        }

		if (bitmap != null) {
			// Only a 180 degree rotation is applied to the preview; other values leave the bitmap
			// as it is.
			if (rotation == 180) {
				bitmap = Utils.rotateBitmap(bitmap, rotation);
			}

			// setBackground exists from API 16 (JELLY_BEAN); older devices need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mLoutVideoProgress.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            } else
                mLoutVideoProgress.setBackground( new BitmapDrawable(getResources(), bitmap ) );

        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug( null );

		mLoutVideoProgress.setBackgroundResource(R.color.video_background);
		if( !mIsZentarixTv )
			trySetPreviewAsBackground(true);

		canStartVideo = true;

		if( !mIsZentarixTv ) {
            long date;
            // Integer.MAX_VALUE means no day was kept from onPause. The date then comes from the
            // saved time, else from the archive position (base 1 000 000 + 5 000 ms × speed 2 = 1
            // 010 000), else from now.
            if (mSelectedDayIndex == Integer.MAX_VALUE) {
                if (mCurrentTime != 0)
                    date = mCurrentTime;
                else if (mBaseTime != 0 && mPlayer != null && PlaybackMode.MODE_ARCHIVE == mMode) {
                    date = mBaseTime + mPlayer.getCurrentPosition() * mArchSpeed;
                } else
                    date = System.currentTimeMillis();
            } else {
                mTimelineWgt.setDayIndex(mSelectedDayIndex);
                date = mTimelineWgt.date();
                // Reset so the kept day index is applied only once.
                mSelectedDayIndex = Integer.MAX_VALUE;
            }

            startTimelineUpdate(date);
        }

        // If video kept running through onPause, it is not requested again here.
        if( !videoWasNotStoppedOnPause ) {
            if( mIsZentarixTv || ( mCameraOnline && mCameraPaid ) ) {
                mCameraLocalChecked = false;
                mLog.debug( "doRequestVideoStream 1" );
                doRequestVideoStream();
				// Stops the onResume that follows this onStart from requesting the stream a second
				// time.
				doNotRestartVideoOnResume = true;
            } else
                mPlayerHandler.sendEmptyMessage(6);
        }

    }

	private void startTimelineUpdate(long date) {
		mLog.debug(null);
		// The timeline shows the whole day, but records are requested for the exact date.
		long dayStart = DateTimeHelper.getDayStartMark(date);
		mTimelineWgt.setDate(dayStart);
		doRequestArchiveRecords(mSessionId, mServerId, mCameraId, date);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mLog.debug(null);

		synchronized (mCameraLock) {
			if (intent != null) {
				String serverName = intent.getStringExtra("serverName");
				String cameraName = intent.getStringExtra("cameraName");
				if (serverName != null && cameraName != null) {
					mServerName = serverName;
					mCameraName = cameraName;
					mServer.setName(mServerName);
					mCamera.setName(mCameraName);
					setDisplayedCameraName(mCamera.fullName(mServer));
					mRenamed = true;
				}

				VideoCamera tmp = intent.getParcelableExtra("camera");
				if (tmp != null) {
					mCamera.setOnlineMode(tmp.onlineMode());
					// In AUTO mode the online state is unknown, so the camera counts as offline
					// until the roster is requested on resume.
					if (tmp.onlineMode() == VideoCamera.OffOnAuto.AUTO) {
						mCameraOnline = false;
						mDoRosterRequestOnResume = true;
					} else {
						boolean onlineStatus = (tmp.onlineMode() == VideoCamera.OffOnAuto.ON);
						mCamera.setOnlineStatus(onlineStatus);
						mCameraOnline = onlineStatus;
					}
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mIsFullscreen) {
			mLog.debug("hideStatusBar");
			hideStatusBar( this );
		}
		super.onWindowFocusChanged(hasFocus);
	}

	ArchiveRecordsCache getOrCreateArchiveRecordsCache() {
		if (mArchiveRecordsCache == null) {
			// Created lazily with key "<serverId>-<cameraId>". saveAndClearCache nulls it, so the
			// next call makes a new one.
			mArchiveRecordsCache = new ArchiveRecordsCache(this, mServerId+"-"+mCameraId);
		}
		return mArchiveRecordsCache;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLog.debug(null);
		if( !mIsZentarixTv )
			updateTemperatureLabelFromCache();
		if( !mIsZentarixTv )
			mOverlayTutorialHelper.lock(false);

		showBackgroundNotification(false);

		if (mIsFullscreen) {
			mLog.debug("hideStatusBar");
			hideStatusBar(this);
		}
        videoWasNotStoppedOnPause = false;
        if (mSoundMuted) soundMute( false );
		// The flag is consumed: it suppresses exactly one restart.
		if( doNotRestartVideoOnResume )
			doNotRestartVideoOnResume = false;
		else
			startAfterResume();
		if( !mIsZentarixTv && mDoRosterRequestOnResume ) {
            resetRosterUpdScheduler();
            doStartRosterUpdates(0);
        }

        if( !mIsZentarixTv ) {
            enableRosterUpdates();
            startArchiveRecordsUpdateWithDelay();
            checkFWUpdates();
        }
	}

	private void startAfterResume() {
		if( !mPlayArchive ) {
			if( mIsZentarixTv || ( mCameraOnline && mCameraPaid ) ) {
				mCameraLocalChecked = false;
				mLog.debug( "doRequestVideoStream 2" );
				doRequestVideoStream();
			} else
				mPlayerHandler.sendEmptyMessage(6);
		} else
			mPlayerHandler.sendEmptyMessage( 0 );
	}

	private boolean ignoreStop() {
		boolean ignore;
		// Stop is ignored only with background sound enabled for the camera, when not leaving via
		// Back, and outside archive mode.
		ignore = mCamera.isStreamSoundInBg(this) && !mClosingOnBackPressed && mMode != PlaybackMode.MODE_ARCHIVE;
		if (ignore) { showBackgroundNotification( true ); }
		return ignore;
	}

	private void saveAndClearCache() {
		if (mArchiveRecordsCache != null) {
			mArchiveRecordsCache.saveAndClear();
			mArchiveRecordsCache = null;
		}
	}

    @Override
	protected void onPause() {
		mLog.debug( null );
        mOverlayTutorialHelper.lock(true);

        if( !mIsZentarixTv ) {
            disableRosterUpdates();
            stopArchiveRecordsUpdates();

            mIsStopIgnored = ignoreStop();

            if (mIsStopIgnored)
                doNotStopVideoOnPause = true;
        }

		// The skip is one-shot. The flag is cleared, and onStart and onResume are told not to
		// restart video that was never stopped.
		if( doNotStopVideoOnPause ) {
			doNotStopVideoOnPause = false;
			doNotRestartVideoOnResume = true;
            videoWasNotStoppedOnPause = true;
        } else {
            try {
                mTimeUpdateHandler.removeCallbacks(mTimeTracker);
                stopPlayer(0);
            } catch (IllegalStateException ignored) {
            } catch (Exception ignored) {
            }
        }

        if( !mIsZentarixTv )
            mSelectedDayIndex = mTimelineWgt != null ? mTimelineWgt.dayIndex() : 0;

        super.onPause();
	}

	private void stopArchiveRecordsUpdates() {
		if (mArchiveRecordsUpdateTimer != null) {
			mArchiveRecordsUpdateTimer.cancel();
			mArchiveRecordsUpdateTimer.purge();
			// A cancelled Timer cannot be scheduled again, so the reference is dropped.
			mArchiveRecordsUpdateTimer = null;
			mLog.debug("mArchiveRecordsUpdateTimer cancelled.");
		}
	}

	@Override
	protected void onStop() {
		mLog.debug( null );
		saveAndClearCache();
		mLog.debug("mOverlayTutorialHelper.finishAll()");
		mOverlayTutorialHelper.finishAll();

		// Video kept alive through onPause is stopped here, unless background playback still
		// applies.
		if( videoWasNotStoppedOnPause && !ignoreStop() ) {
			try {
				stopPlayer( 0 );
			} catch ( IllegalStateException ise ) { }
			catch ( Exception e ) { }
		}
		// When the stop was ignored, canStartVideo stays true so background playback can go on.
		if( !mIsStopIgnored ) canStartVideo = false;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mLog.debug( null );

		saveAndClearCache();

        // stop receiving other player start
        try {
            unregisterReceiver(mHandleOtherPlayerMessageReceiver);
        } catch (Exception ignored) {
            mLog.warn( "cannot register receiver for \"other player started\" broadcasts" );
        }

		showBackgroundNotification( false );

		saveCounters();

		try {
		    mStopPlayerTask.cancel(true);
        } catch (Exception ignored) { }

		if( mPlayer != null ) {
            // Stop and release run off the main thread so onDestroy does not wait on the player.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    mPlayer.stop();
                    mPlayer.release();
                }
            }).start();
        }

        // Pending messages and runnables on every handler are dropped so none run after destroy.
        mTimeUpdateHandler.removeCallbacksAndMessages(null);
        mSensorsHandler.removeCallbacksAndMessages(null);
        mTariffsHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mTimelineHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
	}
	
}
