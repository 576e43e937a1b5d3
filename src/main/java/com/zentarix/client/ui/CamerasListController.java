/*
 * Shows the user's video servers and their cameras, either as collapsible per-server groups or,
 * when no server has more than one camera, as a flat list of camera items. A roster request's
 * callback runs modelUpdate, which swaps mRoster and mStateInfoMap under mRosterLock and then
 * posts to a main-thread handler that runs uiUpdate. uiUpdate compares the roster against cached
 * per-item settings, rewrites only the views that changed, and starts per-server preview timers.
 * Each PreviewPullingTask batches camera ids into preview requests, and each result reaches
 * mPreviewUpdHandler, which writes the bitmap to the file cache and into the camera's view.
 * onStart arms the roster and preview timers, onStop cancels them and blocks late roster results,
 * and onDestroy frees the preview bitmaps.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.networking.NetworkAccessManager;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.services.gcm.GCMIntentService;
import com.zentarix.client.services.gcm.ServerUtilities;
import com.zentarix.client.utility.DateTimeHelper;
import com.zentarix.client.utility.FileCache;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NotThreadSafe;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.PullToRefreshLinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.hockeyapp.android.CrashManager;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obratec.camera.R;

/**
 * Activity behind the camera list. Three locks coordinate its threads: mRosterLock guards the
 * roster model, mUiUpdateLock keeps preview posts out of a running uiUpdate, and mUpdLock guards
 * the roster timer and mUpdAllowed.
 */
@SuppressWarnings("deprecation")
public class CamerasListController extends NavigationDrawerActionBarActivity
{
	/**
	 * Logger tagged with this class. A null message logs only the calling method, which the
	 * lifecycle callbacks use as a trace.
	 */
	private final Logger mLog = Logger.getLogger(CamerasListController.class);
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: the player,
	 * the progress screen of a re-login, and the popup menu.
	 */
	private final int TRACK_PLAYER = 2;
	private final int TRACK_LOGIN_REQUEST = 3;
	private final int TRACK_POPUP_MENU = 4;
	
	/**
	 * Separator inside camera tags ("sid/cid"). The tag parsers split at its first occurrence, so
	 * a tag such as "abc/3" yields server "abc" and camera 3.
	 */
	private static final String DELIMITER = "/";
	
	/**
	 * Number of camera rows a collapsed server group shows for each list size class. With zero, a
	 * collapsed group shows no cameras and PreviewPullingTask does not fetch previews for it.
	 */
	private final int COLLAPSED_SERVER_GROUP_CAMERA_COUNT_NORMAL = 3;
	private final int COLLAPSED_SERVER_GROUP_CAMERA_COUNT_LONG = 1;
	private final int COLLAPSED_SERVER_GROUP_CAMERA_COUNT_VERY_LONG = 0;
	

	public CamerasListController()
	{
		super();
	}
	
	/**
	 * Refresh periods picked by getActualUpdInterval: 30 s on a high-speed link, 60 s otherwise,
	 * and 5 minutes whenever the list was classed as long or very long.
	 */
	private static final long UPD_INTERVAL_WIFI = 30000;	// 30 sec
	private static final long UPD_INTERVAL_MOBILE = 60000;	// 60 sec
	private static final long UPD_INTERVAL_LONG_LIST = 5 * 60 * 1000;  // 5 minutes
	
	/**
	 * In modelUpdate, newly seen server groups start expanded when the roster holds at most this
	 * many cameras in total.
	 */
	private static final int CAMERAS_COUNT_FOR_AUTO_EXPANDING = 10;
	
	/**
	 * Upper bound of the random start delay that spreads the first preview requests over 0–2 s
	 * when many servers are online.
	 */
	private static final long UPD_DELAY_FOR_PREVIEW = 2000;	// 2 sec
	
	/**
	 * Cameras per preview request. For example, an expanded server with 19 cameras gives 3
	 * requests of 8, 8 and 3 ids.
	 */
	private static final int BATCH_REQ_SIZE = 8;
	
	// if there are 5 or more servers displayed, spread the preview update starts between them
	private final static int STARTING_DELAY_UPDATES_FOR_SERVER_COUNT = 5;
	
	/**
	 * Size class of the server list. It is set once by updateServerListMode and drives the
	 * collapsed row count and the refresh interval.
	 */
	private static enum ServerListSizeType {
		SERVER_LIST_UNKNOWN, SERVER_LIST_NORMAL, SERVER_LIST_LONG, SERVER_LIST_VERY_LONG
	}
		
	/**
	 * Static so that the static getActualUpdInterval can read it. onCreate resets it to UNKNOWN,
	 * so each new activity classifies the list again on its first roster.
	 */
	private static ServerListSizeType mServerListSizeType = ServerListSizeType.SERVER_LIST_UNKNOWN;
	
	/**
	 * Icon and tint drawn over previews of unpaid cameras by drawOverlayForUnpaidCamera.
	 */
	private Bitmap mCameraNotConfiguredIcon;
	private int mCameraNotConfiguredOverlayColor;
	/**
	 * Disk cache of the last preview bitmap per camera tag. uiUpdate falls back to it when the
	 * model has no bitmap yet.
	 */
	private FileCache mFileCache;
	
	private LinearLayout mBtnSignUp;
	private LinearLayout mLoutSignUp;
	private LinearLayout mLoutLoadingRoster;
	private ProgressBar mProgressLoadingRoster;
	private TextView mTxtLoadingRoster;
	private Button mBtnTryAgain;
	
	private ScrollView mViewEmpty;
	
	private float mDensity;
	
	private ScrollView mLoutCamerasScrollViewContainer;
	private PullToRefreshLinearLayout<ScrollView> mLoutCamerasPullToRefreshContainer;
	private LinearLayout mLoutCamerasListAndSignUpContainer;
	private LinearLayout mLoutCameras;
	
	/**
	 * Server header values as last rendered. uiUpdate compares them with the roster and rewrites
	 * the group title only when the online flag or the name differs.
	 */
	private class CachedServerSettings
	{
		public boolean mIsOnline;
		
		public String mServerName;
	}
	/**
	 * Camera item values as last rendered. A difference in any field makes uiUpdate rewrite the
	 * whole camera item view.
	 */
	private class CachedCameraSettings
	{
		public boolean mIsOnline;
		
		public boolean mIsPaid;
		
		public int mRotation;
		
		public String mCameraName;
		
		public int mUsages;
	}	
	/**
	 * Keyed by camera tag. uiUpdate compares its size with the roster's camera total to detect
	 * removed cameras, and cameraIsPaid reads the paid flag from it.
	 */
	private Map<String, CachedCameraSettings> mCachedCamerasSettings = new ConcurrentHashMap<String, CachedCameraSettings>();
	/**
	 * Keyed by server id, filled by inflateServerGroup and uiUpdate.
	 */
	private Map<String, CachedServerSettings> mCachedServersSettings = new HashMap<String, CachedServerSettings>();

	private SessionInfo mCurrentSession;
	private String mLoginName;
	private boolean mIsDemo = false;
	private boolean mHasPush = false;

	/**
	 * Push registration error text that arrived before the roster reported push as enabled.
	 * mHasPushHandler shows it later, once the push flag changes.
	 */
	private boolean mPushRegisterErrorReceived = false;
	
	private String mPushRegisterErrorMessage = null;

	/**
	 * Current roster model. modelUpdate replaces it under the write lock, and readers on the main
	 * and timer threads take the read lock.
	 */
	private ObjectsRoster<VideoServer> mRoster = new ObjectsRoster<VideoServer>();
	private ReentrantReadWriteLock mRosterLock = new ReentrantReadWriteLock();

	/**
	 * uiUpdate holds the write lock for its whole run. Preview callbacks spin while
	 * mUiUpdateAwaitsLock is true and then take the read lock before posting, so no preview
	 * message is posted in the middle of a rebuild.
	 */
	private ReentrantReadWriteLock mUiUpdateLock = new ReentrantReadWriteLock();
	private volatile boolean mUiUpdateAwaitsLock = false;
	
	/**
	 * Per-server state kept across roster refreshes: whether the group is expanded, the preview
	 * timer, when previews last arrived, and when the current preview request started.
	 */
	private class ServerStateInfo
	{
		/**
		 * Sentinel value of mUpdateStarted meaning that no preview request is in flight.
		 */
		private static final long NO_REQUEST_CODE = -1;
		
		/**
		 * A preview request older than 10 s stops counting as in flight, so the server can be
		 * polled again even when updateDone never runs.
		 */
		private static final long REQUEST_TIMEOUT = 10 * 1000;

		private AtomicBoolean mIsExpanded;
		private AtomicLong mLatestUpdate;
		
		private Timer mPreviewUpdTimer;
		/**
		 * Start time of the in-flight preview request, or NO_REQUEST_CODE.
		 */
		private long mUpdateStarted = NO_REQUEST_CODE;
		
		public ServerStateInfo(boolean initialExpanded)
		{
			mIsExpanded = new AtomicBoolean(initialExpanded);
			mLatestUpdate = new AtomicLong();
		}
		
		public boolean isExpanded()
		{
			return mIsExpanded.get();
		}
		
		public void setExpanded(boolean state)
		{
			mIsExpanded.set(state);
		}
		
		public void setTimer(Timer t)
		{
			mPreviewUpdTimer = t;
		}
		
		/**
		 * Cancelling stops the timer's thread and purge drops its cancelled tasks. Nulling the
		 * field makes isActive false, so the next doStartPreviewUpdates may create a new timer.
		 */
		public void cancelUpdates()
		{
			if (mPreviewUpdTimer != null) {
				mPreviewUpdTimer.cancel();
				mPreviewUpdTimer.purge();
				mPreviewUpdTimer = null;
			}
		}
		
		/**
		 * True while a preview timer is scheduled. doStartPreviewUpdates skips creating a second
		 * timer unless it is forced.
		 */
		public boolean isActive()
		{
			return (mPreviewUpdTimer != null);
		}

		public void resetLatestUpd()
		{
			mLatestUpdate.set(System.currentTimeMillis());
		}
		
		public long latestUpd()
		{
			return mLatestUpdate.get();
		}
		
		public void updateStarted()
		{
			mUpdateStarted = System.currentTimeMillis();
		}
		
		public void updateDone()
		{
			mUpdateStarted = NO_REQUEST_CODE;
		}
		
		/**
		 * In flight only while started and younger than REQUEST_TIMEOUT. For example, a request
		 * started at t reads as updating at t+4 s and as idle at t+11 s.
		 */
		public boolean isUpdating()
		{
			return (mUpdateStarted != NO_REQUEST_CODE) && (System.currentTimeMillis() - mUpdateStarted < REQUEST_TIMEOUT);
		}
	}
	/**
	 * Volatile because modelUpdate replaces the whole map, and timer threads and preview callbacks
	 * read it outside the roster lock.
	 */
	private volatile Map<String, ServerStateInfo> mStateInfoMap = new ConcurrentHashMap<String, ServerStateInfo>();
	/**
	 * Time of the last accepted roster, or 0 before the first one. It is read and written under
	 * mUpdLock, and onNewIntent zeroes it to force a reload.
	 */
	private long mRosterLatestUpd = 0;
	/**
	 * True from onStart until onStop. Roster results arriving while it is false are dropped in the
	 * request callback.
	 */
	private boolean mUpdAllowed;
	private final Object mUpdLock = new Object();

	private MenuItem mActionBarBtnAddCamera = null;
	private MenuItem mActionBarBtnLogout = null;

	/**
	 * Layout mode last rendered. When isPlainMode() returns something else, uiUpdate clears the
	 * list and rebuilds it in the other mode.
	 */
	private boolean mIsPlainMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLog.debug(null);	
		mFileCache = new FileCache(this);
		// inScaled false keeps the icon at its stored pixel size, which drawOverlayForUnpaidCamera
		// uses to centre it on the scaled preview.
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inScaled = false;
		mCameraNotConfiguredIcon = BitmapFactory.decodeResource(getResources(), R.drawable.prev_not_configured, bitmapFactoryOptions);
		mCameraNotConfiguredOverlayColor = getResources().getColor(R.color.preview_unpaid_overlay);
	
