package com.zentarix.client.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.model.LullabyState;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.Tariff;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.networking.NetworkAccessManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.SnapshotIndicator;
import com.zentarix.client.widget.Timeline;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

public class PlayerController extends TrackingActionBarActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener, SurfaceHolder.Callback, OnSliderDrawListener,
		IVideoPlayer, ISnapshotMaker, MediaPlayer.IFragmentPositionListener {

	/**
	 * Logger
	 */
	final Logger mLog = Logger.getLogger(PlayerController.class);

	/**
	 * Own message ids
	 */
	private final int TRACK_PICK_DATE = 0;
	private final int TRACK_GET_IR_LED_SETTINGS_FOR_POPUP_CAMERA_SETTINGS = 1;
	private final int TRACK_POPUP_CAMERA_SETTINGS = 2;
	private final int TRACK_GET_LULLABY = 3;
	private final int TRACK_POPUP_LULLABY = 4;
	private final int INVALID_ID = -1;
	private final int REC_NONE_INDEX = -1;
	private final long INVALID_TIME = 0;
	private final int MAX_ATTEMPTS = 3;

	/**
	 * Timeline states
	 */
	private final int STATE_TMLN_PROGRESS = 0;
	private final int STATE_TMLN_ERR = 1;
	private final int STATE_TMLN_READY = 2;
	private final int STATE_TMLN_EMPTY = 3;

	/**
	 * Player states
	 */
	private final int STATE_PLAYER_PROGRESS = 0;
	private final int STATE_PLAYER_PLAY = 1;
	private final int STATE_PLAYER_PAUSED = 2;
	private final int STATE_PLAYER_BUFFERING = 3;
	private final int STATE_PLAYER_COMPLETED = 4;
	private final int STATE_PLAYER_ERR = 5;
	private final int STATE_PLAYER_OFFLINE = 6;
	private final int STATE_PLAYER_SHOWS_VIDEO = 7;
	private final int STATE_PLAYER_STOPPING = 8;

	/**
	 * Media operations
	 */
	private final int OPERATION_MEDIA_RESET = 0;
	private final int OPERATION_MEDIA_RELEASE = 1;
	private final int OPERATION_MEDIA_LOAD = 2;

	private SurfaceView mSurfaceView;
	private MediaPlayer mPlayer;
	private Timeline mTimelineWgt;

	private LinearLayout mLoutVideoProgress;
	private RelativeLayout mLoutVideoError;

	private TextView mTxtVideoLoadingMsg;
	private TextView mTxtVideoErr;
	private Button mBtnChooseDay;

	protected int mState;

	/**
	 * Start of the current fragment on the same scale as mCurrentTime; used to work out how much
	 * of the fragment remains.
	 */
	private long mFragmentPosition;

	private String mKillPlayerId;

	private PlaybackMode mMode = PlaybackMode.MODE_LIVE;
	private String mCameraStatus = "";
	private String mSessionId = "";
	private VideoServer mServer = null;
	private VideoCamera mCamera = null;
	private CameraBinaryPreview mPreview = null;

	private final Object mCameraLock = new Object();

	private String mServerId = "";
	private Integer mCameraId = 0;

	private boolean mServerUpdateAvailable = false;
	private boolean mServerOnline = true;
	private volatile boolean mCameraOnline = true;
	private volatile boolean mCameraPaid = true;
	private boolean mArchSpeedSupported = false;
	private boolean mZoom = false;
	private boolean mIsDemo = false;
	private boolean mIsCamera = false;
	private boolean mPlayArchive = false;

	private boolean mIsLastSuccess;

	private boolean mIsZentarixTv = false;

	private boolean mIsBuffering;

	private volatile boolean mNeedHidePlayerBackgroundInPortrait;

	private boolean mRenamed = false;
	private boolean mCameraLocalChecked = false;
	private boolean mCameraIsLocal = false;

	private boolean mUpdateMessageShown = false;

	private boolean doNotStopVideoOnPause = false;
	private boolean doNotRestartVideoOnResume = false;
	private boolean videoWasNotStoppedOnPause = false;

	private boolean canStartVideo = true;

	private long mRosterLatestUpdate = 0L;
	private final Object mRosterUpdateLock = new Object();

	ObjectsRoster<Tariff> mTariffs = null;
	final Object mTariffsLock = new Object();
	private boolean mTariffsRequested = false;

	private long mPlayerStartedTime = 0L;

	private Handler mTariffsHandler = new Handler();

	private boolean mClosingOnBackPressed = false;

	private boolean mTopButtonsExpanded = true;

	/**
	 * Controls the archive progress indicating
	 */
	private Handler mTimelineHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LinearLayout archProgress = (LinearLayout) findViewById(R.id.loutArchLoader);
			TextView tvArchErr = (TextView) findViewById(R.id.txtArchRecordsMsg);
			TextView tvArchLoading = (TextView) findViewById(R.id.txtArchLoadingMsg);
			switch (msg.what) {
			case STATE_TMLN_PROGRESS: {
				archProgress.setVisibility(View.VISIBLE);
				tvArchErr.setVisibility(View.GONE);

				// A positive arg1 marks a refresh of a date already loaded, so the attempt text is
				// skipped.
				if (msg.arg1 > 0) // Refreshing for a previously loaded date
				{
					tvArchLoading.setText(getString(R.string.vPlayer_txtArchiveUpdating));
				} else {
					// The attempt number shown is one-based, so counter 1 shows attempt 2.
					if (mArchAttemptsCounter == 0)
						tvArchLoading.setText(getString(R.string.msgArchiveLoading));
					else
						tvArchLoading.setText(String.format(getString(R.string.msgArchiveLoadingAttempt),
								Integer.valueOf(mArchAttemptsCounter + 1)));
				}
			}
				break;
			case STATE_TMLN_ERR: {
				setTimelineEnabled(true);
				archProgress.setVisibility(View.GONE);
				String text = (String) msg.obj;
				tvArchErr.setText(text != null ? text : getString(R.string.msgArchiveOther));
				tvArchErr.setVisibility(View.VISIBLE);
				// mPlayArchive is cleared on any archive error, so falling back to live happens
				// once per archive entry.
				if (mPlayArchive) {
					// Play newest live stream if there is no archive in selected mode
					mPlayArchive = false;
					if (mCameraOnline && mCameraPaid) {
						switchMode(PlaybackMode.MODE_LIVE);
						mCameraLocalChecked = false;
						mLog.debug("doRequestVideoStream 14");
						doRequestVideoStream();
					} else
						mPlayerHandler.sendEmptyMessage(STATE_PLAYER_OFFLINE);
				}
				// The timeline is marked invalid after the error has been shown.
				mTimelineWgt.setDataInvalid();
			}
				break;
			case STATE_TMLN_READY: {
				setTimelineEnabled(true);
				archProgress.setVisibility(View.GONE);
				tvArchErr.setVisibility(View.GONE);
				ObjectsRoster<ArchiveRecord> or = (ObjectsRoster<ArchiveRecord>) msg.obj;
				mTimelineWgt.setRecords(or);
				if (mPlayArchive) {
					// Selecting current live timestamp when entering archive mode first time
					mTimelineWgt.selectTime(mCurrentTime);
					mPlayArchive = false;
				}
			}
				break;
			case STATE_TMLN_EMPTY: {
				mTimelineWgt.setRecordsEmpty();
				setTimelineEnabled(true);
				archProgress.setVisibility(View.GONE);
				tvArchErr.setText(getString(R.string.msgNoArchiveRecords));
				tvArchErr.setVisibility(View.VISIBLE);
				if (mPlayArchive) {
					// Play newest live stream if there is no archive in selected mode
					mPlayArchive = false;
					if (mCameraOnline && mCameraPaid) {
						switchMode(PlaybackMode.MODE_LIVE);
						mCameraLocalChecked = false;
						mLog.debug("doRequestVideoStream 15");
						doRequestVideoStream();
					} else
						mPlayerHandler.sendEmptyMessage(STATE_PLAYER_OFFLINE);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private int mArchAttemptsCounter = 0;
	private int mVideoAttemptsCounter = 0;

	private ImageButton mBtnTopSnapshot;

	private LinearLayout mBtnSnapshot;

	private LinearLayout mBtnPushToTalk;

	private LinearLayout mBtnLullaby;

	private ImageButton mBtnTopLullaby;

	private ImageButton mBtnTopPushToTalk;

	protected boolean mIsPaused = false;

	protected boolean mIsFirstPlay = true;

	protected boolean mRetryIfFragmentNotComplited = true;

	/**
	 * Controls the player behaviour
	 */
	private Handler mPlayerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every state message clears the buffering flag; only STATE_PLAYER_BUFFERING sets it
			// again.
			mIsBuffering = false;

			boolean isReadyToSaveShapshot = msg.what == STATE_PLAYER_PLAY || msg.what == STATE_PLAYER_SHOWS_VIDEO
					|| msg.what == STATE_PLAYER_PAUSED;
			updateButton(mBtnSnapshot, isReadyToSaveShapshot);
			updateButton(mBtnTopSnapshot, isReadyToSaveShapshot);

			boolean isPlaying = mPlayer != null && mPlayer.isPlaying();
			if (msg.what == STATE_PLAYER_ERR || msg.what == STATE_PLAYER_OFFLINE) {
				updateButton(mBtnPushToTalk, false);
				updateButton(mBtnLullaby, false);
				updateButton(mBtnTopPushToTalk, false);
				updateButton(mBtnTopLullaby, false);
			} else if ((msg.what == STATE_PLAYER_PLAY || msg.what == STATE_PLAYER_SHOWS_VIDEO) && isPlaying) {
				updateButton(mBtnPushToTalk, true);
				updateButton(mBtnLullaby, true);
				updateButton(mBtnTopPushToTalk, true);
				updateButton(mBtnTopLullaby, true);
			}

			// Every state except STATE_PLAYER_SHOWS_VIDEO unlocks the screen first. The offline
			// case may lock it again below.
			if (msg.what != STATE_PLAYER_SHOWS_VIDEO) {
				unlockScreen();
			}

			switch (msg.what) {
			/**
			 * Display a video loading progress
			 */
			case STATE_PLAYER_PROGRESS: {
				mLog.debug("STATE_PLAYER_PROGRESS");

				// Only the first attempt resets the drift-retry flag and shows the loading UI;
				// later attempts just count.
				if (mVideoAttemptsCounter == 0) {
					mRetryingAfterClockDrift = false;
					// hide loading glitches in LO
					if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
						hidePlayerBackground();
					}
					if (mCameraOnline) {
						updateLoutVideoProgress(View.VISIBLE, View.VISIBLE);
						mLoutVideoError.setVisibility(View.GONE);
					}
					mTxtVideoLoadingMsg.setText(getString(R.string.vPlayer_txtVideoLoading));
				}
				mVideoAttemptsCounter++;

				mLog.debug(String.format("Video stream loading, attempt:%d failed", Integer.valueOf(mVideoAttemptsCounter)));

				// Once an attempt has failed, the camera is no longer treated as local.
				if (mVideoAttemptsCounter > 1) {
					mCameraIsLocal = false;
				}
				playerSetManagePlaybackEnabled(false, false);

				// For a live camera marked offline, progress is re-posted every 500 ms up to
				// MAX_ATTEMPTS. An unpaid camera, or one that has used up its attempts, goes to
				// STATE_PLAYER_OFFLINE with the counter cleared.
				if (mMode != PlaybackMode.MODE_ARCHIVE && !mCameraOnline) {
					if (mVideoAttemptsCounter < MAX_ATTEMPTS && mCameraPaid) {
						mPlayerHandler.sendEmptyMessageDelayed(STATE_PLAYER_PROGRESS, 500L);
					} else {
						mVideoAttemptsCounter = 0;
						mPlayerHandler.sendEmptyMessageDelayed(STATE_PLAYER_OFFLINE, 500L);
					}
				}

				mIsPaused = false;
			}
				break;

			/**
			 * Start playing
			 */
			case STATE_PLAYER_PLAY: {
				mLog.debug("STATE_PLAYER_PLAY");

				updateCounters(true);

				mVideoAttemptsCounter = 0;

				showVideo();

				// hide loading glitches in LO
				if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
					hidePlayerBackground();
				}

				mLoutVideoProgress.setBackgroundResource(android.R.color.transparent);

				updateLoutVideoProgress(View.GONE, View.VISIBLE);

				mLoutVideoError.setVisibility(View.GONE);

				playerSetManagePlaybackEnabled(true, false);

				playerResume();

				synchronized (mTariffsLock) {
					// Only the first start is recorded; later plays keep the original time.
					if (mPlayerStartedTime == 0L) {
						mPlayerStartedTime = System.currentTimeMillis();
					}
				}
				// Tariffs are requested off the UI thread on every play.
				new Thread(new Runnable() {
					@Override
					public void run() {
						doRequestCameraTariffs(mSessionId);
					}
				}).start();
				mIsPaused = false;
				// Re-arms the one-shot retry for incomplete archive fragments.
				mRetryIfFragmentNotComplited = true;
			}
				break;
			/**
			 * Pause playing
			 */
			case STATE_PLAYER_PAUSED: {
				mLog.debug("STATE_PLAYER_PAUSED");

				if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
					hidePlayerBackground();
				}
				updateLoutVideoProgress(View.GONE, View.VISIBLE);
				mLoutVideoError.setVisibility(View.GONE);

				playerSetManagePlaybackEnabled(true, false);

				playerPause();
				mIsPaused = true;
			}
				break;
			/**
			 * Display a buffering message
			 */
			case STATE_PLAYER_BUFFERING: {
				mLog.debug("STATE_PLAYER_BUFFERING");
				mIsBuffering = true;
				if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
					hidePlayerBackground();
				}
				mTxtVideoLoadingMsg.setText(getString(R.string.vPlayer_txtVideoBuffering));
				if (mCameraOnline) {
					updateLoutVideoProgress(View.VISIBLE, View.VISIBLE);
					mLoutVideoError.setVisibility(View.GONE);
				}
				mIsPaused = false;
			}
				break;
			/**
			 * Stream is out of data
			 */
			case STATE_PLAYER_COMPLETED: {
				mLog.debug("STATE_PLAYER_COMPLETED");

				// The time ticker stops here, since the position no longer advances.
				mTimeUpdateHandler.removeCallbacks(mTimeTracker);

				if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
					hidePlayerBackground();
				}

				updateLoutVideoProgress(View.GONE, View.VISIBLE);

				mLoutVideoError.setVisibility(View.GONE);

				playerSetManagePlaybackEnabled(false, true);

				// In archive mode the next record plays with a fresh attempt counter.
				if (mMode == PlaybackMode.MODE_ARCHIVE) {
					mVideoAttemptsCounter = 0;
					playNextRecord();
				} else if (mMode == PlaybackMode.MODE_LIVE) {

					if (mCameraOnline && mCameraPaid) {
						// Live reconnects are limited by mVideoAttemptsCounter, which play, error,
						// offline and shows-video states reset to 0.
						if (mVideoAttemptsCounter < MAX_ATTEMPTS) {
							mLog.debug(String
									.format("Live video completed; reconnect, attempts = %d", Integer.valueOf(mVideoAttemptsCounter)));
							mLog.debug("doRequestVideoStream 16");
							doRequestVideoStream();
						} else {
							mLog.debug(String.format("Live video completed; max attempts reached (%d), so show error",
									Integer.valueOf(mVideoAttemptsCounter)));
							mPlayerHandler.sendEmptyMessage(STATE_PLAYER_ERR);
						}
					} else {
						mPlayerHandler.sendEmptyMessage(STATE_PLAYER_OFFLINE);
					}
				}
				mIsPaused = false;
			}
				break;
			/**
			 * Display a video playback error
			 */
			case STATE_PLAYER_ERR: {
				mLog.debug("STATE_PLAYER_ERR");

				// After an error the camera counts as offline, so the following progress and
				// completion paths go to the offline state.
				mCameraOnline = false;

				updateCounters(false);

				// clear video attempts counter
				mVideoAttemptsCounter = 0;

				if (!mIsFullscreen) {
					showPlayerBackground();
				}

				updateLoutVideoProgress(View.GONE, View.VISIBLE);
				mLoutVideoError.setVisibility(View.VISIBLE);

				// When live viewing is not allowed, a fixed message replaces any error text and
				// the day picker is offered instead.
				if (isLiveAllowed()) {
					String text = (String) msg.obj;
					mTxtVideoErr.setText(text != null ? text : getString(R.string.msgVideoError));

					mBtnChooseDay.setVisibility(View.GONE);
				} else {
					mTxtVideoErr.setText(getString(R.string.msgLive403));

					mBtnChooseDay.setVisibility(View.VISIBLE);
				}

				playerSetManagePlaybackEnabled(false, true);

				mIsPaused = false;
			}
				break;

			/**
			 * Display a video offline message
			 */
			case STATE_PLAYER_OFFLINE: {
				mLog.debug("STATE_PLAYER_OFFLINE");

				// clear video attempts counter
				mVideoAttemptsCounter = 0;

				boolean show403 = false;
				if (!mIsFullscreen) {
					showPlayerBackground();
				}

				updateLoutVideoProgress(View.GONE, View.VISIBLE);

				mLoutVideoError.setVisibility(View.VISIBLE);

				if (!mIsZentarixTv && NetworkAccessManager.isNetworkAvailable()) {
					// NOT Zentarix Tv
					// network available, display message of the video stream
					// offline
					if (!mCameraOnline && !mCameraPaid) {
						// camera is NOT paid.
						mTxtVideoErr.setText(getString(R.string.msgOfflineNotPaid));
						lockScreen();
					} else if (!mCameraOnline) {
						show403 = !isLiveAllowed();

						if (show403) {
							mTxtVideoErr.setText(R.string.msgLive403);
						} else {
							// camera is paid, show its status
							String status = mCamera.statusStr(PlayerController.this);
							// An empty status string falls back to the loading text.
							if (status.length() > 0) {
								mTxtVideoErr.setText(getString(R.string.msgCameraStatus, status));
							} else {
								mTxtVideoErr.setText(R.string.vPlayer_txtVideoLoading);
							}
						}
					} else if (!mCameraPaid) {
						// The camera is online but unpaid, so the progress layout is shown instead
						// of an error, with the screen locked.
						updateLoutVideoProgress(View.VISIBLE, View.GONE);
						mLoutVideoError.setVisibility(View.GONE);
						lockScreen();
					} else {
						updateCounters(false);
					}
				}

				else {
					// network is NOT available, display the message of Internet
					// unavailable
					mTxtVideoErr.setText(getString(R.string.errNoInternetDefault));
				}

				// The day picker is shown only in the live-not-allowed branch.
				mBtnChooseDay.setVisibility(show403 ? View.VISIBLE : View.GONE);

				playerSetManagePlaybackEnabled(false, true);

				mIsPaused = false;
			}
				break;
			/**
			 * Stream is just played, hide loading glitches
			 */
			case STATE_PLAYER_SHOWS_VIDEO:
				mLog.debug("STATE_PLAYER_SHOWS_VIDEO");
				// clear video attempts counter
				mVideoAttemptsCounter = 0;
				// Once frames are visible, the surface background is dropped so it no longer
				// covers the video.
				mSurfaceView.setBackgroundDrawable(null);
				break;

			/**
			 * Stopping is going on
			 */
			case STATE_PLAYER_STOPPING: {

				mLog.debug("STATE_PLAYER_STOPPING");

				// hide loading glitches in LO
				if (!mIsFullscreen && mNeedHidePlayerBackgroundInPortrait) {
					hidePlayerBackground();
				}
				mTxtVideoLoadingMsg.setText(getString(R.string.vProgress_txtWaitNote));

				if (mCameraOnline) {
					updateLoutVideoProgress(View.VISIBLE, View.VISIBLE);
					mLoutVideoError.setVisibility(View.GONE);
				}

				checkFragmentComplition();

				mIsPaused = false;

				break;
			}
			default:
				break;
			}

			// mState is updated only after the switch, so inside the cases it still holds the
			// previous state.
			mState = msg.what;
			mLog.debug("State changed: " + mState);

			Boolean fixedVideButtonsVisibility = stateToVideoButtonsVisibilty(mState);
			if (fixedVideButtonsVisibility == null) {
				if (mState == STATE_PLAYER_PLAY) {
					boolean showOnPlay = true;
					// On the first play of a camera, the video buttons stay hidden.
					showOnPlay &= !mIsFirstPlay; // buttons are not shown at first play of a camera
					if (mIsFullscreen) {
						if (!mPanelsHidden) {
							showPanels(true, false);
						}
					} else {
						if (mVideoButtonsVisibility) {
							showVideoButtons(showOnPlay, false);
						}
					}
					mIsFirstPlay = false;
				}
			} else {
				showVideoButtons(fixedVideButtonsVisibility, false);
			}
		}

		private void checkFragmentComplition() {
			// With no known fragment duration, there is nothing to compare, so stopping is never
			// treated as incomplete.
			if (mFragmentDuration <= 0) {
				return;
			}
			// Milliseconds left in the current fragment. For example, a position of 1000000, a
			// duration of 60000 and a current time of 1020000 leave 40000 ms, which at speed 1 is
			// treated as incomplete.
			long remainingFragmentTime = mFragmentPosition + mFragmentDuration - mCurrentTime;
			// Stopping counts as a natural end only when less than 10 s of the fragment remains,
			// scaled by archive speed. At speed 4 that window is 40000 ms; more time left than
			// that means the fragment was cut short.
			if (remainingFragmentTime < 10000L * mArchSpeed) {
				return;
			}

			mLog.debug("incomplete fragment detected");

			// The retry is one-shot. The flag is armed again only when STATE_PLAYER_PLAY is
			// handled, so a fragment that keeps stopping early is retried once per successful
			// start.
			if (mRetryIfFragmentNotComplited) {
				mLog.debug("incomplete fragment do retry");
				mRetryIfFragmentNotComplited = false;
				startAfterResume();
				mLog.debug("doRequestVideoStream 20");
				doRequestVideoStream();
			}
		}
	};

	/**
	 * Time, when current playing stream has been started
	 */
	private long mPlaybackStartTime;
	private long mPlaybackDelay = 0;
	private long mEntryCounter = 0;
	private boolean mRetryingAfterClockDrift = false;
	private long mLastDriftReloadTimestamp = 0;

	private boolean mPlayerIsPaused;
	private volatile boolean mIsBufferingStarted;
	private boolean mIsStopIgnored;
	/**
	 * Base video timestamp for calculating time lapse
	 */
	private long mBaseTime;
	/**
	 * Current video timestamp for calculating time lapse
	 */
	private long mCurrentTime;
	private Boolean mTimelineOldState = null;
	private boolean mIsLocked;

	private SnapshotIndicator mSnapshotLayout;

	private boolean mIsFullscreen;

	/**
	 * Force repeat request video stream
	 */
	private boolean mVideoRequestRepeatRequired;

	/**
	 * Current archive speed multiplier
	 */
	private int mArchSpeed = 1;

	private IrLedSettings mIrLedSettings;
	private LullabyState mLullabyState;
	private int mIrLedSettingsGetRetries = 0;

	private int mViewZoomX1;
	private int mViewZoomY1;
	private int mViewZoomX2 = 100;

	private long mSuccessCount;
	private long mErrorsCount;

	private boolean mViewCounted;

	/**
	 * Current video quality mode
	 */
	private int mCurrentQualityMode = 3;

	/**
	 * Current video quality level
	 */
	private int mCurrentQualityLevel = 2;

	public PlayerController() {
		// Current client-to-cloud network quality level
		mClientCloudNetworkQualityLevel = 2;

		// Last time network level meter was updated
		mNetworkMeterTime = 0L;

		// Time played at last network level meter
		mNetworkMeterPlayedTime = 0L;

		mSensorsHandler = new Handler();

		mTemperatureUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				updateTemperatureSettings();
			}
		};

		// Updates time displayed in Fullscreen mode
		mTimeUpdateHandler = new Handler();

		// Controls time refreshing interval
		mTimeTracker = new Runnable() {

			private final int BASIC_UPD_INTERVAL = 500;
			private final int CLOCK_UPD_INTERVAL = 1000;
			private final int MAX_DELAY_DRIFT = 6000; // 6 sec
			private final int MAX_DELAY = 18000; // 18 sec
			private final int DRIFT_RELOAD_MIN_INTERVAL = 25000; // 25 sec

			private int msecElapsed = 0;

			private boolean checkClockDrift(long played) {
				long elapsed = System.currentTimeMillis() - mPlaybackStartTime;
				// The first check records the wall-clock-minus-played lag as the baseline. A
				// baseline that comes out as exactly 0 is taken again on the next check.
				if (mPlaybackDelay == 0) {
					mPlaybackDelay = elapsed - played;

					mLog.debug("Played: " + played + ", elapsed: " + elapsed + ", delay: " + mPlaybackDelay);
				} else {
					long delay = elapsed - played;

					mLog.debug("Played: " + played + ", elapsed: " + elapsed + ", delay: " + delay);

					// A stream counts as drifting when the lag grows more than 6 s past the first
					// measured lag, or exceeds 18 s outright. For example, a baseline of 2000 and
					// a later lag of 8500 is over 8000, so it reports drift.
					if (delay > mPlaybackDelay + MAX_DELAY_DRIFT || delay > MAX_DELAY) {
						mLog.warn("Clock drift detected");
						return false;
					}
				}

				return true;
			}

			private void checkQuality(long played) {
				long elapsed = System.currentTimeMillis() - mNetworkMeterTime;
				long playedElaped = played - mNetworkMeterPlayedTime;

				double Q = 0;
				if (playedElaped > 0) {
					// Q is wall time divided by played time. For example, 13000 ms elapsed for
					// 12500 ms played gives 1.04. If nothing was played, Q stays 0.
					Q = (double) elapsed / (double) playedElaped;
				}

				// The meter restarts at every check, so each Q covers only the last window.
				mNetworkMeterTime = System.currentTimeMillis();
				mNetworkMeterPlayedTime = played;

				int newQualityLevel = VideoCamera.qualityForValue(Q);

				// decrease adjusting value if the clients camera has an unknown or
				// bad state
				if (!mIsZentarixTv) {
					synchronized (mCameraLock) {
						// A server-to-cloud level of 2 leaves Q unadjusted; any other level shifts
						// it by that level's value minus 1.
						if (mCamera.serverCloudNetworkLevel() != 2) {
							Q -= mCamera.serverCloudNetworkLevelValue() - 1.0;
						}
					}
				}

				mLog.debug("elapsed = " + elapsed + ", played = " + playedElaped + ", Q = " + Q);

				// Only a drop in quality level is applied; a better reading is logged and ignored.
				if (newQualityLevel < mCurrentQualityLevel) {
					mLog.debug("Quality: new = " + newQualityLevel + ", old = " + mClientCloudNetworkQualityLevel);

					mClientCloudNetworkQualityLevel = newQualityLevel;
				} else {
					mLog.debug("Do not trust better quality; new = " + newQualityLevel + ", current = " + mCurrentQualityLevel);
				}
			}

			@Override
			public void run() {
				long played = mPlayer.getCurrentPosition();

				if (PlaybackMode.MODE_ARCHIVE == mMode) {
					// Archive positions are scaled to recorded time, so 10 s played at speed 4
					// moves the timeline by 40 s.
					played *= mArchSpeed;
				} else { // live
					mEntryCounter++;

					// quality and clock checks run every 25 ticks
					if (mEntryCounter % 25 == 0) {

						if (mEntryCounter % 25 == 0) {
							checkQuality(played);
						}

						if (!checkClockDrift(played)) {

							long now = System.currentTimeMillis();

							// Drift reloads are limited to one per 25 s. Inside that window the
							// drift is only logged, and ticking goes on.
							if (now - mLastDriftReloadTimestamp > DRIFT_RELOAD_MIN_INTERVAL) {
								mLastDriftReloadTimestamp = now;
								mRetryingAfterClockDrift = true;
								try {
									mLog.debug("doRequestVideoStream 17");
									// An unpaid camera is not reloaded, but the reload timestamp
									// and drift flag are still set and the ticker still stops.
									if (mCameraPaid)
										doRequestVideoStream();
								} catch (Exception e) {
									mLog.error("there was an exception requesting video stream: " + e);
									e.printStackTrace();

									// Any failure while requesting the stream closes the player
									// with RESULT_CANCELED after the cache is saved.
									saveAndClearCache();

									setResult(RESULT_CANCELED);
									finish();
								}

								// Returning here skips the repost at the end of run(), so the
								// ticker stays stopped until mTimeTracker is posted again.
								return;
							}

							mLog.debug("Don not reload, too frequent, wait...");
						}
					}
				}

				// Positions from earlier fragments are subtracted, so the shown time is offset
				// from mBaseTime within the current fragment only.
				updateCurrentTime(mBaseTime + played - mPlayedInPreviousFragments);

				if (mPlayer != null) {
					// msecElapsed grows by 500 per tick, so the full clock is refreshed every
					// other tick and the slider alone on the ticks between.
					if (msecElapsed % CLOCK_UPD_INTERVAL == 0) {
						updateDisplayedTime();
						msecElapsed = 0;
					} else {
						mTimelineWgt.updSliderTimestamp(mCurrentTime);
					}
				}
				msecElapsed += BASIC_UPD_INTERVAL;
				mTimeUpdateHandler.postDelayed(this, BASIC_UPD_INTERVAL);
			}
		};

		mPanelsHidden = false;
		mVideoButtonsVisibility = false;
		mDoRosterRequestOnResume = false;
		mArchiveRecordsLastRequest = 0L;
		mHasArchive = false;
		mSelectedDayIndex = Integer.MAX_VALUE;
		wasLoutCloudRecordingDisabledShownEventSent = false;

		// Handles surface resizing, hiding of video controls, orientation reset and quality changes
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Change a surface size
				case 0: {
					changeSurfaceSize();
				}
					break;
				// Hide a video elements
				case 1: {

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (mIsFullscreen) {
							showPanels(false, false);
						}
					} else
						showVideoButtons(false, false);
					// Drops any other pending hide requests, so queued ones do not fire again.
					mHandler.removeMessages(1);
				}
					break;
				case 2: {
					// Switch back to auto rotation mode if not a Google TV
					if (Utils.isGoogleTV(PlayerController.this) == false)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
					break;
				// arg1 carries the new quality mode. The stream is requested again only for paid
				// cameras, with a forced repeat.
				case 3: {
					mCurrentQualityMode = msg.arg1;
					mVideoRequestRepeatRequired = true;

					if (mCameraPaid)
						doRequestVideoStream();
				}
					break;
				default:
					break;
				}
			}
		};

		mSoundMuted = false;
		mIsBackgroundNotificationShown = false;
		mCachedTemperatureValue = Integer.MIN_VALUE;

		// Closes this player when another player announces its start
		mHandleOtherPlayerMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String message = intent.getStringExtra("message");
					// A broadcast carrying this player's own id is ignored, as is one with no
					// message.
					if (message != null && !message.equals(mKillPlayerId)) {
						mLog.debug("other player started, stopping...");
						saveAndClearCache();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		};

		mFragmentDuration = 0L;
		mPlayedInPreviousFragments = 0L;
	}
}
