package com.zentarix.client.ui;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.zentarix.client.ivideontv.ZentarixTvReferrer;
import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.SyncCache.ArchiveRecordsCache;
import com.zentarix.client.utility.SyncCache.SyncCache;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.Timeline;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/** Live/archive video player screen. */
public class PlayerController extends TrackingActionBarActivity 
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnLogListener, 
    AdapterView.OnItemSelectedListener, SurfaceHolder.Callback, OnSliderDrawListener, IVideoPlayer, ISnapshotMaker, MediaPlayer.IFragmentPositionListener {

  final Logger mLog = Logger.getLogger(PlayerController.class);
  
  private int mArchAttemptsCounter;
  private Timeline mTimelineWgt;
  private ArchiveRecordsCache mArchiveRecordsCache;
  private ImageButton mBtnPlay;
  private ImageButton mBtnPause;
  private ImageButton mBtnZoomIn;
  private ImageButton mBtnZoomOut;
  private TextView mTxtArchive;
  private TextView mTxtTime;
  private LinearLayout mLoutSensors;
  private ImageButton mBtnTopPushToTalk;
  private ImageButton mBtnTopLullaby;
  private LinearLayout mBtnPushToTalk;
  private LinearLayout mBtnLullaby;
  private Spinner mSpArchSpeed;
  private MediaPlayer mPlayer;
  private RelativeLayout mLoutBarLive;
  private String mSessionId;
  private String mServerId;
  private Integer mCameraId;
  private String mServerName;
  private String mCameraName;
  private PlaybackMode mMode;
  private boolean mServerUpdateAvailable;
  private boolean mServerOnline;
  private volatile boolean mCameraOnline;
  private boolean mInitialCameraOnline;
  private volatile boolean mCameraPaid;
  private boolean mArchSpeedSupported;
  private boolean mZoom;
  private boolean mIsDemo;
  private boolean mIsCamera;
  private boolean mPlayArchive;
  private boolean mPlayerIsPaused;
  private volatile boolean mIsBufferingStarted;
  private long mCurrentTime;
  private boolean mIsFullscreen;
  private boolean mVideoRequestRepeatRequired;
  private boolean canStartVideo;
  protected boolean mHasArchive;
  private Timer mArchiveRecordsUpdateTimer;
  private boolean mTopButtonsExpanded;
  /**
   * True when the player was started from Zentarix TV
   */
  private boolean mIsZentarixTv;
  /**
   * if we start app from Zentarix TV - this field is used for storing data from referrer
   */
  private ZentarixTvReferrer mZentarixTvDataFromReferrer;

  private Handler mTimelineHandler;
  private Handler mPlayerHandler;
  private long mNetworkMeterTime;
  private long mNetworkMeterPlayedTime;
  private Handler mTimeUpdateHandler;
  private Runnable mTimeTracker;
  private long mArchiveRecordsLastRequest;
  private Handler mHandler;
  private boolean mIsTxtStatusWidthAdjustedToTxtTime;
  private boolean mIsAdjustingTxtStatusWidthAllowed;
  
  private VideoServer mServer;
  private VideoCamera mCamera;
  private CameraBinaryPreview mPreview;
  private final Object mCameraLock;
  
  private boolean mSoundMuted;
  private boolean mIsBuffering;

  /**
   * Returns the time left until a full 60000 ms has passed since the last archive request. It is 0
   * if there has never been a request or the time has already passed. Example: last request 45000
   * ms ago gives 15000 ms.
   */
  private long archiveUpdateDelay() {
    if (mArchiveRecordsLastRequest == 0) {
      return 0;
    }
    final long delay = 60000 - (System.currentTimeMillis() - mArchiveRecordsLastRequest);
    if (delay<0) {
      return 0;
    }
    return delay;
  }
  
  private void startArchiveRecordsUpdateWithDelay() {
    startArchiveRecordsUpdate(archiveUpdateDelay());
  }
  
  private void forceArchiveRecordsUpdate() {
    startArchiveRecordsUpdate(0);
  }

  private void startArchiveRecordsUpdate(final long delay) {
    // Any running timer is cancelled first, so only one updater exists at a time.
    stopArchiveRecordsUpdates();
    if (0 != mTimelineWgt.dayIndex()) { 
      // not today - request only once
      startTimelineUpdate(mTimelineWgt.date());
      return;
    }
    mArchiveRecordsUpdateTimer = new Timer("ArchiveRecordsUpdater");
    // TimerTask runs on the timer's own thread, so each run hops to the UI thread before touching
    // the timeline. It first fires after `delay`, then every 60000 ms.
    mArchiveRecordsUpdateTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        mLog.debug("archive-update: auto started");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            startTimelineUpdate(mTimelineWgt.date());
          }
        });
      }
    }, delay, 60000);
  }
  
  private void setLoutSensorsVisibility(final int visibility) {
    if (mIsZentarixTv || !mServer.hasSensorsPlugin()) {
      mLoutSensors.setVisibility(View.GONE);
    } else {
      mLoutSensors.setVisibility(visibility);
    }
  }
  
  private boolean isLullabySupported() {
    return !mIsZentarixTv && mServer.isOwner() && mServer.hasLullabyPlugin();
  }

  private boolean isPushToTalkSupported() {
    return !mIsZentarixTv && mServer.isOwner() && mServer.hasPushToTalkPlugin();
  }
  
  private void setTopPushToTalkButtonVisibility(final int visibility) {
    // Archive mode or a missing plugin forces GONE whatever visibility is passed.
    mBtnTopPushToTalk.setVisibility( !isPushToTalkSupported() || mMode==PlaybackMode.MODE_ARCHIVE ? View.GONE : visibility );
  }
  
  private void setTopLullabyButtonVisibility(final int visibility) {
    // The top lullaby button also stays hidden until the top buttons are expanded.
    mBtnTopLullaby.setVisibility( !isLullabySupported() || mMode==PlaybackMode.MODE_ARCHIVE || !mTopButtonsExpanded ? View.GONE : visibility );
  }
    
  private void setPushToTalkButtonVisibility(final int visibility) {
    mBtnPushToTalk.setVisibility( !isPushToTalkSupported() || mMode==PlaybackMode.MODE_ARCHIVE ? View.GONE : visibility );
  }

  private void setLullabyButtonVisibility(final int visibility) {
    mBtnLullaby.setVisibility( !isLullabySupported() || mMode==PlaybackMode.MODE_ARCHIVE ? View.GONE : visibility );
  }
  
  private void playerSetupCallbacks() {
    if (mPlayer==null) {
      // do nothing
      return;
    }
    mPlayer.setOnCompletionListener(this);
    mPlayer.setFragmentPositionListener(this);
    mPlayer.setOnErrorListener(this);
    mPlayer.setOnPreparedListener(this);
    mPlayer.setOnBufferingUpdateListener(this);
    mPlayer.setLogListener(this);
  }
  
  private void updateClockState() {
    // The tag keeps the last clock text without the trailing space, so the text can be redrawn
    // without passing it again.
    String s = (String)mTxtTime.getTag();
    if (s==null) {
      // assign placeholder
      s = getString(R.string.vPLayer_txtTimePlaceholder); 
    }
    // append trailing space
    mTxtTime.setText(s + " "); 
    // The status width is fitted to the clock only once. The 20 ms delay lets the new text be laid
    // out first.
    if ( !mIsTxtStatusWidthAdjustedToTxtTime && mIsAdjustingTxtStatusWidthAllowed ) {
      // request re-layout after a short delay
      mHandler.postDelayed(new Runnable() {
        public void run() { adjustTxtLiveStatusSize(mIsFullscreen); }
      },20);
      mIsTxtStatusWidthAdjustedToTxtTime = true;
    }
  }
  
  private void setClockText(final String s) {
    mTxtTime.setTag(s);
    updateClockState();
  }
  
  private void playerSetManagePlaybackEnabled(final boolean flg, final boolean reset) {
    mBtnPlay.setEnabled(flg);
    mBtnPause.setEnabled(flg);
    // `reset` only matters when disabling: it puts the play button back in place of pause.
    if (!flg && reset) {
      mBtnPause.setVisibility(View.GONE);
      mBtnPlay.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Button visibility switches before any player call, so the buttons change even if the player
   * throws IllegalStateException, which is swallowed here.
   */
  private void playerResume() {
    try {
      mBtnPause.setVisibility(View.VISIBLE);
      mBtnPlay.setVisibility(View.GONE);
      if (mPlayer!=null) {
        mNetworkMeterTime = System.currentTimeMillis();
        mNetworkMeterPlayedTime = 0;
        // After a pause in live mode the old stream is not restarted; a new one is requested, and
        // only for a paid camera.
        if (!mVideoRequestRepeatRequired) {
          if (canStartVideo) { 
            mLog.debug("calling player start");
            mPlayer.start();
            if(mSoundMuted){
              soundMute(true);
            }
          }
          // The time tracker is posted even when `canStartVideo` is false.
          mTimeUpdateHandler.post(mTimeTracker);
        } else {
          if (mCameraPaid) {
            mLog.debug("doRequestVideoStream 9");
            doRequestVideoStream();
          }
        }
      }
    } catch (IllegalStateException e) {
      // do nothing
    }
  }

  private void playerPause() {
    try {
      mBtnPause.setVisibility(View.GONE);
      mBtnPlay.setVisibility(View.VISIBLE);
      if (mPlayer!=null) {
        mPlayer.pause();
        mPlayerIsPaused = true;
        mTimeUpdateHandler.removeCallbacks(mTimeTracker);
        if (mMode == PlaybackMode.MODE_LIVE) {
          // Live video cannot resume where it stopped, so the next resume must request a fresh
          // stream.
          mVideoRequestRepeatRequired = true;
        }
      }
    } catch (IllegalStateException e) {
      // do nothing
    }
  }
  
  private void playNextRecord() {
    
    if (mMode != PlaybackMode.MODE_ARCHIVE) {
      return;
    }
    
    // find the record playing 3 seconds ahead
    int idx = mTimelineWgt.findPlayingDayRecord(mCurrentTime + 3000);
    if (idx!= - 1) {
      mHasArchive = true;
      ArchiveRecord rec = mTimelineWgt.getPlayingRecord(idx);
      // restart from the beginning of the found record
      resetTimeCounters(rec.startsAt());
      mLog.debug("doRequestVideoStream 10");
      doRequestVideoStream();
    } else {
      mHasArchive = false;
      // With no later record, the archive flag is cleared and the counters go to 0.
      resetTimeCounters(0);
    }
  }

  /**
   * verifies that intent is sent from ZentarixTV app
   * this may be either a referrer in ssp, or just a plain referrer string in intent
   */
  private ZentarixTvReferrer checkIfZentarixTv(final Intent in) {
    ZentarixTvReferrer zentarixTvDataFromReferrer = null;
    boolean isZentarixTv = false;

    // 1. try to read data from ssp
    try {
      // A missing data Uri throws here and is logged, and the extra is tried next. Example:
      // "//open?referrer=abc" yields "abc". With no "=", indexOf gives -1, so the text from
      // "referrer" on is kept whole.
      String ssp = in.getData().getSchemeSpecificPart();
      if (ssp.contains("referrer")) {
        int index = ssp.indexOf("referrer");
        String referrerString = ssp.substring(index);
        referrerString = referrerString.substring(referrerString.indexOf("=") + 1);
        zentarixTvDataFromReferrer = new ZentarixTvReferrer(referrerString, true);
        isZentarixTv = true;
      }
    } catch (Exception e) {
      mLog.warn("exception parsing ssp: " + e);
    }

    // 2. process referrer that passed in intent extra
    if (!isZentarixTv) {
      // try to get referrer from intent extras
      final String referrer = in.getStringExtra("referrer");
      if (referrer != null) {
        try {
          // A referrer that fails to parse leaves the result null, so the intent is then treated
          // as a normal one.
          zentarixTvDataFromReferrer = new ZentarixTvReferrer(referrer, true);
        } catch (Exception e) {
          mLog.warn("exception parsing referrer from intent: " + e);
        }
      }
    }
    return zentarixTvDataFromReferrer;
  }

  /** sessionId, server and camera are required.*/
  private boolean parseIntent(final Intent in)  {
    boolean isComplete = true;

    mZentarixTvDataFromReferrer = checkIfZentarixTv(in);
    // On the Zentarix TV path, session, server and camera are not read, and the intent always
    // counts as complete.
    if (mZentarixTvDataFromReferrer != null) {
      mIsZentarixTv = true;
    } else {
      mIsZentarixTv = false;
      mSessionId = in.getStringExtra("sessionId");
      if (mSessionId==null) {
        isComplete = false;
      }
      mIsDemo = in.getBooleanExtra("isDemo", false);
      final long playTime = in.getLongExtra("time", 0);
      // A non-zero "time" extra starts playback in the archive at that moment.
      if (playTime!=0) {
        mCurrentTime = playTime;
        mPlayArchive = true;
      }
      // mServer and mCamera are assigned under mCameraLock, the lock doRequestArchiveRecords holds
      // when it reads them.
      synchronized(mCameraLock) {
        mServer = in.getParcelableExtra("server");
        mCamera = in.getParcelableExtra("camera");
        try{
          mPreview = in.getParcelableExtra("preview");
        }catch(Exception e){
          mLog.error("cannot load camera preview");
        }
        // The cached fields are filled only when both server and camera are present; otherwise
        // they keep earlier values.
        if (mServer!=null && mCamera!=null ) {
          mServerId = mServer.id();
          mCameraId = mCamera.id();
          mServerName = mServer.name();
          mCameraName = mCamera.name();
          mCameraOnline = mCamera.isOnline();
          mServerOnline = mServer.isOnline();
          mInitialCameraOnline = mServerOnline;
          mServerUpdateAvailable = mServer.updateAvailable();
          mCameraPaid = mCamera.isPaid();
          mArchSpeedSupported = mServer.archSpeed();
          mZoom = mServer.zoom();
          mIsCamera = mServer.isCamera();
        } else {
          isComplete = false;
        }
      }
    }
    return isComplete;
  }
  
  private void switchMode(final PlaybackMode mode) {
    mLog.debug("switchMode: " + mode);
    
    if (mode == PlaybackMode.MODE_ARCHIVE) {
      
      mMode = PlaybackMode.MODE_ARCHIVE;
      mLoutBarLive.setVisibility(View.VISIBLE);
      
      mSpArchSpeed.setVisibility(View.VISIBLE);
      mTxtTime.setVisibility(View.VISIBLE);          
      mTxtArchive.setVisibility(View.VISIBLE);
      setPushToTalkButtonVisibility(View.GONE);
      setLullabyButtonVisibility(View.GONE);
      setTopPushToTalkButtonVisibility(View.GONE);
      setTopLullabyButtonVisibility(View.GONE);
      setLoutSensorsVisibility(View.GONE);
      
    } else if (mode == PlaybackMode.MODE_LIVE) {
      
      mMode = PlaybackMode.MODE_LIVE;
      mLoutBarLive.setVisibility(View.GONE);
      mSpArchSpeed.setVisibility(View.GONE);
      mTxtTime.setVisibility(View.VISIBLE);          
      mTxtArchive.setVisibility(View.GONE);
      setPushToTalkButtonVisibility(View.VISIBLE);
      setLullabyButtonVisibility(View.VISIBLE);
      setTopPushToTalkButtonVisibility(View.VISIBLE);
      setTopLullabyButtonVisibility(View.VISIBLE);
      setLoutSensorsVisibility(View.VISIBLE);
      
      mHasArchive = false;
    }
    
    // The 20 ms delay lets the visibility changes above be laid out before the text sizes are
    // measured.
    mHandler.postDelayed(new Runnable() {
      public void run() {
        adjustTimeText();
        adjustTxtLiveStatusSize(mIsFullscreen); // run after the pending layout changes are done
      } 
    },20);
    playerSetManagePlaybackEnabled(true, false);
  }

  private void setTimelineEnabled(boolean enabled) {
    mTimelineWgt.setEnabled(enabled);
    mBtnZoomIn.setEnabled(enabled);
    mBtnZoomOut.setEnabled(enabled);
  }
  
  private void updateDisplayedTime() {
    mIsAdjustingTxtStatusWidthAllowed = true;
    setArchiveButtonDisplayedDate(mCurrentTime);
    setClockText(Utils.smartTimeString(this, new Date(mCurrentTime)));
    mTimelineWgt.updSliderTimestamp(mCurrentTime);
  }
  
  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    if (mPlayer==null) {
      // do nothing
      return;
    }
    mPlayer.setDisplay(holder, this);
    mLog.debug( "surfaceChanged: w = " + width + " h = " + height );
    // The display is attached at once, and message 7 follows 200 ms later.
    mPlayerHandler.sendEmptyMessageDelayed(7,200);
  }

  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    mLog.debug(null);
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
    mLog.debug(null);
    if (mPlayer!=null) {
      mPlayer.releaseDisplay();
    }
  }
  
  @Override
  public void onBufferingUpdate(final MediaPlayer player, final int percent) {
    // Any positive percent marks buffering as started. Message 3 is sent once per buffering run,
    // and message 1 when it reaches 100.
    if (percent>0) {
      mIsBufferingStarted = true;
    }
    mLog.debug(String.format("Buffering %d %%...",percent) + "; mIsBuffering=" + mIsBuffering);
    
    if( !mIsBuffering ) {
      mIsBuffering = true;      
      mPlayerHandler.sendEmptyMessage(3);
    }
    if (percent == 100) {
      mIsBuffering = false;
      mPlayerHandler.sendEmptyMessage(1);
    }
  }
  
  @Override
  public void onPrepared(final MediaPlayer mp) {
    mLog.debug(null);
    // Reaching the prepared state shows the stream is live, so the camera is marked online.
    if (!mCameraOnline) {
      mCameraOnline = true;
    }
  }

  // don't drop mPlayer here
  @Override
  public boolean onError(final MediaPlayer mp, final int what, final int extra) {
    mLog.debug(null);
    // Returning false reports the error as unhandled.
    return false;
  }
  
  @Override
  public void onCompletion(final MediaPlayer mp) {
    mLog.debug(null);
    mPlayerHandler.sendEmptyMessage(4);
  }

  private void doRequestArchiveRecords(final String sessionId,
      final String sid, final int cid, final long day) {

    mLog.debug(null);
    final long tick = System.currentTimeMillis();

    // Within 60000 ms of the last request, a timeline that already holds valid data is not asked
    // again. A timeline without valid data is never throttled, which is what lets the retry below
    // call this method at once.
    if (mTimelineWgt.hasValidData()
        && tick - mArchiveRecordsLastRequest <= 60_000) {
      // data was requested recently - skip
      mLog.debug("archive-update ignored for day #" + mTimelineWgt.dayIndex());
      return;
    }
    // The timestamp is stored before the archive check, so a camera with no archive still restarts
    // the 60 s window.
    mArchiveRecordsLastRequest = tick;
    synchronized (mCameraLock) {
      if (!mCamera.hasRemoteArchive() && !mServer.hasLocalArchive()) {
        final LinearLayout loader = (LinearLayout) findViewById(R.id.loutArchLoader);
        loader.setVisibility(View.GONE);
        mLog.debug("archive-update invalid #" + mTimelineWgt.dayIndex());
        return;
      }
    }
    //check archive cache
    final SyncCache.SyncCacheResult<ArchiveRecord> result =
        getOrCreateArchiveRecordsCache().getEntities(mTimelineWgt.date());
    // Cached records are drawn at once with request id 0. The network request below still runs
    // when the cache is stale, so the loader state can finish on completion.
    if (result.isAvailable()) {
      // got some records, refresh UI - to give UI the ability to update UI updating indicator we 
      // still need to wait for request completion
      onArchiveRecordsUpdate(result.isEmpty ? new ObjectsRoster<>() : new ObjectsRoster<>(result.objects()), 0L);
      mLog.debug("ArchiveRecordsCache - records gained from cache");
    }
    if (!result.isAvailable() || !result.isActual()) {
      // either no cached values, either data is outdated - let's update
      final boolean refreshUiWhenCompleted = result.isAvailable() || mTimelineWgt.hasValidData();
      mLog.debug("ArchiveRecordsCache - update records");
      
    final LinearLayout loader = (LinearLayout) findViewById(R.id.loutArchLoader);
    loader.setVisibility(View.VISIBLE);

    // The service takes seconds, so the day bounds in milliseconds are divided by 1000.
    final long from = DateTimeHelper.getDayStartMark(day) / 1000;
    final long to = DateTimeHelper.getDayEndMark(day) / 1000;
    final Bundle requestParams = new Bundle();
    requestParams.putString("sessionId", sessionId);
    requestParams.putString("sid", sid);
    requestParams.putInt("cid", cid);
    requestParams.putLong("from", from);
    requestParams.putLong("to", to);
    // The result is cached under this date and not under `day`, so a late reply lands in the slot
    // of the day it was asked for.
    requestParams.putLong("timestamp", mTimelineWgt.date()); // used to store the result in cache

    // set/update loader state
    Message progressMessage = mTimelineHandler.obtainMessage(0, refreshUiWhenCompleted ? 1 : 0, 0);
    mTimelineHandler.sendMessage(progressMessage);

    final Long req = ServiceManager.getInstance().getNextId();
    // No request id means no request is made; message 1 ends the loader state that message 0
    // started.
    if (req == RequestService.TOKEN_INVALID) {
      mTimelineHandler.sendEmptyMessage(1);
      return;
    }
    
      storeRequestContext(req, requestParams, new IRequestsTracker.InternalRequestFinishListener() {
        
      @Override
        public void finishRequestHandling(Long who, boolean done,
          Bundle result) {
        if (done) {
          
          // reset retry counter
          mArchAttemptsCounter = 0;
          final long tTarget = removeContextInfo(who).getLong("timestamp");
          final long tActual = mTimelineWgt.date();
            final ObjectsRoster<ArchiveRecord> or = result.getParcelable("reqResult");
          if (mArchiveRecordsCache!=null) {
            // preserve result in cache
            mArchiveRecordsCache.updateCache(or.objects(), tTarget);
          }

          // The user may have switched days while the request ran; the cache is still updated, but
          // the drawing is left alone.
          if (DateTimeHelper.belongToSameDay(tTarget, tActual)) {
            // same day - update draw
            onArchiveRecordsUpdate(or, who);
          } else {
            mLog.debug("archive-update success: #" + who + ", ignored");
          }
        } else {
          final ErrorDescription err = result.getParcelable("reqError");
            String errorType;
          // Failures are retried only while the timeline has no valid data. An error is shown on
          // the third failed attempt, or at once for protocol errors 403 and 409. The counter is
          // then cleared so a later failure starts again from one.
          if (!mTimelineWgt.hasValidData()) {
              mArchAttemptsCounter++;
              mLog.debug(String.format("Getting arch, attempt:%d failed", mArchAttemptsCounter));
            if (mArchAttemptsCounter == 3
                || (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL
                && (err.code() == 403 || err.code() == 409))) {
              ErrorDescription.adjustErrorPresentation(err, PlayerController.class, PlayerController.this);
              final Message tmsg = Message.obtain(
                  mTimelineHandler, 1,
                  (mTimelineWgt.isToday() || refreshUiWhenCompleted) 
                    ? getString(R.string.vPlayer_txtArchiveUpdating)
                    : err.displayMessage());                  
                  mTimelineHandler.sendMessage(tmsg);
              // clear counter
                mArchAttemptsCounter = 0;
                errorType = "show";
            } else {
                doRequestArchiveRecords(sessionId, sid, cid, day);
                errorType = "retry";
            }
          } else {
              errorType = "ignored";
          }
          mLog.debug("archive-update failed: #" + who + ", " + errorType + " error[" + err.code() + "]");
        }
      }
    });

    ServiceManager.getInstance().runService(
        req,
        ServiceManager.ServiceRequestType.SERVICE_ARCHIVE_RECORDS,
        requestParams, this);

    mLog.debug("archive-update started: #" + req + "; day: "
          + mTimelineWgt.dayIndex());
    }
  }

  private static enum PlaybackMode {
    MODE_LIVE,
    MODE_ARCHIVE
  }
  
}