		mOverlayTutorialHelper = new OverlayTutorialHelper(this);

		// Extract parameters from request
		Intent in = getIntent();
		// Both the login name and the session come from the launching intent. If either is
		// missing, the activity logs out and returns before any layout is set.
		mLoginName = in.getStringExtra("login");
		mCurrentSession = in.getParcelableExtra("session");
		mLog.debug("sessioninfo: " + (mCurrentSession == null ? "(null)" : "present"));
		// Verify incoming parameters
		if ((mLoginName != null) && (mCurrentSession != null)) {
			mIsDemo = false;
			ZentaRixApplication.setUserEmail(mLoginName);
		} else {
			mLog.error("Not enough setup information supplied.");
			if (mLoginName == null) {
				mLog.error("No login name.");
			}
			if (mCurrentSession == null) {
				mLog.error("No current session.");
			}
			// The early return leaves the content view unset and skips GCM registration and the
			// app rater.
			logOutAndFinish();
			return;
		}
		
		// Here we initialize fields
		mServerListSizeType = ServerListSizeType.SERVER_LIST_UNKNOWN;

		// The layout must be in place before uiConfigure looks up its views.
		setContentView(R.layout.cameras);
		uiConfigure();

		// mIsDemo was just set by uiConfigure from the login name, so demo accounts skip push
		// registration. A failure is only logged, so the list still opens without push.
		if (Build.VERSION.SDK_INT >= 8 && !mIsDemo) {
			try {
				registerGcm();
			}
			catch(Exception e) {
				mLog.error("exception in registerGcm: " + e);
				e.printStackTrace();				
			}

		}

		// Once per launch: the first screen that stays after the sign-in; the player keeps the
		// counters the rating prompt reads.
		AppRater.appLaunched(this);
	}

	/**
	 * Registers the crash reporter with the application's id on each resume.
	 */
	private void checkForCrashes() {
		CrashManager.register(this, ZentaRixApplication.hockeyAppAppId());
	}

	/**
	 * Returns true when the stored version differs from the running one, and always stores the
	 * running version afterwards. On the first run the default is the current version, so the
	 * result is false.
	 */
	private boolean checkIfUpdated() {
		String currentVersion = ZentaRixApplication.getVersion();
		SharedPreferences prefs = getSharedPreferences("appInformation", Context.MODE_PRIVATE);
		// The current version is the default, so a missing entry reads as unchanged.
		String oldVersion = prefs.getString("version", currentVersion);
		boolean result = false;
		if (!currentVersion.equals(oldVersion)) {
			result = true;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("version", currentVersion);
		editor.commit();
		mLog.debug(String.format("Is app updated: %b", result));

		return result;
	}

	/**
	 * Sets the session id used by the GCM utilities and registers the receiver for push error
	 * messages, which onDestroy unregisters. With no GCM id, or when the app version changed, it
	 * starts a new GCM registration; otherwise a background task sends the existing id to the app
	 * server.
	 */
	private void registerGcm() {

		// Stored in a static field, so the GCM utilities can reach the current session.
		CommonUtilities.sessionId =  mCurrentSession.sessionId();
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		registerReceiver(mHandleMessageReceiver,
						new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		// Because of the short-circuit, checkIfUpdated (and its write of the stored version) runs
		// only when a registration id already exists.
		if (regId.equals("") || checkIfUpdated()) {
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM
			if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
				mLog.debug("Device is already registered on server");
			}
			final Context context = getApplicationContext();
			// Server registration does network work, so it runs in an AsyncTask. onDestroy cancels
			// the task if it is still referenced.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Register on our server
					boolean registered =
							ServerUtilities.register(context, regId, mCurrentSession.sessionId());

					// Registration with the app server failed,
					// so unregister the device from GCM
					if (!registered) {
						// Unregistering from GCM clears the id, so the next launch takes the
						// register branch and tries again.
						GCMRegistrar.unregister(context);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Cleared on completion, so onDestroy only cancels a task that has not
					// finished.
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);
		}
	}

	/**
	 * Arms the roster timer under mUpdLock: it fires at once when no roster has arrived or the
	 * last one is stale, otherwise after the remaining time. For example, with a 30 s interval and
	 * a roster 12 s old, the first fetch comes in 18 s. It then restarts preview timers for every
	 * online server in the current roster.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		mLog.debug(null);
		long actualInterval = getActualUpdInterval();
		// mUpdAllowed and the timer change together under mUpdLock, so a roster callback sees
		// either both enabled or both disabled.
		synchronized (mUpdLock)
		{
			mUpdAllowed = true;
			long dt = System.currentTimeMillis() - mRosterLatestUpd;
			if ((mRosterLatestUpd == 0) || (dt > actualInterval)) {
				// Roster must be updated
				doStartRosterUpdates(0);
			} else {
				if (dt <= actualInterval) {
					doStartRosterUpdates(actualInterval - dt);
				}
			}			
		}
		// Start update for all online servers
		try {
			// The roster is read under the read lock, which doStartPreviewUpdates also requires.
			mRosterLock.readLock().lock();
			int ns = mRoster.objectCount();
			for (int i = 0; i < ns; ++i) {
				VideoServer vs = mRoster.objectAt(i);
				// modelUpdate builds the state map from the same roster it installs, so each
				// roster server has an entry here.
				ServerStateInfo si = mStateInfoMap.get(vs.id());
				long pv_dt = System.currentTimeMillis() - si.latestUpd();
				if (vs.isOnline()) {
					long l = 0;
					// With 5 or more servers, each one gets a random start delay below 2 s, so
					// their first requests do not fire together.
					if (ns >= STARTING_DELAY_UPDATES_FOR_SERVER_COUNT) {
						l = (int)(Math.random() * UPD_DELAY_FOR_PREVIEW);
					}
					// A stale preview starts after the random delay, otherwise after the rest of
					// the interval. For example, with a 60 s interval and previews 45 s old, it
					// starts in 15 s.
					doStartPreviewUpdates(vs.id(), (pv_dt > actualInterval ? l : actualInterval-pv_dt), false);
				}
			}
		} finally {
			mRosterLock.readLock().unlock();					
		}				
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLog.debug(null);
		checkForCrashes();
	}

	/**
	 * The overlay tutorial is locked while the window lacks focus and may be shown once focus
	 * returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mLog.debug(hasFocus ? "try to show overlay tutorial" : "lock overlay tutorial showing");
		mOverlayTutorialHelper.lock(!hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Tears down the tutorial and stops all periodic work. onStart re-arms the timers when the
	 * activity becomes visible again.
	 */
	@Override
	protected void onStop() {
		mLog.debug(null);
		mLog.debug("mOverlayTutorialHelper.finishAll()");
		mOverlayTutorialHelper.finishAll();
		// Under mUpdLock, so a roster callback that takes the lock afterwards sees mUpdAllowed
		// false and discards its result.
		synchronized (mUpdLock) {
			mUpdAllowed = false;	// prohibit updates from this point on
			resetRosterUpdScheduler();
		}
		// Preview timers are cancelled for each server, but their ServerStateInfo entries stay, so
		// onStart can check latestUpd.
		for (ServerStateInfo si : mStateInfoMap.values()) {
			si.cancelUpdates();
		}
		super.onStop();
	}

	/**
	 * Frees all preview bitmaps and clears the model under the write lock, cancels a pending push
	 * registration task, and unregisters the push receiver.
	 */
	@Override
	protected void onDestroy()
	{
		mLog.debug(null);
		super.onDestroy();
		// cleanup the roster and all cached data we have now
		try {
			// The write lock keeps timer threads and preview callbacks from reading cameras while
			// their bitmaps are freed.
			mRosterLock.writeLock().lock();
			int ns = mRoster.objectCount();
			for (int i = 0; i < ns; ++i) {
				VideoServer vs = mRoster.objectAt(i);
				int nc = vs.objectCount();
				for (int j = 0; j < nc; ++j) {
					VideoCamera vc = vs.objectAt(j);
					CameraBinaryPreview pw = vc.preview();
					if (pw != null) {
						pw.bitmapKill();
					}
				}
			}
			mRoster.objectClearAll();
			mStateInfoMap.clear();
		} finally {
			mRosterLock.writeLock().unlock();
		}

		// Cancelling with interruption stops a server registration still in progress.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, for example for demo accounts or after the early return in onCreate. The
		// exception is swallowed, and GCMRegistrar.onDestroy is then skipped.
		try {
			unregisterReceiver(mHandleMessageReceiver);
			try {
				GCMRegistrar.onDestroy(getApplicationContext());
			}
			catch(Exception e) {
				mLog.error("exception calling GCMRegistrar.onDestroy: " + e);
				e.printStackTrace();				
			}
		}
		catch(IllegalArgumentException e) {}
	}

	/**
	 * For real accounts, going back leaves through the start screen with reason "finish"; the demo
	 * simply finishes.
	 */
	@Override
	public void onBackPressed() {
		if (!mIsDemo) {
			LogoutHelper.goToStartScreen(this, "finish", null, false);
		} else {
			finish();	// No confirms in demo 
		}
	}

	/**
	 * Routes results by request code. A relogin error from the player clears the session. A
	 * successful re-login installs the new session and reloads the roster. A cancelled login
	 * reports the error on the start screen. A "logout" choice from the popup menu returns to the
	 * start screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ErrorDescription err;
		
		switch (requestCode) {
		// The player signals a re-login with result code 1 and a protocol error carrying the
		// relogin code; any other result falls through.
		case TRACK_PLAYER:
			if (resultCode == 1) {
				// Relogin requested from player
				if (data != null) {
					err = data.getParcelableExtra("reqError");
					if ((err != null) && (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) && (err.code() == ErrorDescription.HTTP_ERR_RELOGIN)) {
						handleRelogin(err);
						return;
					}
				}
			}
			break;
		// The new session comes back from the progress screen that doLoginWithCredentials opened.
		case TRACK_LOGIN_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						mCurrentSession = (SessionInfo) extras.getParcelable("reqResult");
						ZentaRixApplication.updateSessionId(mCurrentSession.sessionId());
						mLog.debug("doUpdateRoster in onActivityResult:TRACK_LOGIN_REQUEST");
						doUpdateRoster(mCurrentSession.sessionId(), false);
						return;
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						err = (ErrorDescription)extras.getParcelable("reqError");
						handleSessionError(err);
						return;
					}
				}
			}
			break;
		// Only the "logout" reason is acted on; other reasons and results are ignored.
		case TRACK_POPUP_MENU:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						String signOutReason = extras.getString("signOutReason");
						if (signOutReason != null) {
							if (signOutReason.equals("logout")) {
								LogoutHelper.goToStartScreen(this, signOutReason, null, true);
							}
						}
						
					}
					
				}
			}
			break;
		}
	}

	private OverlayTutorialHelper mOverlayTutorialHelper;

	/**
	 * An intent carrying "sid" opens playback for that camera after reloading the model from the
	 * application's shared roster. An intent with "updateRoster" set forces an immediate roster
	 * fetch.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		mLog.debug(null);
		if (intent != null)
		{
			String serverToOpen = intent.getStringExtra("sid");
			if (serverToOpen != null)
			{
				// Without a "cid" extra the camera id defaults to 0.
				int cameraToOpen = intent.getIntExtra("cid", 0);
				mLog.debug("update model onNewIntent");
				// The shared roster is applied first so that doStartPlayback can find the server
				// and camera.
				modelUpdate(ZentaRixApplication.getRoster(), false);
				mLog.debug("New intent to open camera: sid = " + serverToOpen + ", cid = " + cameraToOpen);
				doStartPlayback(serverToOpen, cameraToOpen);
			}
			else
			{
				boolean updateRoster = intent.getBooleanExtra( "updateRoster", false);
				if (updateRoster)
				{
					mLog.debug("Force update roster");
					// Zeroing the timestamp and dropping the timer lets doStartRosterUpdates
					// create a fresh timer that fetches with no delay.
					synchronized (mUpdLock) {
						mRosterLatestUpd = 0;
						resetRosterUpdScheduler();
						doStartRosterUpdates(0);
					}
				}
			}
		}
	}

	/**
	 * Adds the authentication error text in front of the server's detail message, then returns to
	 * the start screen.
	 */
	private void handleSessionError(ErrorDescription err) {
		err.setDisplayMessage(getString(R.string.vEvents_errMsgErrWhileAuth) + " " + err.detailedMessage());
		LogoutHelper.goToStartScreen(this, "error", err, false);
	}

	/**
	 * Passes the server ids known now to the add-camera wizard, together with the session id.
	 */
	private void openAddCameraDialog() {
		// The ids are copied under the read lock because modelUpdate may swap mRoster at any time.
		mRosterLock.readLock().lock();
		String[] rosterIds = ObjectsRoster.getIds(mRoster);
		mRosterLock.readLock().unlock();
		Intent i = new Intent(this, WizardZentarixServerController.class);
		i.putExtra("rosterIds", rosterIds);
		i.putExtra("sessionId", mCurrentSession.sessionId());
		startActivity(i);
	}
	
	/**
	 * Add camera logs an analytics event and opens the wizard. Logout logs out and closes. Other
	 * items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			showMenu();
			break;
		
		case R.id.action_add_camera:	
			Utils.tryLogFlurryEvent(this, R.string.flurryEvent_CamerasList_AddCameraMenuItemClicked);
			openAddCameraDialog();
			break;
			
		case R.id.action_logout:
			logOutAndFinish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	/**
	 * Settings is always hidden. Add camera appears only for real accounts and logout only in the
	 * demo.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cameras_list_menu, menu);
		MenuItem actionBarBtnSettings = menu.findItem(R.id.action_settings);
		actionBarBtnSettings.setEnabled(false);
		actionBarBtnSettings.setVisible(false);
		
		mActionBarBtnAddCamera = menu.findItem(R.id.action_add_camera);
		mActionBarBtnLogout = menu.findItem(R.id.action_logout);
		mActionBarBtnAddCamera.setEnabled(!mIsDemo);
		mActionBarBtnAddCamera.setVisible(!mIsDemo);
		mActionBarBtnLogout.setEnabled(mIsDemo);
		mActionBarBtnLogout.setVisible(mIsDemo);
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Wires the views. The camera list is built in code as a vertical LinearLayout inside a
	 * ScrollView, which the pull-to-refresh container wraps. Any exception is logged, and
	 * finishInitActionBar runs either way.
	 */
	private void uiConfigure()
	{
		
		Utils.forceLandscapeOrientationForTV(this);

		mDensity = getResources().getDisplayMetrics().density;
		
		try {
			// The demo is detected by a case-insensitive match of the login name against the demo
			// login.
			mIsDemo = mLoginName.equalsIgnoreCase( StartController.demoLogin());
			
			startInitActionBar(R.string.vCameras_title, CamerasListController.class);

			if (mIsDemo) {
				setActionBarSubtitle(R.string.vCameras_txtDemo);
			}

			mLoutCamerasPullToRefreshContainer = (PullToRefreshLinearLayout)findViewById(R.id.loutCamerasPullToRefreshContainer);
			
			mLoutCameras = new LinearLayout (this);
			mLoutCameras.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mLoutCameras.setOrientation(LinearLayout.VERTICAL);
			
			// fillViewport makes the list fill the screen even when it is short, so a pull gesture
			// works on a nearly empty list.
			mLoutCamerasScrollViewContainer = new ScrollView(this);
			mLoutCamerasScrollViewContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mLoutCamerasScrollViewContainer.setFillViewport(true);
			mLoutCamerasScrollViewContainer.addView(mLoutCameras);
			
			RelativeLayout pullToRefreshHeader = (RelativeLayout) getLayoutInflater().inflate(R.layout.cameras_pulltorefresh_header, null);
			final TextView txtPullToRefreshHeader = (TextView) pullToRefreshHeader.findViewById(R.id.txtHint);
			final ImageView imgPullToRefreshHeader = (ImageView) pullToRefreshHeader.findViewById(R.id.imgArrow);
			final View progressPullToRefreshHeader = pullToRefreshHeader.findViewById(R.id.progress);
			pullToRefreshHeaderBottomBorder = pullToRefreshHeader.findViewById(R.id.bottomBorder);
			
			mLoutCamerasPullToRefreshContainer.setRefreshHeader(pullToRefreshHeader);
			mLoutCamerasPullToRefreshContainer.setList(mLoutCamerasScrollViewContainer);
			// IDLE and PULL show the arrow pointing at 0°, RELEASE turns it to 180°, and LOADING
			// swaps it for a spinner and starts a forced roster fetch. uiUpdate calls
			// completeRefresh in its finally block to end the loading state.
			mLoutCamerasPullToRefreshContainer.setOnChangeStateListener(new PullToRefreshLinearLayout.OnChangeStateListener() {
				@Override
				public void onChangeState(
						PullToRefreshLinearLayout container, int state) {
					switch(state) {
					case PullToRefreshLinearLayout.STATE_IDLE:
					case PullToRefreshLinearLayout.STATE_PULL:
						txtPullToRefreshHeader.setText(R.string.vCameras_txtPullToRefreshPull);
						progressPullToRefreshHeader.setVisibility(View.GONE);
						imgPullToRefreshHeader.setVisibility(View.VISIBLE);
						rotateImageView(imgPullToRefreshHeader, 0);
						break;
					case PullToRefreshLinearLayout.STATE_RELEASE:
						txtPullToRefreshHeader.setText(R.string.vCameras_txtPullToRefreshRelease);
						progressPullToRefreshHeader.setVisibility(View.GONE);
						imgPullToRefreshHeader.setVisibility(View.VISIBLE);						
						rotateImageView(imgPullToRefreshHeader, 180);
						break;
					case PullToRefreshLinearLayout.STATE_LOADING:
						txtPullToRefreshHeader.setText(R.string.vCameras_txtPullToRefreshLoading);
						progressPullToRefreshHeader.setVisibility(View.VISIBLE);
						imgPullToRefreshHeader.clearAnimation();
						imgPullToRefreshHeader.setVisibility(View.GONE);
						mLog.debug("doUpdateRoster in rull-ro-refresh");
						// Forced preview updates restart every online server's preview timer at
						// once when the new roster is drawn.
						doUpdateRoster(mCurrentSession.sessionId(), true);
						Utils.tryLogFlurryEvent(CamerasListController.this, R.string.flurryEvent_CamerasList_PullToRefreshDone);
						break;
					}					
				}
			});
			
			mLoutLoadingRoster = (LinearLayout) findViewById(R.id.loutLoadingRoster);
			mViewEmpty = (ScrollView) findViewById(R.id.viewNoCameras);
			
			mLoutCamerasListAndSignUpContainer = (LinearLayout) findViewById(R.id.loutCamerasListAndSignUpContainer);
			
			mTxtLoadingRoster = (TextView)findViewById(R.id.txtLoadingRoster);
			mProgressLoadingRoster = (ProgressBar)findViewById(R.id.progressLoadingRoster);
			mBtnTryAgain = (Button)findViewById(R.id.btnTryAgain);
			// Try-again shows the spinner and the loading text again, then refetches the roster
			// without forcing previews.
			mBtnTryAgain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
					mProgressLoadingRoster.setVisibility(View.VISIBLE);
					mTxtLoadingRoster.setText(getResources().getString(R.string.vCameras_loadingRoster));
					mLog.debug("doUpdateRoster in mBtnTryAgain.click");
					doUpdateRoster(mCurrentSession.sessionId(), false);
				}
			});
			
			mBtnSignUp = (LinearLayout) findViewById(R.id.btnSignUp);
			mBtnSignUp.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Utils.tryLogFlurryEvent(CamerasListController.this, R.string.flurryEvent_CameraListSignUpButton);
					onSignUp();
				}});
			
			mLoutSignUp = (LinearLayout) findViewById(R.id.loutSignUp);
			mLoutSignUp.setVisibility(View.GONE);
			
			Button btnAddNewCamera = (Button) findViewById(R.id.btnAddNewCamera);
			btnAddNewCamera.setTypeface(Typefaces.getRobotoMedium(this));
			if (mIsDemo) {
				btnAddNewCamera.setVisibility(View.GONE);
			}
			btnAddNewCamera.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Utils.tryLogFlurryEvent(CamerasListController.this, R.string.flurryEvent_CamerasList_AddCameraButtonClicked);
					openAddCameraDialog();
				}
			});
			// Applies the current configuration once during setup, as if it had just changed.
			onConfigurationChanged(getResources().getConfiguration());

		} catch (Exception e) {
			mLog.error(e.getLocalizedMessage());
		}
		// Runs even when setup threw, so the action bar is always completed.
		finishInitActionBar(true);
	}
	
	private View pullToRefreshHeaderBottomBorder;
	
	/**
	 * Opens the popup menu for a result. The session id is sent as null when there is no session.
	 */
	private void showMenu(){					
		Intent i = new Intent(this, PopupMenuController.class);
		if (mCurrentSession != null) {
			i.putExtra("sessionId", mCurrentSession.sessionId());
		} else {
			i.putExtra("sessionId", (String)null);
		}
		i.putExtra("isDemo", mIsDemo);
		startActivityForResult(i, TRACK_POPUP_MENU);
	}
		
	private void onSignUp(){
		Intent i = new Intent(this, SignUpController.class);
		startActivity(i);
	}
	
	/**
	 * Reads the app-private file named by the server id, parses it as JSON and appends ip, port
	 * and password to the caller's builders. When the file cannot be read, the content is empty,
	 * parsing throws, and the builders are left untouched.
	 */
	void getLocalServerData(String serverId, StringBuilder ip, StringBuilder port,  StringBuilder password){
    	StringBuffer fileContent = new StringBuffer("");
        try {
        	FileInputStream inputStream = openFileInput(serverId);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }            
            fileContent.append(bytes.toString());
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        JSONObject server;
        try {
        	server = new JSONObject(fileContent.toString());
        	String sip = server.getString("ip");
        	// The port is optional, so optString returns null when it is absent and 8080 is used.
        	String sport = server.optString("port", null);
        	String spassword = server.getString("password");
        	if(sip != null){
  				ip.append(sip);
  			}
        	if(sport != null){
        		port.append(sport);
        	}
        	else{
        		port.append("8080");
        	}
        	if(spassword != null){
        		password.append(spassword);
        	}
        	
        } catch (JSONException e)  {
            // getString throws when "password" is missing, and by then ip and port have already
            // been appended.
            e.printStackTrace();
            mLog.error(e.getMessage());
        }
    	
    }

	/**
	 * Writes the server name in upper case. An offline server gets a subtitle with the upper-cased
	 * offline label in brackets; an online server's subtitle is hidden.
	 */
	private void updateServerGroupTitle(CachedServerSettings s, LinearLayout sgl)
	{
		final String serverName = s.mServerName.toUpperCase(Locale.getDefault());
		final TextView title = (TextView) sgl.findViewById(R.id.txtGroupName);
		
		title.setTypeface(Typefaces.getRobotoMedium(this));
		title.setText(serverName);
		title.bringToFront();
		
		final TextView subTitle = (TextView) sgl.findViewById(R.id.txtGroupSubtitle);
		if (s.mIsOnline) {
			subTitle.setVisibility(View.GONE);
		} else {
			subTitle.setText("(" + getString(R.string.vCameras_txtStatusServerOffline).toUpperCase(Locale.getDefault()) + ")");
			subTitle.setTypeface(Typefaces.getRobotoRegular(this));
			subTitle.setVisibility(View.VISIBLE);
			
			subTitle.bringToFront();
		}
	}
	
	/**
	 * Maps the list size class to the rows a collapsed group shows. While the class is still
	 * UNKNOWN the result is 0.
	 */
	private int collapsedServerGroupCameraCount() {
		switch (mServerListSizeType) {
		case SERVER_LIST_NORMAL:
			return COLLAPSED_SERVER_GROUP_CAMERA_COUNT_NORMAL;
		case SERVER_LIST_LONG:
			return COLLAPSED_SERVER_GROUP_CAMERA_COUNT_LONG;
		case SERVER_LIST_VERY_LONG:
			return COLLAPSED_SERVER_GROUP_CAMERA_COUNT_VERY_LONG;
		// Reached only while the size class is UNKNOWN, before the first roster is classified.
		default:
			return 0;
		}
	}
	
	/**
	 * Inflates one server group, tags it with the server id so uiUpdate and previewUpdate can find
	 * it with findViewWithTag, renders its title, records its cached settings, and hooks the More
	 * button that toggles expansion.
	 */
	private LinearLayout inflateServerGroup(VideoServer vs, LayoutInflater inflater)
	{
		final String sid = vs.id();
		final int cameraCount = vs.objectCount();
		LinearLayout sgl = (LinearLayout)inflater.inflate(R.layout.server_group, null);
		sgl.findViewById(R.id.top_border).setVisibility(View.VISIBLE);
		// This tag is the lookup key for the group; camera items are tagged "sid/cid" and so never
		// clash with it.
		sgl.setTag(sid);
		
		CachedServerSettings s = new CachedServerSettings();
		s.mIsOnline = vs.isOnline();
		s.mServerName = vs.demoOrName();
		updateServerGroupTitle(s, sgl);
		mCachedServersSettings.put(sid, s);
		LinearLayout btnMore = (LinearLayout)sgl.findViewById(R.id.btnMore);
		// The click reads the server id from the parent group's tag. The camera count is the one
		// captured when the group was inflated.
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					View p = (View)v.getParent(); 
					final String sid = (String)p.getTag();
					boolean state = mStateInfoMap.get(sid).isExpanded();
					state = (!state) ? true : false;
					// The button and the list height are updated before the new state is stored in
					// the server's ServerStateInfo.
					updateMoreButton(state, (LinearLayout)p.findViewById(R.id.btnMore), cameraCount);
					updateCameraItemsListHeight(state, p, cameraCount);
					mStateInfoMap.get(sid).setExpanded(state);
					// Expanding forces an immediate preview pull, so cameras that just became
					// visible get images.
					if (state) {
						doStartPreviewUpdates(sid, 0, true);
					}
				} catch (Exception e) {
					mLog.error("exception in btnMore onClick: " + e);
				}
			}
		});

		return sgl;
	}
	
	/**
	 * A collapsed group larger than its visible rows gets a fixed height; otherwise the list wraps
	 * its content.
	 */
	private void updateCameraItemsListHeight(boolean isServerGroupExpanded, View serverGroup, int cameraCount) {
		LinearLayout items = (LinearLayout)serverGroup.findViewById(R.id.loutItemList);
		LayoutParams params = items.getLayoutParams();
		// Row height is 103 dp rounded to pixels plus 1 px of border. For example, at density 2.0
		// it is 206 + 1 = 207 px, so 3 normal collapsed rows take 621 px.
		if (!isServerGroupExpanded && (cameraCount > collapsedServerGroupCameraCount())) {
			// height of one camera item including its bottom border, in pixels
			int cameraItemHeight = (int)(103 * mDensity + 0.5f) + 1;
			params.width = LayoutParams.MATCH_PARENT;
			params.height = cameraItemHeight * collapsedServerGroupCameraCount(); 
			items.setLayoutParams(params);
		} else {
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.WRAP_CONTENT;
			items.setLayoutParams(params);
		}
	}
	
	/**
	 * Hides the button when every camera fits in the collapsed rows. Expanded, it offers "hide"
	 * with an up arrow; collapsed, it shows how many cameras are hidden with a down arrow.
	 */
	private void updateMoreButton(boolean isServerGroupExpanded, View button, int cameraCount) {

		
		if (cameraCount <= collapsedServerGroupCameraCount()) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
		}
		
		if (isServerGroupExpanded) {
			TextView caption = (TextView)button.findViewById(R.id.btnMoreText);
			caption.setText(getResources().getString(R.string.vCameras_btnMore_Hide));
			((ImageView)button.findViewById(R.id.btnMoreArrow)).setImageResource(R.drawable.gray_up);
		} else {
			TextView caption = (TextView)button.findViewById(R.id.btnMoreText);
			// The count shown is the hidden cameras. For example, 7 cameras with 3 visible rows
			// shows 4.
			caption.setText(String.format(getResources().getString(R.string.vCameras_btnMore), cameraCount - collapsedServerGroupCameraCount()));
			((ImageView)button.findViewById(R.id.btnMoreArrow)).setImageResource(R.drawable.gray_down);
		}
	}

	/**
	 * Builds the view tag of a camera item, for example server "abc" and camera 3 give "abc/3".
	 */
	private static String getCameraTag(String sid, int cid) {
		return sid + CamerasListController.DELIMITER + cid;
	}
	
	/**
	 * Returns everything before the first delimiter.
	 */
	private static String sidFromCameraTag(String tag) {
		String sid = tag.substring(0, tag.indexOf(DELIMITER));
		return sid;
	}
	
	/**
	 * A part after the delimiter that is not numeric falls back to camera id 0.
	 */
	private static Integer cidFromCameraTag(String tag) {
		Integer cid = 0;
		try {
			String cidStr = tag.substring(tag.indexOf(DELIMITER) + 1);
			cid = Integer.parseInt(cidStr);
		} catch (NumberFormatException e) {
			// silently assume zero cid;
		}
		return cid;
	}
	
	/**
	 * Rebuilds the list on the main thread from mRoster. It shows the empty view or the list,
	 * clears everything when the layout mode changes or cameras were removed, creates or updates
	 * the group and item views whose cached settings differ, reorders views to match the roster,
	 * and finally starts preview timers for online servers on a background thread.
	 */
	@SuppressLint("NewApi")
	private void uiUpdate(final boolean forceUpdatePreviews)
	{
		mLog.debug(null);
		int serverCount = 0;
		try
		{
			// The flag is raised before waiting for the write lock, so preview callbacks stop
			// taking read locks and cannot keep the writer waiting.
			mUiUpdateAwaitsLock = true;
			mUiUpdateLock.writeLock().lock();
			Context cntxt = ZentaRixApplication.getContext();
			LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			// Remove loading roster label
			mLog.debug("mLoutLoadingRoster gone");
			mLoutLoadingRoster.setVisibility(View.GONE);
			mBtnTryAgain.setVisibility(View.VISIBLE);

			final List<String> onlineServers = new ArrayList<String>();
			
			try
			{
				mRosterLock.readLock().lock();
				// The roster read lock is nested inside the UI write lock. Preview callbacks take
				// them separately, never both at once.
				if (mRoster.isEmpty()) {
					mLoutCamerasListAndSignUpContainer.setVisibility(View.GONE);
					mViewEmpty.setVisibility(View.VISIBLE);
				} else {
				
					mLoutCamerasListAndSignUpContainer.setVisibility(View.VISIBLE);
					mViewEmpty.setVisibility(View.GONE);
					
					// With fewer cameras in the roster than cached entries, some camera
					// disappeared. The list is then cleared and rebuilt rather than searching for
					// stale views. For example, 5 cached entries and 4 cameras force a rebuild.
					boolean someComerasRemoved = camerasTotalCount() < mCachedCamerasSettings.size(); 
					
					// Rebuild the list when switching between 'cameras as items' and 'camera groups' mode
					
					boolean isPlainMode = isPlainMode();
					// Clearing the cache alongside the views makes every camera count as changed,
					// so every item is recreated below.
					if (mIsPlainMode != isPlainMode || someComerasRemoved) {
						mLoutCameras.removeAllViews();
						mCachedCamerasSettings.clear();
					}
	
					mIsPlainMode = isPlainMode;
					
					serverCount = mRoster.objectCount();
					// Position of the next camera in the flat list. A server with no cameras
					// decrements it, so the next camera takes that slot. For example, servers with
					// 1, 0 and 1 cameras place their items at 0 and 1.
					int serverIndexForPlainMode = -1;
					for (int i = 0; i < serverCount; ++i) {
						serverIndexForPlainMode++;
						VideoServer vs = mRoster.objectAt(i);
						
						final String sid = vs.id();
						
						boolean isNewServer = false;
						LinearLayout sgl = null; 
						LinearLayout items  = null;
						// Group mode: reuse the group view found by its tag, or inflate one; an
						// existing header is redrawn only when its cached online flag or name
						// differs.
						if (!mIsPlainMode) {
							sgl = ((LinearLayout)mLoutCameras.findViewWithTag(sid));
							if (sgl == null) {
								sgl = inflateServerGroup(vs, inflater);
								isNewServer = true;
							} else {
								CachedServerSettings cachedServerSettings = mCachedServersSettings.get(sid);
								boolean settingsChanged = false;
								if (cachedServerSettings == null) {
									settingsChanged = true;
									cachedServerSettings = new CachedServerSettings();
									cachedServerSettings.mIsOnline = vs.isOnline();
									cachedServerSettings.mServerName = vs.demoOrName();
									
								} else {
									if (cachedServerSettings.mIsOnline != vs.isOnline()) {
										cachedServerSettings.mIsOnline = vs.isOnline();
										settingsChanged = true;
									}
									if (!cachedServerSettings.mServerName.equals(vs.demoOrName())) {
										cachedServerSettings.mServerName = vs.demoOrName();
										settingsChanged = true;
									}
								}
								if (settingsChanged) {
									mCachedServersSettings.put(sid, cachedServerSettings);
									updateServerGroupTitle(cachedServerSettings, sgl);
								}
							}
							items = ((LinearLayout)sgl.findViewById(R.id.loutItemList));
							TextView tvNoCameras = (TextView)sgl.findViewById(R.id.txtNoCameras);
							tvNoCameras.setVisibility(vs.objectCount() > 0 ? View.GONE : View.VISIBLE);
						} 
	
						int cameraCount = vs.objectCount();
						// Undoes the increment for a server with no cameras, so that server takes
						// no slot in the flat list.
						if (cameraCount == 0) {
							serverIndexForPlainMode--;
						}
						for (int j = 0; j < cameraCount; ++j) {
							VideoCamera vc = vs.objectAt(j);
							
							// Static flag shared by all cameras. This loop only ever clears it,
							// when some camera lacks the free tariff.
							if (!vc.hasFreeTariff()){
								VideoCamera.allHaveFreeTariff = false;
							}
							
							final String cameraTag = getCameraTag(sid, vc.id());	
							String cameraName;
							// In the flat list each server holds a single camera, so the item
							// shows the server's name.
							if (mIsPlainMode) {
								cameraName = vs.name();
							} else {
								cameraName = vc.name(); 
							}
							
							// A missing cache entry counts as changed, so every new camera is
							// rendered once.
							CachedCameraSettings cachedCameraSettings = mCachedCamerasSettings.get(cameraTag);
							boolean settingsChanged = false;
							if (cachedCameraSettings == null) {
								settingsChanged = true;
								cachedCameraSettings = new CachedCameraSettings();
								cachedCameraSettings.mIsOnline = vc.isOnline();
								cachedCameraSettings.mIsPaid = vc.isPaid();
								cachedCameraSettings.mRotation = vc.rotation();
								cachedCameraSettings.mCameraName = cameraName;
								cachedCameraSettings.mUsages = vc.usages();
							} else {
								if (cachedCameraSettings.mIsOnline != vc.isOnline()) {
									cachedCameraSettings.mIsOnline = vc.isOnline();
									settingsChanged = true;
								}
								if (cachedCameraSettings.mIsPaid != vc.isPaid()) {
									cachedCameraSettings.mIsPaid = vc.isPaid();
									settingsChanged = true;
								}
								if (cachedCameraSettings.mRotation != vc.rotation()) {
									cachedCameraSettings.mRotation = vc.rotation();
									settingsChanged = true;
								}
								if (!cachedCameraSettings.mCameraName.equals(cameraName)) {
									cachedCameraSettings.mCameraName = cameraName;
									settingsChanged = true;
								}
								if (cachedCameraSettings.mUsages  != vc.usages()) {
									cachedCameraSettings.mUsages = vc.usages();
									settingsChanged = true;
								}
							}
							// Only changed items are rewritten. Unchanged views keep whatever
							// previewUpdate last put into them.
							if (settingsChanged) {

								mCachedCamerasSettings.put(cameraTag, cachedCameraSettings);
								
								// The item is looked up in the flat list or in the group's item
								// list, depending on the mode.
								LinearLayout cil = null;
								if (mIsPlainMode) {
									cil = (LinearLayout) mLoutCameras.findViewWithTag(cameraTag);
								} else {
									cil = (LinearLayout) items.findViewWithTag(cameraTag);
								}
								boolean isNewCamera = false;
								
								// New items get a click listener that decodes the tag back into
								// server and camera ids. Clicks are ignored while the
								// pull-to-refresh gesture has locked item clicks.
								if (cil == null) {
									isNewCamera = true;
									
									cil = (LinearLayout)inflater.inflate(R.layout.camera_item, null);
									cil.setTag(cameraTag);
									cil.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// The lock is reset after a click is handled, so the
											// next tap opens playback as usual.
											if (!PullToRefreshLinearLayout.isItemClickLocked()) {
												String tag = (String)v.getTag();
												String sid = sidFromCameraTag(tag);
												Integer cid = cidFromCameraTag(tag);
												doStartPlayback(sid, cid);
												PullToRefreshLinearLayout.resetItemClickLocked();
											}
										}
									});

								}
								
								
								// The bottom border is hidden on the last server's item in demo or
								// flat mode, and on the last camera of a group whose cameras all
								// fit in the collapsed rows.
								cil.findViewById(R.id.bottom_border).setVisibility((mIsDemo || mIsPlainMode) && i == serverCount - 1 || (!mIsDemo && (!mIsPlainMode && cameraCount <= collapsedServerGroupCameraCount() && j == cameraCount - 1)) ? View.INVISIBLE : View.VISIBLE);
								
								TextView cn = (TextView)cil.findViewById(R.id.txtTitle);
								cn.setTypeface(Typefaces.getRobotoRegular(this));
								cn.setText(cameraName);
								
								ImageView img = (ImageView)cil.findViewById(R.id.imgPreview);
								ProgressBar progress = (ProgressBar)cil.findViewById(R.id.progress);
								
								
								// The model's in-memory bitmap wins. Otherwise the file cache is
								// tried, and that source is remembered for the timestamp below.
								boolean isPreviewFromCache = false;
								Bitmap preview;
								CameraBinaryPreview pv = vc.preview();
								if ((pv != null) && (pv.bitmap() != null)) {
									preview = pv.bitmap();
								} else {
									preview = mFileCache.decodeBitmap(cameraTag);
									if (preview != null) {
										isPreviewFromCache = true;
									}
								}
								boolean isPreviewSetToView = false;
								int rotation = 0;
								// The view rotates the preview by the camera's rotation unless the
								// server rotates images itself. The angle is stored in the image
								// tag, where previewUpdate reads it.
								if (!vs.rotatesItself()) {
									rotation = vc.rotation();
								}
								img.setTag(rotation);
								// Offline cameras show the offline icon unrotated. Online cameras
								// with a bitmap show it rotated and cropped, with the unpaid
								// overlay if needed. Online cameras without a bitmap show the
								// online placeholder.
								if (!vc.isOnline()) {
									progress.setVisibility(View.GONE);
									img.setVisibility(View.VISIBLE);
									rotateImageView(img, 0);
									img.setScaleType(ScaleType.CENTER);
									img.setImageResource(R.drawable.preview_offline);									
								} else if (preview != null) {
									progress.setVisibility(View.GONE);
									img.setVisibility(View.VISIBLE);	

									rotateImageView(img, rotation);									
									img.setScaleType(ScaleType.CENTER_CROP);
									if(!vc.isPaid()){
										preview =  drawOverlayForUnpaidCamera(rotation, preview);
									}
									img.setImageBitmap(preview);
									isPreviewSetToView = true;
								} else {
									rotateImageView(img, 0);
									img.setScaleType(ScaleType.CENTER);
									img.setImageResource(R.drawable.preview_online);
								}
								TextView cst = (TextView)cil.findViewById(R.id.txtCameraStatus);
								cst.setTypeface(Typefaces.getRobotoRegular(this));
								String cameraStatusLine = vc.statusStr(this);
								
								TextView clive = (TextView)cil.findViewById(R.id.txtLive);
								clive.setTypeface(Typefaces.getRobotoMedium(this));
								
								// An empty status string means the camera is live. The status line
								// then shows the preview time instead, and a timestamp of 0 leaves
								// it blank.
								if (cameraStatusLine.equals("")) {
									clive.setVisibility(View.VISIBLE);
									
									long lastModified;
									// A bitmap from the disk cache is dated by its file's
									// modification time; otherwise the model's preview timestamp
									// is used.
									if (isPreviewFromCache && isPreviewSetToView) {
										lastModified = mFileCache.getFile(cameraTag).lastModified();
									} else {
										lastModified = vc.previewTimestamp();
									}
									
									if (lastModified > 0) {
										cameraStatusLine = getPreviewDateString(lastModified);
									}
								} else {
									clive.setVisibility(View.GONE);
								}
								cst.setText(cameraStatusLine);
								// New items are inserted at their roster position. Existing items
								// are moved only when their index differs from the wanted one.
								if (isNewCamera) {
									if (mIsPlainMode) {
										mLoutCameras.addView(cil, serverIndexForPlainMode);
									} else {
										items.addView(cil, j);
									}
								} else {
									// When the moved item had been the last child, the child now
									// at the last index gets its bottom border hidden.
									if (mIsPlainMode) {
										int cameraViewCount = mLoutCameras.getChildCount();
										int cameraViewOldIndex = mLoutCameras.indexOfChild(cil);
										
										if (cameraViewOldIndex != serverIndexForPlainMode) {
											mLoutCameras.removeView(cil);
											mLoutCameras.addView(cil, serverIndexForPlainMode);
											
											if (cameraViewOldIndex == cameraViewCount - 1) {
												mLog.debug("hiding bottom border for new last camera");
												
												try {
													mLoutCameras.getChildAt(cameraViewCount - 1).findViewById(R.id.bottom_border).setVisibility(View.INVISIBLE);
												} catch(Exception e) {
													mLog.error("exception hiding bottom border: " + e);
												}
												
											}
										}
									} else {
										int cameraViewCount = items.getChildCount();
										int cameraViewOldIndex = items.indexOfChild(cil);
										
										if (cameraViewOldIndex != j) {
											items.removeView(cil);
											items.addView(cil, j);
											
											// Two less than the child count is the index this code
											// treats as the group's last camera row.
											int lastViewIndexExcludingTxtNoCameras = cameraViewCount - 2;
											
											if (cameraCount <= collapsedServerGroupCameraCount()) {
											
												if (cameraViewOldIndex == lastViewIndexExcludingTxtNoCameras) {
													mLog.debug("hiding bottom border for new last camera in the server group");
													
													try {
														items.getChildAt(lastViewIndexExcludingTxtNoCameras).findViewById(R.id.bottom_border).setVisibility(View.INVISIBLE);
													} catch(Exception e) {
														mLog.error("exception hiding bottom border: " + e);
													}												
												}
												
											}
										}
									}
								}
							}
						}
						// The group's expansion state comes from its ServerStateInfo. A new group
						// is inserted at the server's roster index; an existing one is moved when
						// out of place.
						if (!mIsPlainMode) {
							boolean expanded = mStateInfoMap.get(sid).isExpanded();
							LinearLayout btnMore = (LinearLayout)sgl.findViewById(R.id.btnMore);
							updateMoreButton(expanded, btnMore, vs.objectCount());
							updateCameraItemsListHeight(expanded, sgl, vs.objectCount());
							if (isNewServer) {
								mLoutCameras.addView(sgl, i);
							} else if (mLoutCameras.indexOfChild(sgl) != i ) {
								mLoutCameras.removeView(sgl);
								mLoutCameras.addView(sgl, i);
							}
						}
						// Collected here so that preview timers start after the roster lock is
						// released.
						if (vs.isOnline()) {
							onlineServers.add(sid);
						}
						if (mIsDemo) {
							mIsPlainMode = true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mLog.error("exception in uiUpdate: " + e); 
			} finally {
				mRosterLock.readLock().unlock();
			}
			
			final int fServerCount = serverCount;
			// The timers start on a separate thread after the locks are released, each with a
			// random delay below 2 s when there are 5 or more servers.
			new Thread(new Runnable(){

				@Override
				public void run() {
					for (String sid : onlineServers) {
						long delay = 0;
						if (fServerCount >= STARTING_DELAY_UPDATES_FOR_SERVER_COUNT) {
							delay = (int)(Math.random() * UPD_DELAY_FOR_PREVIEW);
						}
						doStartPreviewUpdates(sid, delay, forceUpdatePreviews);										
					}
				}}
			).start();
		} finally {
			// The lock is released before the flag is cleared, so preview callbacks resume as soon
			// as both allow it.
			mUiUpdateLock.writeLock().unlock();
			mUiUpdateAwaitsLock = false;
			
			// Ends the pull-to-refresh loading state whether the update succeeded or threw.
			mLoutCamerasPullToRefreshContainer.completeRefresh();
		}
	}
	/**
	 * Total cameras over all roster servers, compared with the camera cache size in uiUpdate.
	 */
	private int camerasTotalCount() {
		int res = 0;
		if (mRoster != null) {
			int count = mRoster.objectCount();
			for (int i = 0; i < count; i++) {
				VideoServer vs = mRoster.objectAt(i);
				res += vs.objectCount();
			}
		}
		return res;
	}
	
	/**
	 * Counts the roster's online servers, or the cameras on them in the next helper.
	 */
	private int onlineServersTotalCount() {
		int res = 0;
		if (mRoster != null) {
			int count = mRoster.objectCount();
			for (int i = 0; i < count; i++) {
				VideoServer vs = mRoster.objectAt(i);
				res += vs.isOnline() ? 1 : 0;
			}
		}
		return res;
	}

	private int onlineServersCamerasCount() {
		int res = 0;
		if (mRoster != null) {
			int count = mRoster.objectCount();
			for (int i = 0; i < count; i++) {
				VideoServer vs = mRoster.objectAt(i);
				if (vs.isOnline()) {
					res += vs.objectCount();
				}
			}
		}
		return res;
	}

	/**
	 * Long and very long lists refresh every 5 minutes. Otherwise a high-speed connection gives 30
	 * s and anything else 60 s. RosterUpdTask and PreviewPullingTask call this on every tick and
	 * reschedule when the value changes.
	 */
	public static long getActualUpdInterval()
	{
		if ((mServerListSizeType == ServerListSizeType.SERVER_LIST_LONG) || (mServerListSizeType == ServerListSizeType.SERVER_LIST_VERY_LONG)) {
			return UPD_INTERVAL_LONG_LIST;
		}
		else {
			return NetworkAccessManager.hasHighspeedConnection() ? UPD_INTERVAL_WIFI : UPD_INTERVAL_MOBILE;
		}
	}

	/**
	 * Formats a preview time as the time followed by the word for today, or by the date on other
	 * days.
	 */
	private String getPreviewDateString(long ts) {
		Date previewDate = new java.util.Date(ts);
		
		String time = Utils.smartTimeString(this, previewDate);
		return time + " " + (DateUtils.isToday(ts) ? getString(R.string.todayWord) : DateTimeHelper.formatDate().format(previewDate));
	}
	
	/**
	 * A camera with no cache entry is treated as paid.
	 */
	private boolean cameraIsPaid(String cameraTag) {
		CachedCameraSettings s = mCachedCamerasSettings.get(cameraTag);
		return s == null ? true : s.mIsPaid;
	}
	/**
	 * Returns a new bitmap: the preview scaled to about 130 dp wide with its aspect kept, tinted
	 * with the overlay colour, with the icon drawn rotated about its own centre by the same angle
	 * and centred.
	 */
	private Bitmap drawOverlayForUnpaidCamera(int rotationAngle, Bitmap preview) {
		int width = preview.getWidth();
		int height = preview.getHeight();
		
		// Example: a 640×480 preview at density 1.5 gives a ratio of 195.5/640 ≈ 0.305. The
		// compound assignments truncate to int, giving 195×146.
		float ratio  = (130 * mDensity + 0.5f) / width;
		
		width *= ratio;
		height *= ratio;
		Bitmap bitmap = Bitmap.createScaledBitmap(preview, width, height, false);
		Canvas canvas = new Canvas(bitmap);
		int iconWidth = mCameraNotConfiguredIcon.getWidth();
		int iconHeight = mCameraNotConfiguredIcon.getHeight();
		
		Paint paint = new Paint();
		paint.setColor(mCameraNotConfiguredOverlayColor);

		canvas.drawRect(0, 0, width, height, paint);
		    
		Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Matrix matrix = new Matrix();
		// The icon is rotated about its own centre and then translated, so its centre lands on the
		// centre of the bitmap.
		matrix.setRotate(rotationAngle, iconWidth / 2, iconHeight / 2);
		matrix.postTranslate((width - iconWidth) / 2, (height - iconHeight) / 2);
		canvas.drawBitmap(mCameraNotConfiguredIcon, matrix, iconPaint);
		return bitmap;
	}
	
	/**
	 * Puts a fresh preview into the matching camera item on the main thread. A null bitmap shows
	 * the online placeholder. The preview time is shown only for paid cameras and only when
	 * positive.
	 */
	private void previewUpdate(String sid, Integer cid, Bitmap preview, long ts)
	{
		LinearLayout cil = null;
		
		
		String   cameraTag = getCameraTag(sid, cid);
		
		// The item is looked up in the layout that matches the current mode, so a preview for a
		// camera that is no longer shown is just logged.
		if (mIsPlainMode) {
			cil = (LinearLayout) mLoutCameras.findViewWithTag(cameraTag);
		} else {
			LinearLayout sgl = (LinearLayout) mLoutCameras.findViewWithTag(sid);
			if (sgl != null) {
				LinearLayout items = (LinearLayout)sgl.findViewById(R.id.loutItemList);
				cil = (LinearLayout)items.findViewWithTag(cameraTag);
			}
		}
		
		
		if (cil != null) {
			ProgressBar progress = (ProgressBar)cil.findViewById(R.id.progress);
			progress.setVisibility(View.GONE);
			ImageView img = (ImageView)cil.findViewById(R.id.imgPreview);
			img.setImageBitmap(null);
			img.setVisibility(View.VISIBLE);
			
			boolean isPaid = cameraIsPaid(cameraTag);
			// uiUpdate set the rotation tag when it created or updated this item.
			int rotation = (Integer) img.getTag();
			
			if (preview != null) {
				rotateImageView(img, rotation);
				
				img.setScaleType(ScaleType.CENTER_CROP);
				if(isPaid){
					img.setImageBitmap(preview);
				}
				else{
					img.setImageBitmap(drawOverlayForUnpaidCamera(rotation, preview));	
				}
							
			} else {
				rotateImageView(img, 0);
				img.setScaleType(ScaleType.CENTER);
				img.setImageResource(R.drawable.preview_online);
			}
			
			// Unpaid cameras keep their status line, so the overlay's meaning is not overwritten
			// with a time.
			if(isPaid){
				TextView cst = (TextView) cil.findViewById(R.id.txtCameraStatus);
				if (ts > 0) {
					String cameraStatusLine =  getPreviewDateString(ts);
					cst.setText(cameraStatusLine);
				}
			}
		} else {
			mLog.warn("Camera with server id " + sid + " and camera id " + cid + "was not found");
		}
	}
	
	/**
	 * Usage count stored under "sid_cid" in the "usageCounters" preferences, defaulting to 0.
	 */
	private int cameraUsages(String serverId, int cameraId) {
		String cameraAndServerId = serverId + "_" + cameraId;
		int usages = getSharedPreferences("usageCounters", Context.MODE_PRIVATE).getInt(cameraAndServerId, 0);
		return usages;
	}
	
	/**
	 * Installs a new roster from a callback thread. Under the write lock it builds a new state
	 * map, drops unwanted demo servers, carries previews over from the old model, sorts, replaces
	 * mRoster and the shared roster, and cancels timers of vanished servers. It then posts the UI
	 * update and the push flag to main-thread handlers.
	 */
	private void modelUpdate(ObjectsRoster<VideoServer> roster, boolean forceUpdatePreviews)
	{
		// Built fresh, so only servers in the new roster keep a state entry.
		Map<String, ServerStateInfo> state = new ConcurrentHashMap<String, ServerStateInfo>();
		int onlineServersCount = 0;
		boolean pushNotificationsOn = false;
		try
		{
			mRosterLock.writeLock().lock();
			
			ArrayList<Integer> toDelete = new ArrayList<Integer>();
			
			final int serversCount = roster.objectCount();
			
			final boolean initialExpanded;
			// A single server or the flat layout always starts expanded. Otherwise groups start
			// expanded only up to 10 cameras in total; for example, servers with 4, 4 and 3
			// cameras (11) start collapsed.
			if (!mIsPlainMode && serversCount != 1) {
				int totalCamerasCount = 0;
				for (int i = 0; i < serversCount; i++) {
					totalCamerasCount += roster.objectAt(i).objectCount();
				}
				initialExpanded = (totalCamerasCount <= CAMERAS_COUNT_FOR_AUTO_EXPANDING);
			} else {
				initialExpanded = true;
			}
			
			for(int i = 0; i < serversCount; ++i)
			{
				VideoServer vs = roster.objectAt(i);

				final String sid = vs.id();
				
				int camerasCount = vs.objectCount();
				
				// The demo hides offline servers and camera-type servers that have unpaid cameras.
				if (mIsDemo && (!vs.isOnline() || (vs.isCamera() && vs.hasNotPaidCameras()))) {
					toDelete.add(i);
				}
				
				for (int j = 0; j < camerasCount; j++) {
					VideoCamera camera = vs.objectAt(j);
					// Copies the stored usage counter into each camera; the counter feeds the
					// cached camera settings in uiUpdate.
					camera.setUsages(cameraUsages(sid, camera.id()));
				}
				
				// Known servers keep their state, so the expansion choice and the running preview
				// timer survive a refresh.
				if (mStateInfoMap.containsKey(vs.id())) {
					if (vs.isOnline()) {
						// Here we want to preserve preview but update camera state
						VideoServer vsOld = ZentaRixApplication.findServerById(vs.id(), mRoster);
						if (vsOld != null) {
							// The same server were in the roster previously 
							// and its preview data may be preserved
							for (int j = 0; j < camerasCount; ++j) {
								VideoCamera vcNew = vs.objectAt(j);
								VideoCamera vcOld = vsOld.findCameraById(vcNew.id());
								if (vcOld != null) {
									// The same camera were in the server previously
									// and it can have cached preview data
									if (vcNew.isOnline()) {
										// Only cameras online in the new roster inherit the old
										// bitmap and time, so the list keeps showing the last
										// image instead of a placeholder.
										vcNew.setPreview(vcOld.preview());
										vcNew.setPreviewTimestamp(vcOld.previewTimestamp());
									}
								}
							}
						}
					}
					state.put(vs.id(), mStateInfoMap.get(vs.id()));
				} else {
					state.put(vs.id(), new ServerStateInfo(initialExpanded));
				}
				
				vs.objectSort();
				if (!pushNotificationsOn && vs.hasPush()) {
					pushNotificationsOn = true;
				}
				if (vs.isOnline()) {
					onlineServersCount++;
				}
			}
			int i = 0;
			// Indices in toDelete ascend, and each removal shifts later entries left by one. For
			// example, [1, 3] removes index 1 and then index 3 − 1 = 2.
			for (int i_del: toDelete) {
				roster.objectRemove(i_del - (i++));
			}
			roster.objectSort();
			// HERE WE UPDATE ROSTER DATA IN THE SHARED STORAGE (!!!)
			mRoster = roster;

			// The application also keeps this roster; onNewIntent reads it back from there.
			ZentaRixApplication.updateRoster(roster);
			// Timers of servers missing from the new roster are cancelled before the old map is
			// replaced, since their entries would no longer be reachable.
			for (Map.Entry<String, ServerStateInfo> e : mStateInfoMap.entrySet()) {
				if (ZentaRixApplication.findServerById(e.getKey(), roster) == null) {
					e.getValue().cancelUpdates();
				}
			}
			mStateInfoMap = state;
			// Classifies the list only while its size class is still UNKNOWN.
			updateServerListMode(onlineServersCount);
			
		}
		finally 
		{
			mRosterLock.writeLock().unlock();
		}
		// Update UI according to the new model data
		mLog.debug("send message to mRosterUpdHandler");
		// uiUpdate must touch views, so it is posted to a main-thread handler; a forced update
		// carries what = 1.
		mRosterUpdater.update(forceUpdatePreviews);
		Message msg = Message.obtain(mHasPushHandler, 0, Boolean.valueOf(pushNotificationsOn));
		mHasPushHandler.sendMessage(msg);
	}
	
	/**
	 * Classifies by online server count, once per activity. For example, 8 gives NORMAL and 25
	 * gives LONG. 60 gives VERY_LONG when the heap limit is below 128 MiB and LONG otherwise, and
	 * 150 gives VERY_LONG.
	 */
	private void updateServerListMode(int onlineServersCount) {
		if (mServerListSizeType == ServerListSizeType.SERVER_LIST_UNKNOWN) {
			if (onlineServersCount <= 10) {
				mServerListSizeType = ServerListSizeType.SERVER_LIST_NORMAL;
			} else if (onlineServersCount <= 30) {
				mServerListSizeType = ServerListSizeType.SERVER_LIST_LONG;
			} else if (onlineServersCount <= 100) {
				// Between 31 and 100 servers, the heap limit picks between LONG and VERY_LONG.
				mServerListSizeType = (Runtime.getRuntime().maxMemory() < 128 * 1024 * 1024) ? ServerListSizeType.SERVER_LIST_VERY_LONG : ServerListSizeType.SERVER_LIST_LONG;
			} else {
				mServerListSizeType = ServerListSizeType.SERVER_LIST_VERY_LONG;
			}
			mLog.info("Online servers count: "+ onlineServersCount + ", server list type: " + mServerListSizeType);
		}
	}
	
	/**
	 * Logs out through the server when a session exists; otherwise it goes straight to the start
	 * screen.
	 */
	private void logOutAndFinish() {
		if (mCurrentSession !=null) {
			doLogout(mCurrentSession.sessionId());
		} else {
			mLog.warn("Uninitialized session info! Session has been lost.");
			LogoutHelper.goToStartScreen(this, "logout", null, true);
		}
	}

	/**
	 * Clears the stored session id, then sends the server either a device unregister request (when
	 * a GCM id exists) or a plain logout. Either way it ends on the start screen.
	 */
	private void doLogout(String sessionId)
	{
		// The session id is cleared first, so nothing started afterwards reuses it.
		ZentaRixApplication.updateSessionId("");
		
		boolean logoutNow = true;
		if (!mIsDemo && Build.VERSION.SDK_INT >= 8) {
			cancelNotifications();
			try {
				final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
				mLog.debug("RegId present: " + !regId.equals("")); 
				// With a registration id, the unregister request is sent instead of the logout
				// request.
				if (!regId.equals("")) {
					logoutNow = false;
					Bundle b = new Bundle();
					b.putString("sessionId", sessionId);
					b.putString("type", "android");
					b.putString("id", regId);
					ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_DEVICE_UNREGISTER, b, null);
				}
			} catch(Exception e) {
				mLog.error("GCM exception in doLogout: " + e);
				e.printStackTrace();				
			}
		}
		
		// Reached for the demo, on API below 8, with no GCM id, or when GCM threw.
		if (logoutNow) {
			Bundle b = new Bundle();
			b.putString("sessionId", sessionId);
			ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGOUT, b, null);
		}
		LogoutHelper.goToStartScreen(this, "logout", null, true);
	}
	
	/**
	 * Drops the cached session and returns to the start screen with the error.
	 */
	private void handleRelogin(ErrorDescription err){
		mLog.debug(null);
		ZentaRixApplication.cleanCachedSession(this);
		LogoutHelper.goToStartScreen(this, "error", err, false);
	}
	
	/**
	 * Resets the push counters and removes the four kinds of event notification.
	 */
	private void cancelNotifications() {
		GCMIntentService.clearNotificationCounters();
		if (android.content.Context.NOTIFICATION_SERVICE != null) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(ns);
			nm.cancel(GCMIntentService.MOTION_EVENT_TYPE);
			nm.cancel(GCMIntentService.SOUND_EVENT_TYPE);
			nm.cancel(GCMIntentService.NETWORK_EVENT_TYPE);
			nm.cancel(GCMIntentService.UNKNOWN_EVENT_TYPE);
		}
	}
	
	/**
	 * Starts a roster request and registers a listener for its result. Success is applied only
	 * while updates are allowed and reschedules the roster timer. A bad session triggers a
	 * re-login, a relogin error returns to the start screen, and other errors show the retry
	 * state.
	 */
	private void doUpdateRoster(String sessionId, final boolean forceUpdatePreviews)
	{
		mLog.debug("Starting roster update...");
		Bundle b = new Bundle();
		b.putString("sessionId", sessionId);
		Long trackedRequest = ServiceManager.getInstance().getNextId();
		// With an invalid token nothing is requested and no listener is stored.
		if(trackedRequest != RequestService.TOKEN_INVALID)
		{
			storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener(){
				
				private boolean mOverlayTutorialShown;
				
				@Override
				public void finishRequestHandling(Long who, boolean success, Bundle result)
				{					
					ErrorDescription err = null;
					if(success)
					{
						synchronized (mUpdLock)
						{
							// A roster arriving after onStop is dropped. Accepting it records the
							// time and ensures a timer exists; doStartRosterUpdates does nothing
							// if one is already scheduled.
							if (mUpdAllowed)
							{
								Date rosterPrevUpdate = new Date(mRosterLatestUpd);
								mLog.debug("A new roster has arrived! prev=" + rosterPrevUpdate);
								mRosterLatestUpd = System.currentTimeMillis();
								doStartRosterUpdates(getActualUpdInterval());
								// The roster is read from the result bundle's "reqResult" entry.
								ObjectsRoster<VideoServer> or = (ObjectsRoster<VideoServer>)result.getParcelable("reqResult");
								mLog.debug("update model success roster update");
								modelUpdate(or, forceUpdatePreviews);
							}
						}
					}
					else
					{
						try {
							err = (ErrorDescription)result.getParcelable("reqError");
							// Bad session and relogin return early, so neither the retry state nor
							// the tutorial is shown for them. A missing error object throws and is
							// logged like any other failure.
							if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL) {
								if (err.code() == ErrorDescription.API_ERR_BAD_SESSION) {
									requestNewSession();
	            					return;
								} else if (err.code() == ErrorDescription.API_ERR_RELOGIN) {
									handleRelogin(err);
	            					return;
								} else {
									mLog.error("unexpected error code " + err.code() + " for error type " + err.type());
								}
							} else if ((err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) && (err.code() >= 500)) {
								mLog.error(String.format("Servers list update HTTP error: %d", err.code()));
							} else {
								mLog.error("unexpected error type " + err.type());
							}
						}
						catch (Exception e) {
							mLog.error("exception processing load roster error: " + e);
						}
						// The failure state is applied on the main thread, since the callback may
						// run elsewhere.
						runOnUiThread(new Runnable(){
						@Override
						public void run() {
							mTxtLoadingRoster.setText(getResources().getString(R.string.vCameras_errorLoadingRoster));
							mBtnTryAgain.setVisibility(View.VISIBLE);
							mLog.debug("gone mProgressLoadingRoster on fail roster update");
							mProgressLoadingRoster.setVisibility(View.GONE);
						}});
					}
					// The tutorial is shown at most once per request listener, after a success or
					// a failure that reached the retry state.
					if (!mOverlayTutorialShown) {
						mOverlayTutorialHelper.show("OVERLAY_CAMERAS_TUTORIAL_SHOWN_KEY");		
						mOverlayTutorialShown = true;
					}
				}
			});
			ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST, b, this);
		}
	}
	
	/**
	 * Re-authenticates with cached credentials. Without them, the start screen opens with a
	 * no-session error.
	 */
	protected void requestNewSession() {
    	ZentaRixApplication.cleanCachedSession(this);
		String login = ZentaRixApplication.getCachedLogin(this);
    	String password = ZentaRixApplication.getCachedPassword(this);

    	if ((login != null) && (password != null)) {
    		doLoginWithCredentials(login, password);
    	} else {
    		ErrorDescription err = new ErrorDescription(ErrorDescription.ErrorType.ERR_LOGICAL, 0, getString(R.string.vEvents_errTitle), getString(R.string.vEvents_errMsgNoSession), null);
    		LogoutHelper.goToStartScreen(this, "error", err, false);
    	}
	}
	
	/**
	 * Starts the login request and opens a non-cancellable progress screen tracking it. The new
	 * session returns through onActivityResult under TRACK_LOGIN_REQUEST.
	 */
	private void doLoginWithCredentials(String login, String password) {
		Bundle b = new Bundle();
		b.putString("login", login);
		b.putString("password", password);
		b.putString("clientType", "android");
		b.putString("clientVersion", ZentaRixApplication.getVersion());
		Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN, b, null);
		if (trackedRequest != RequestService.TOKEN_INVALID) {
			Intent i = new Intent(this, ProgressController.class);
			i.putExtra("cancel", false);
			i.putExtra("reqId", trackedRequest);
			i.putExtra("reqMessage", getString(R.string.vEvents_msgSigningIn));
			// When the runService token is invalid, no progress screen opens and the session stays
			// cleared.
			startActivityForResult(i, TRACK_LOGIN_REQUEST);
		}
	}

	/**
	 * Requests previews for a batch of cameras on one server and marks the server as updating. The
	 * callback rebuilds the batch from the stored context bundle and posts one preview message per
	 * camera found in the current roster.
	 */
	private void doUpdateCameraPreview(String sessionId, final String sid, final int[] cameraIds, final int count)
	{
		Bundle b = new Bundle();
		b.putString("sessionId", mCurrentSession.sessionId());
		b.putString("sid", sid);		
		b.putInt("count", count);
		b.putIntArray("cid", cameraIds);
		Long trackedRequest = ServiceManager.getInstance().getNextId();
		if(trackedRequest != RequestService.TOKEN_INVALID)
		{
			mLog.debug("preview_upd started");
			storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener(){
				@Override
				public void finishRequestHandling(Long who, boolean success, Bundle result)
				{
					// Send message to previews update queue
					mLog.debug("preview_upd received: " + result);
					// The server id, count and camera ids are read back from the context stored
					// with the request.
					Bundle cnxt = removeContextInfo(who);
					String sid = cnxt.getString("sid");					
					int count = cnxt.getInt("count");
					int[] arr_cid = cnxt.getIntArray("cid");
					VideoServer vs = null;
					try
					{
						mRosterLock.readLock().lock();
						// The server is looked up in the current roster, which may have been
						// replaced since the request began.
						vs = ZentaRixApplication.findServerById(sid, mRoster);
					}
					finally
					{
						mRosterLock.readLock().unlock();
					}
					
					// On failure, a relogin error clears the session. Otherwise each camera gets a
					// message with no bitmap and its old timestamp, so its item shows the online
					// placeholder.
					if (!success) {
						ErrorDescription err = (ErrorDescription)result.getParcelable("reqError");
						if ((err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) && (err.code() == ErrorDescription.HTTP_ERR_RELOGIN)) {								
							handleRelogin(err);
						} else {
							if (vs != null) {
								for (int k = 0; k < count; k++) {
									Integer cid = arr_cid[k];
									VideoCamera vc = vs.findCameraById(cid);
									if (vc != null) {
										Bundle b = new Bundle();
										b.putString("sid", sid);
										b.putInt("cid", cid);
										b.putLong("timestamp", vc.previewTimestamp());
										Message upd = Message.obtain(mPreviewUpdHandler, 0, b);
										mPreviewUpdHandler.sendMessage(upd);
									}
								}							
							}
						}
					} else {
						
						List<CameraBinaryPreview> arr_pv;
						// A single-camera request returns one parcelable and a batch returns a
						// list. The sizes must match, because results pair with ids by index.
						if (count == 1) {
							arr_pv = new ArrayList<CameraBinaryPreview>();
							arr_pv.add((CameraBinaryPreview)result.getParcelable("reqResult"));
						} else {
							arr_pv = result.getParcelableArrayList("reqResult");
						}
						if ((arr_pv != null) && (arr_pv.size() == count)) {
							if (vs != null) {
								ServerStateInfo	ssi = mStateInfoMap.get(sid);
								for (int k = 0; k < count; k++) {
									Integer cid = arr_cid[k];
									VideoCamera vc = vs.findCameraById(cid);
									if (vc != null) {
										// Each camera found resets the server's latest preview
										// time, which onStart uses to decide when to poll again.
										ssi.resetLatestUpd();
										CameraBinaryPreview pv = arr_pv.get(k);
										vc.setPreview(pv);
										vc.setPreviewTimestamp(System.currentTimeMillis());
										Bundle b = new Bundle();
										b.putString("sid", sid);
										b.putInt("cid", cid);
										b.putParcelable("preview", pv);
										b.putLong("timestamp", vc.previewTimestamp());
										try {
											// Waits in 100 ms steps while uiUpdate holds or wants
											// the write lock, then posts under the read lock.
											while (mUiUpdateAwaitsLock)
											{
												try
												{
													Thread.sleep(100);
												}
												catch (InterruptedException e)
												{
												}												
											}
											mUiUpdateLock.readLock().lock();											
											Message upd = Message.obtain(mPreviewUpdHandler, 0, b);
											mPreviewUpdHandler.sendMessage(upd);											
										}
										finally {
											mUiUpdateLock.readLock().unlock();
										}
									}
								}
								// Clears the in-flight mark only after a well-formed success; in
								// other cases it lapses after REQUEST_TIMEOUT.
								ssi.updateDone();
							}

						} else {
							mLog.error("wrong preview array size: " + (arr_pv == null ? "null" : arr_pv.size()) + ", must be: " + count);
						}						
					}
				}
			});
			ServerStateInfo	ssi = mStateInfoMap.get(sid);
			ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERA_PREVIEW, b, this);				
			// Marks the server as updating right after the request is started.
			ssi.updateStarted();
		}
	}
	
	/**
	 * Opens the player for a camera found in the current roster, passing the session, demo flag,
	 * server, camera and cached preview. Unknown ids do nothing.
	 */
	private void doStartPlayback(String sid, Integer cid)
	{
		VideoServer vs = null;
		try
		{
			mRosterLock.readLock().lock();
			vs = ZentaRixApplication.findServerById(sid, mRoster);
		}
		finally
		{
			mRosterLock.readLock().unlock();
		}
		
		if(vs != null)
		{
			VideoCamera vc = vs.findCameraById(cid);
			if(vc != null)
			{
				Intent i = new Intent(this, PlayerController.class);
				i.putExtra("sessionId", mCurrentSession.sessionId());
				i.putExtra("isDemo", mIsDemo);
				i.putExtra("server", vs);
				i.putExtra("camera", vc);
				if (vc.preview() != null) {
					i.putExtra("preview", vc.preview()	);
				}
				startActivityForResult(i, TRACK_PLAYER);
			}
		}
	}

	private Timer mRosterUpdTimer;
	
	/**
	 * Creates the roster timer only when none exists, so changing its delay requires
	 * resetRosterUpdScheduler first. The interval is fixed at schedule time, and RosterUpdTask
	 * detects later changes.
	 */
	@NotThreadSafe(comment="Any call needs to be guarded by the upd lock.")
	private void doStartRosterUpdates(long delay) {
		if (mRosterUpdTimer == null) {
			final long interval = getActualUpdInterval();
			mRosterUpdTimer = new Timer();
			// The first run comes after delay, then repeats every interval.
			mRosterUpdTimer.schedule(new RosterUpdTask(interval), delay, interval);
		}
	}
	/**
	 * Cancels and drops the roster timer, so the next doStartRosterUpdates creates a new one.
	 */
	@NotThreadSafe(comment="Any call needs to be guarded by the upd lock.")
	private void resetRosterUpdScheduler() {
		if (mRosterUpdTimer != null) {
			mRosterUpdTimer.cancel();
			mRosterUpdTimer.purge();
			mRosterUpdTimer = null;
		}
	}

	/**
	 * Does nothing for unknown servers or while a request is in flight. An active timer is kept
	 * unless forced; forcing cancels it and starts a new one with no delay.
	 */
	@NotThreadSafe(comment="Any call needs to be guarded by the roster lock.")
	private void doStartPreviewUpdates(String sid, long delay, boolean forced)
	{
		ServerStateInfo si = mStateInfoMap.get(sid);
		// isUpdating is checked first, so even a forced start waits until the current request ends
		// or times out.
		if ((si != null) && !si.isUpdating() && (!si.isActive() || forced)) {
			if (forced) {
				delay=0;
				si.cancelUpdates();
			}
			long interval = getActualUpdInterval();
			Timer pvt = new Timer();
			si.setTimer(pvt);
			pvt.schedule(new PreviewPullingTask(sid, interval), delay, interval);
		}
	}


	/**
	 * The flat layout applies only outside the demo, when no server has more than one camera and
	 * at least one camera exists. For example, servers with 1, 0 and 1 cameras are flat, 1 and 2
	 * are grouped, and all empty is grouped.
	 */
	private boolean isPlainMode() {
		if (mIsDemo) {
			return false;
		}
		boolean plainMode = true;
		int totalCameraCount = 0;
		if (mRoster != null) {
			int count = mRoster.objectCount();
			for (int i = 0; i < count; i++) {
				int cameraCount = mRoster.objectAt(i).objectCount();
				if (cameraCount > 1) {
					plainMode = false; 
					break;
				}
				totalCameraCount += cameraCount;
			}
		}
		// A roster with no cameras, or whose first server has more than one, keeps the group
		// layout.
		if (totalCameraCount == 0) {
			plainMode = false;
		}
		return plainMode;
	}

	/**
	 * On API 11 and above the view's rotation property is set. Older systems use a zero-length
	 * rotate animation that holds its end state.
	 */
	@SuppressLint("NewApi")
	private void rotateImageView(ImageView img, int angle) {
		if (Build.VERSION.SDK_INT < 11) {
			 // The animation runs from angle + 1 to angle around the view centre; with fillAfter
			 // and zero duration it just holds the target angle.
			 RotateAnimation animation = new RotateAnimation(angle + 1, angle, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f );
				
			//Fix rotation if we use animation
			 animation.setFillAfter(true);
			 animation.setDuration(0);
			 img.startAnimation(animation);	 	
		} else {
			img.setRotation(angle);
		}
	}

	/**
	 * Periodic roster fetch. When the interval has changed since it was scheduled, it replaces its
	 * own timer with one at the new interval that fetches at once; otherwise it fetches the
	 * roster.
	 */
	private class RosterUpdTask extends TimerTask
	{
		private long mPrevInterval;
		
		public RosterUpdTask(long interval)
		{
			super();
			if (interval <= 0) {
				throw new IllegalArgumentException();
			}
			mPrevInterval = interval;
		}
		
		@Override
		public void run()
		{
			long currentInterval = getActualUpdInterval();
			// For example, when the list was just classed as long, the interval moves from 30 s to
			// 5 minutes and the timer is rebuilt.
			if (mPrevInterval != currentInterval) {
				mPrevInterval = currentInterval;
				synchronized (mUpdLock)
				{
					// The reset cancels the timer running this task. The new timer's first run
					// sees a matching interval and fetches.
					resetRosterUpdScheduler();
					doStartRosterUpdates(0);
				}
			} else {
				mLog.debug("doUpdateRoster in RosterUpdTask.run");
				doUpdateRoster(mCurrentSession.sessionId(), false);
			}
		}
	}
	
	/**
	 * Periodic preview pull for one server. It reschedules itself when the interval changes, skips
	 * collapsed groups that show no cameras, and splits the visible online cameras into batches of
	 * BATCH_REQ_SIZE ids, one request per batch.
	 */
	private class PreviewPullingTask extends TimerTask
	{
		private String mServerId;
		private long mPrevInterval;
		/**
		 * Guards against this task running again while an earlier run is still inside run().
		 */
		private volatile boolean mIsRunning = false;

		public PreviewPullingTask(String sid, long interval)
		{
			super();
			if (sid == null) {
				throw new IllegalArgumentException();
			}
			if (interval <= 0) {
				throw new IllegalArgumentException();
			}
			mServerId = sid;
			mPrevInterval = interval;
		}
		
		@Override
		public void run() {
			// A run that finds the flag already set returns at once.
			if (!mIsRunning) {
				try {
					mIsRunning = true;
					long currentInterval = getActualUpdInterval();
					// An interval change forces a restart, which cancels this timer and schedules
					// a new task at the new interval.
					if (mPrevInterval != currentInterval) {
						mPrevInterval = currentInterval;
						try
						{
							mRosterLock.readLock().lock();
							doStartPreviewUpdates(mServerId, 0, true);
						}
						finally
						{
							mRosterLock.readLock().unlock();
						}					
					} else {
						List<List<Integer>> reqGroups = null;
						// pull camera previews for cameras in the specific server
						boolean isExpanded = false;
						VideoServer vs = null;
						
						ServerStateInfo si = null;
						try
						{
							mRosterLock.readLock().lock();
							si  = mStateInfoMap.get(mServerId);
							if (si != null) {
								isExpanded = si.isExpanded();
							}
							vs = ZentaRixApplication.findServerById(mServerId, mRoster);
						}
						finally
						{
							mRosterLock.readLock().unlock();
						}
						
						// The task stops when the server has left the roster, or when its group is
						// collapsed and shows no rows.
						if (vs == null || (!isExpanded && collapsedServerGroupCameraCount() == 0)) {
							// Server no more in the roster or no previews are visible
							return;
						}
						
						if (vs.isOnline()) {
							mLog.debug(String.format("Server %s: pulling previews...", mServerId));
							int serverCount = vs.objectCount();
							
							// Batch count is the camera count divided by 8, rounded up; for
							// example, 19 cameras give 3 batches.
							int groupsCount = serverCount / BATCH_REQ_SIZE;
							if (serverCount % BATCH_REQ_SIZE != 0) {
								groupsCount++;
							}
							
							if (groupsCount != 0) {
								reqGroups = new ArrayList<List<Integer>>();
							}
							
							int camerasCount = 0;
	
							
							for (int i = 0; i < groupsCount; i++) {
								
								List<Integer> cameraIdList = new ArrayList<Integer>(); 
								
								// Collapsed groups stop after the visible row count. For example,
								// with 3 rows the indices 0, 1 and 2 are read, and then both loops
								// end. Offline cameras still count toward that limit but are not
								// requested.
								for (int j = 0; j < BATCH_REQ_SIZE;) {
									VideoCamera vc = vs.objectAt(i * BATCH_REQ_SIZE + j);
									if (vc != null && vc.isOnline()) {
										cameraIdList.add(vc.id());
									}
									camerasCount++;
									// Expanded groups fill each batch with 8 slots; collapsed ones
									// leave the inner loop once the visible rows have been
									// counted.
									if (isExpanded || camerasCount < collapsedServerGroupCameraCount()) {
									    j++;
									} else {
										break;
									}
								}
								
								reqGroups.add(cameraIdList);
								
								// The outer loop stops as soon as the collapsed rows are covered,
								// so only the first batch is built.
								if (!isExpanded && camerasCount >= collapsedServerGroupCameraCount()) {
									break;
								}
								
							}
						} else {
							// An offline server's polling is stopped; uiUpdate restarts it once
							// the server is back online.
							if (si != null) {
								si.cancelUpdates();
							}
						}
						if (reqGroups == null) {
							return;
						}
						
						// Each batch is sent as its own preview request.
						for (int i = 0; i < reqGroups.size(); i++) {
							Integer[] arr_cid = new Integer[reqGroups.get(i).size()];
							reqGroups.get(i).toArray(arr_cid);
							doUpdateCameraPreview(mCurrentSession.sessionId(), mServerId, ArrayUtils.toPrimitive(arr_cid), arr_cid.length);
						}
					}
				} finally {
					mIsRunning = false;
				}
			} else {
				return;
			}
		}
		
	}
	
	/**
	 * Runs on the main thread: caches a received bitmap under the camera tag, then hands it and
	 * its timestamp to previewUpdate.
	 */
	private final Handler mPreviewUpdHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = (Bundle) msg.obj;
			String sid = b.getString("sid");
			Integer cid = b.getInt("cid", -1);
			CameraBinaryPreview pv = b.getParcelable("preview");
			long ts = b.getLong("timestamp");
			Bitmap bitmap = null;
			if (pv != null) {
				bitmap = pv.bitmap();
			} 
			// Messages without a bitmap leave the file cache untouched and show the placeholder.
			if (bitmap != null) {
				mFileCache.cacheBitmap(getCameraTag(sid, cid), bitmap);
			}
			
			previewUpdate(sid, cid, bitmap, ts);
		}
	};
	
	/**
	 * Moves the UI rebuild onto the main thread. modelUpdate runs on a request callback thread,
	 * and uiUpdate must touch views.
	 */
	class RosterUpdater {
		private Handler mRosterUpdHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				mLog.debug("handleMessage on mRosterUpdHandler");
				uiUpdate(msg.what != 0);
			}
		};
		
		void update(boolean forceUpdatePreviews) {
			// The force flag travels as the message code: 1 forces preview restarts and 0 does
			// not.
			mRosterUpdHandler.sendEmptyMessage(forceUpdatePreviews ? 1 : 0);
		}
		
	}
	private RosterUpdater mRosterUpdater = new RosterUpdater();
	
	/**
	 * Records whether any server has push enabled. When the value changes and a push error is
	 * waiting, the error is shown once and cleared.
	 */
	private final Handler mHasPushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			Boolean hasPush = (Boolean)msg.obj;
			// The Boolean is compared with the boolean field by unboxing, so equal values never
			// trigger the pending message.
			if (hasPush != mHasPush) {
				mHasPush = hasPush;
				if (mPushRegisterErrorReceived && mPushRegisterErrorMessage != null) {
					showMessage(getString(R.string.errTitleUnknownError), mPushRegisterErrorMessage);
					mPushRegisterErrorReceived = false;
					mPushRegisterErrorMessage = null;
				}
			}
		}
	};
	
	/**
	 * Shows a non-cancelable message dialog with an OK button.
	 *
	 * @param title title of the dialog.
	 * @param message message to be displayed.
	 */
	private void showMessage(String title, String message) {
		// The dialog cannot be dismissed by back or outside taps; only its OK button closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.vError_btnOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}



	
	/**
	 * Push registration task started by registerGcm. onPostExecute clears it, and onDestroy
	 * cancels it if it is still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask = null;
	/**
	 * Receives push registration messages. When push is already known to be on they are shown at
	 * once; otherwise the latest one is kept for mHasPushHandler.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String newMessage = intent.getStringExtra("message");
				// Each new message overwrites any pending one, so only the latest is shown later.
				if (mHasPush) {
					showMessage(getString(R.string.errTitleUnknownError), newMessage);
					mPushRegisterErrorReceived = false;
					mPushRegisterErrorMessage = null;
				} else {
					mPushRegisterErrorReceived = true;
					mPushRegisterErrorMessage = newMessage;
				}
			}
		}
	};
}
