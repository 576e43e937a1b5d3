/*
 * Runs the fourth setup-wizard screen, which waits until the camera named in the launch intent
 * shows up ready in the server roster, then opens the camera list or hands an error code to
 * WizardStep5Controller. The camera's status can come from the launch intent, from a
 * CAMERA_STATUS_ACTION broadcast, or from the bound QrcodeHttpService. A positive status starts a
 * loop that fetches the roster through ServiceManager every 5 seconds and feeds each reply to
 * mRosterHandler. The camera opens only after two successful matches, while a two-minute timer
 * ends the wait unless the server's status flags gain new bits. Session errors go through a
 * re-login tracked by ProgressController.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.SessionInfo;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.QrcodeHttpService;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.obratec.camera.R;

public class WizardStep4Controller extends TrackingActionBarActivity {

    private final Logger mLog = Logger.getLogger(WizardStep4Controller.class);
    /**
     * 120000 ms; the timer is restarted with this full span whenever the observed server makes
     * progress, and again on resume.
     */
    private static final int WAIT_TIMEOUT = 2 * 60 * 1000; // 2 min
    /**
     * The four STEP4_ERR codes are passed as "reqError" to WizardStep5Controller, replacing any
     * error code taken from a camera notification.
     */
    public static final int STEP4_ERR_ROSTER = 90000;
    public static final int STEP4_ERR_SESSION = 90001;
    public static final int STEP4_ERR_NO_CREDENTIALS = 90002;
    public static final int STEP4_ERR_TIMEOUT = 90003;

    /**
     * Single-bit flags OR-ed into mServerStatusFlags; for example 1|4|2 = 7 means personalized,
     * one camera, online.
     */
    private static final int IV_SERVER_PERSONALIZED = 1;
    private static final int IV_SERVER_ONLINE = 2;
    private static final int IV_SERVER_HAS_CAMERA = 4;
    private static final int IV_SERVER_GOOD_IP =  8;
    private static final int IV_SERVER_CAMERA_ONLINE = 16;

    /**
     * Only ever gains bits, because each poll starts from the current value and only ORs more in,
     * so a change always means new progress.
     */
    private int mServerStatusFlags = 0;

    private final int TRACK_LOGIN_REQUEST = 1;

    // Camera info from QR code
    private String mCameraName = "";
    private String mCameraIp = "";
    private int mStatus = 0;
    private int mErrorCode = 0;

    private VideoServer boundCameraServer = null;
    private QrcodeHttpService mHttpService = null;
    private boolean mServiceBound = false;

    private boolean mCameraStatusReceived = false;
    /**
     * Counts polls that found the camera fully ready; it is never reset, so the two required
     * successes need not be consecutive.
     */
    private int mSuccessFoundCount = 0;

    private PowerManager.WakeLock mWakeLock;

    private AtomicBoolean mObservingRoster = new AtomicBoolean(false);

    private Timer mTimeoutTimer = null;

    /**
     * Created on the activity's thread; it runs roster polls, retry delays and the timeout's
     * posted runnable, so all of them run on that thread.
     */
    private Handler mWaitCameraHandler = new Handler();
    AsyncTask<Void,Void,Void> mCheckServerTask = null;

    /**
     * Set true each time observation starts and cleared by openCamera, so CamerasListController is
     * launched at most once per observation start.
     */
    private AtomicBoolean mAllowOpenCamera = new AtomicBoolean(false);

    private Runnable mRosterUpdateRunnable = new Runnable(){

        @Override
        public void run() {
            updateRoster();
        }

    };

    /**
     * Receives rosters posted by updateRoster's listener and decides whether to keep polling,
     * restart the timeout or open the camera.
     */
    protected Handler mRosterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ObjectsRoster<VideoServer> roster = (ObjectsRoster<VideoServer>)msg.obj;
            boolean success = false;
            if (roster != null) {
                // The fetched roster is handed to the application before any matching, even when
                // the camera isn't found.
                ZentaRixApplication.updateRoster(roster);
                int serverCount = roster.objectCount();
                for (int i = 0; i < serverCount; i++) {
                    VideoServer server = roster.objectAt(i);
                    boolean serverPersonalized = server.name().equals(mCameraName);
                    // Requires exactly one camera; a server with two cameras never matches.
                    boolean serverHasCamera = server.objectCount() == 1;
                    boolean serverOnline = server.isOnline();
                    boolean serverGoodIP = server.localIp() != null &&
                            mCameraIp != null &&
                            server.localIp().equals(mCameraIp);

                    // Starts from the flags seen so far, so bits from earlier polls or from other
                    // servers are kept.
                    int newServerStatusFlags = mServerStatusFlags;

                    // Flags are recorded only for the server whose name equals mCameraName; other
                    // servers in the roster never change them.
                    if (serverPersonalized) {
                        newServerStatusFlags |= IV_SERVER_PERSONALIZED;
                        if (serverHasCamera) {
                            newServerStatusFlags |= IV_SERVER_HAS_CAMERA;
                        }
                        if (serverOnline) {
                            newServerStatusFlags |= IV_SERVER_ONLINE;
                        }
                        if (serverGoodIP) {
                            newServerStatusFlags |= IV_SERVER_GOOD_IP;
                        }
                    }

                    // IV_SERVER_GOOD_IP is tracked for timeout restarts but plays no part in this
                    // check.
                    boolean check = serverPersonalized && serverHasCamera && serverOnline;

                    mLog.debug(String.format("Checking roster: server name = \"%s\", binding camera = \"%s\", " +
                                    "cameras count = %d, isOnline = %s, localIP = \"%s\", bindedIP = \"%s\", " +
                                    "check result = %s; server version = %s",
                            server.name(), mCameraName, server.objectCount(), server.isOnline() ? "online" : "offline",
                            server.localIp(), mCameraIp, check ? "TRUE" : "FALSE", server.currentVersion()));

                    if (serverHasCamera && serverPersonalized) {
                        // Реально найдена камера с именем info.personalization
                        mLog.info("Found camera with name " + server.name() + " and IP " + server.localIp() + " in roster");
                        VideoCamera camera = server.objectAt(0);
                        if (camera.isOnline()) {
                            newServerStatusFlags |= IV_SERVER_CAMERA_ONLINE;
                            // Success also needs the camera itself online, so the full test is
                            // name match, one camera, server online and camera online. The break
                            // stops the scan at the first such server and skips its flag
                            // bookkeeping.
                            if (check) {
                                boundCameraServer = server;
                                success = true;
                                mSuccessFoundCount++;
                                break;
                            }
                        } else {
                            mLog.debug("Camera status is still offline");
                        }

                        mLog.debug(String.format("Camera %s is %s", camera.name(), (camera.isPaid() ? "paid" : "not paid")));
                    }

                    // Example: the old flags are 5 (personalized, one camera) and the server now
                    // reports online, giving 7. The flags differ, so they are stored and the
                    // two-minute timeout starts over.
                    boolean statusChanged = mServerStatusFlags != newServerStatusFlags;
                    if (!success && serverPersonalized && statusChanged) {
                        mLog.debug(String.format("Server status flags changed, let's wait more... (old = %d, new = %d)", mServerStatusFlags, newServerStatusFlags));
                        mServerStatusFlags = newServerStatusFlags;
                        restartTimeoutTimer();
                    }
                }
            }

            // The first success still schedules another poll, and only a second success opens the
            // camera. For example, poll 1 matches (count 1) and waits 5 s, then poll 2 matches
            // (count 2) and opens it.
            if (!success || mSuccessFoundCount < 2) {

                if (success) {
                    mLog.debug("Camera added successfully, but need to wait more");
                }

                // A null roster also lands here, so polling simply continues.
                mWaitCameraHandler.postDelayed(mRosterUpdateRunnable, 5000);
            } else {
                stopTimeoutTimer();
                // Stopping the HTTP service first means no camera notification can arrive after
                // the camera has been opened.
                stopHttpServer();
                openCamera();
            }
        }
    };

    /**
     * Registered only in onResume while no camera status is known. Missing extras default to 0,
     * and a status of 0 or less leads to the error screen.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //получаем информацию по подключаемой камере
            if (intent != null) {
                mCameraIp = intent.getStringExtra("ip");
                mStatus = intent.getIntExtra("status", 0);
                mErrorCode = intent.getIntExtra("reqError", 0);
                mCameraStatusReceived = true;

                mLog.debug(String.format("Received notification: ip = %s, status = %d, error = %d",
                        mCameraIp, mStatus, mErrorCode));

                // Once a notification arrives, the HTTP service is no longer needed, so it is
                // unbound and stopped.
                stopHttpServer();

                if (mStatus > 0) {
                    startObserveRoster();
                } else {
                    openErrorScreen();
                }
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread after WAIT_TIMEOUT with no progress, and reports
            // STEP4_ERR_TIMEOUT to WizardStep5Controller from the main thread unless the timer
            // was stopped meanwhile.
            mWaitCameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTimeoutTimer != null) {
                        mErrorCode = STEP4_ERR_TIMEOUT;
                        openErrorScreen();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug(null);

        // All four extras are required; without them the screen finishes without showing anything.
        if (!parseIntent(getIntent())) {
            mLog.error("Not enough setup information supplied.");
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Acquired in onStart and released in onStop so the screen stays bright while the user
            // waits.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WizardStep4Controller");

            setContentView(R.layout.wizard_step4);

            uiConfigure();

            // A non-empty IP in the intent means the camera status is already known. Otherwise the
            // roster is watched anyway while the HTTP service waits for a notification.
            if (mCameraStatusReceived) {
                if (mStatus > 0) {
                    startObserveRoster();
                } else {
                    openErrorScreen();
                }
            } else {
                startObserveRoster();
            }

            mTimeoutTimer = new Timer();
            mTimeoutTimer.schedule(new TimeoutTask(), WAIT_TIMEOUT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLog.debug(null);
        mWakeLock.acquire();

        // The HTTP service is bound only while no camera status is known, so a status given in the
        // intent never starts it.
        if (!mCameraStatusReceived) {
            startHttpServer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLog.debug(null);
        mWakeLock.release();
        // Only unbinds, so a service that was also started keeps running until stopHttpServer is
        // called.
        unbindHttpServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLog.debug(null);

        if (!mCameraStatusReceived) {
            // Picks up a notification the bound service received while this screen was inactive.
            // If the service is not connected yet, the broadcast receiver is registered instead.
            mCameraStatusReceived = ((mHttpService != null) && mHttpService.notificationReceived());

            if (mCameraStatusReceived) {
                mCameraIp = mHttpService.cameraIP();
                mStatus = mHttpService.status();
                mErrorCode = mHttpService.errorCode();
                mCameraStatusReceived = true;

                mLog.debug(String.format("Received notification while app was inactive: ip = %s, status = %d, error = %d",
                        mCameraIp, mStatus, mErrorCode));

                stopHttpServer();
                if (mStatus > 0) {
                    startObserveRoster();
                } else {
                    openErrorScreen();
                }
            } else {
                registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.CAMERA_STATUS_ACTION));
                startObserveRoster();
            }
        } else {
            // A known non-positive status has already opened the error screen, so nothing is
            // restarted for it.
            if (mStatus > 0) {
                startObserveRoster();
            }
        }

        // onPause clears the timer, so every resume grants a fresh two-minute wait.
        if (mTimeoutTimer == null) {
            restartTimeoutTimer();
        }
    }

    @Override
    protected void onPause() {
        mLog.debug(null);
        stopTimeoutTimer();
        // Also removes any timeout runnable already posted to mWaitCameraHandler, because both
        // share that handler.
        stopObserveRoster();

        try {
            // The receiver is registered only on some resume paths, so the
            // IllegalArgumentException thrown when it is not registered is swallowed.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLog.debug(null);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug(null);
        switch (requestCode) {
            // Handles the ProgressController launched by doLoginWithCredentials. A cancelled login
            // with an error always ends on the error screen with STEP4_ERR_SESSION.
            case TRACK_LOGIN_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            SessionInfo sessionInfo = bundle.getParcelable("reqResult");
                            // The new session is stored before updateRoster, which reads
                            // ZentaRixApplication.sessionId() into its request.
                            ZentaRixApplication.updateSessionId(sessionInfo.sessionId());
                            ZentaRixApplication.cacheSessionInfo(this, sessionInfo);
                            updateRoster();
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            ErrorDescription err = bundle.getParcelable("reqError");
                            handleSessionError(err);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Missing int extras read as -1, so an explicit -1 is treated as missing as well. All four
     * fields are assigned even when the result is false.
     */
    private boolean parseIntent(Intent intent) {
        boolean isComplete = true;
        mCameraName = intent.getStringExtra("serverName");
        if (mCameraName == null) {
            isComplete = false;
        }
        mCameraIp = intent.getStringExtra("ip");
        if (mCameraIp == null) {
            isComplete = false;
        }
        mStatus = intent.getIntExtra("status", -1);
        if (mStatus == -1) {
            isComplete = false;
        }
        mErrorCode = intent.getIntExtra("reqError", -1);
        if (mErrorCode == -1) {
            isComplete = false;
        }

        // Example: an ip of "" passes the null check, but the status counts as not received, so
        // the screen waits for a notification.
        mCameraStatusReceived = mCameraIp != null && !mCameraIp.equals("");

        return isComplete;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_button_only_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void actionBarSetup() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.vSetup4_txtStep4);
        actionBar.setIcon(R.drawable.actionbar_appicon);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);
        Utils.forcePotrtaitOrientationForPhones(this);
        actionBarSetup();

        TextView txtComment = (TextView)findViewById(R.id.txtComment);
        txtComment.setTypeface(Typefaces.getRobotoRegular(this));

        TextView txtWait = (TextView)findViewById(R.id.txtWait);
        txtWait.setTypeface(Typefaces.getRobotoRegular(this));
    }

    private void startHttpServer() {
        Intent intent = new Intent(this, QrcodeHttpService.class);
        // The connection result is stored so unbindHttpServer unbinds only a binding that
        // succeeded.
        mServiceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindHttpServer() {
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
        }
    }

    /**
     * Unbinding alone does not stop a started service, so stopService is also called to end
     * QrcodeHttpService once no bindings remain.
     */
    private void stopHttpServer() {
        unbindHttpServer();
        stopService(new Intent(this, QrcodeHttpService.class));
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLog.debug(null);
            QrcodeHttpService.QrBinder binder = (QrcodeHttpService.QrBinder) service;
            // Keeps the service reference so onResume can read a notification received while this
            // activity was inactive.
            mHttpService = binder.getService();
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mLog.debug(null);
            // Only the flag is cleared; mHttpService keeps its last reference.
            mServiceBound = false;
        }
    };

    private void startObserveRoster() {
        // compareAndSet keeps a single polling loop alive when several paths (onCreate, onResume,
        // a notification) start observation.
        if (mObservingRoster.compareAndSet(false, true)) {
            mAllowOpenCamera.set(true);

            mLog.info("Wait for camera in roster...");
            mWaitCameraHandler.post(mRosterUpdateRunnable);
        }
    }

    private void stopObserveRoster() {
        mLog.info("Don't update roster anymore");
        // Removing all callbacks cancels the pending 5-second poll. A roster message already
        // queued on mRosterHandler can still schedule one, but updateRoster then only logs because
        // the flag is false.
        mWaitCameraHandler.removeCallbacksAndMessages(null);
        mObservingRoster.set(false);
    }

    private void updateRoster() {
        // Every poll checks the flag, so polls scheduled after observation stopped send no
        // request.
        if (!mObservingRoster.get()) {
            mLog.error("Should not update roster");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("sessionId", ZentaRixApplication.sessionId());
            Long trackedRequest = ServiceManager.getInstance().getNextId();
            // With an invalid token, no request is sent and no later poll is scheduled, so only
            // the timeout or a new observation moves the screen on.
            if (trackedRequest != RequestService.TOKEN_INVALID) {
                // The listener is stored under the same id that runService is given, which links
                // the reply to this poll.
                storeRequestContext(trackedRequest, bundle, new IRequestsTracker.InternalRequestFinishListener() {
                    @Override
                    public void finishRequestHandling(Long requestId, boolean success, Bundle result) {
                        if (!mObservingRoster.get()) {
                            mLog.warn("Got roster response when not observing; ignore");
                        } else {
                            if (success) {
                                mLog.debug("");
                                ObjectsRoster<VideoServer> roster = result.getParcelable("reqResult");

                                // The roster goes through mRosterHandler so the matching runs on
                                // the handler's thread instead of the listener's.
                                Message message = Message.obtain(mRosterHandler, 0, roster);
                                mRosterHandler.sendMessage(message);
                            } else {
                                ErrorDescription err = result.getParcelable("reqError");
                                handleRosterError(err);
                            }
                        }
                    }
                });

                ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST, bundle, this);
            }
        }
    }

    /**
     * Non-logical errors are retried after 5 s, and logical errors other than session errors end
     * the wizard with STEP4_ERR_ROSTER.
     */
    private void handleRosterError(ErrorDescription err) {
        // Session errors: request a new session and retry
        if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL &&
                ((err.code() == ErrorDescription.API_ERR_BAD_SESSION) || (err.code() == ErrorDescription.API_ERR_RELOGIN))) {
            requestNewSession();
        } else if (err.type() != ErrorDescription.ErrorType.ERR_LOGICAL) {
            mLog.warn(String.format("Got roster error: code = %d, type = %s; ignoring it...", err.code(), err.type()));
            mWaitCameraHandler.postDelayed(mRosterUpdateRunnable, 5000);
        } else {
            mLog.error(String.format("Got roster error: %d", err.code()));
            mErrorCode = WizardStep4Controller.STEP4_ERR_ROSTER;
            openErrorScreen();
        }
    }

    private void requestNewSession() {
        // The cached session is cleared before logging in again, so the stale session is not
        // reused if the login fails.
        ZentaRixApplication.cleanCachedSession(this);

        String login = ZentaRixApplication.getCachedLogin(this);
        String password = ZentaRixApplication.getCachedPassword(this);
        // Both the cached login and the cached password must exist; otherwise the wizard ends with
        // STEP4_ERR_NO_CREDENTIALS.
        if ((login != null) && (password != null)) {
            doLoginWithCredentials(login, password);
        } else {
            mErrorCode = STEP4_ERR_NO_CREDENTIALS;
            openErrorScreen();
        }
    }

    private void doLoginWithCredentials(String login, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("login", login);
        bundle.putString("password", password);
        bundle.putString("clientType", "android");
        bundle.putString("clientVersion", ZentaRixApplication.getVersion());

        // A null context is passed here; the login result reaches this activity through
        // ProgressController and onActivityResult under TRACK_LOGIN_REQUEST.
        Long trackedRequest = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGIN, bundle, null);

        // If the request could not be queued, no progress screen is shown and polling stays
        // stopped.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            // Start tracking new session
            Intent intent = new Intent(this, ProgressController.class);
            intent.putExtra("cancel", false);
            intent.putExtra("reqId", trackedRequest);
            intent.putExtra("reqMessage", getString(R.string.vEvents_msgSigningIn));
            startActivityForResult(intent, TRACK_LOGIN_REQUEST);
        }
    }

    private void handleSessionError(ErrorDescription err) {
        mLog.error(String.format("Get session error: %d", err.code()));

        mErrorCode = WizardStep4Controller.STEP4_ERR_SESSION;
        openErrorScreen();
    }

    /**
     * The screen finishes after the hand-off, so Back from step 5 does not return here.
     */
    private void openErrorScreen() {
        Intent intent = new Intent(this, WizardStep5Controller.class);
        intent.putExtra("reqError", mErrorCode);
        intent.putExtra("cameraName", mCameraName);
        startActivity(intent);
        finish();
    }

    private void openCamera() {
        // boundCameraServer is set only by a full match, which also requires exactly one camera.
        if ((boundCameraServer != null) && (boundCameraServer.objectCount() > 0)) {

            // Opens at most once per observation start, even if openCamera is reached again.
            if (mAllowOpenCamera.compareAndSet(true, false)) {

                // В любом случае сбрасываем предустановленные данные визарда, чтобы они были гарантированно актуальными
                SharedPreferences prefs = getSharedPreferences("qr_wizard", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cameraName", "");
                // commit writes synchronously, so the cleared name is stored before the next
                // screen can read it.
                editor.commit();

                VideoCamera camera = boundCameraServer.objectAt(0);

                mLog.debug("sid = " + boundCameraServer.id() + ", cid = " + camera.id());

                Intent intent = new Intent(this, CamerasListController.class);
                intent.putExtra("sid", boundCameraServer.id());
                intent.putExtra("cid", camera.id());
                // With CLEAR_TOP and SINGLE_TOP, an existing CamerasListController instance
                // receives the intent and the screens above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    private void stopTimeoutTimer() {
        if (mTimeoutTimer != null) {
            // The field is set to null so that a TimeoutTask that already fired sees the timer
            // stopped and does not open the error screen.
            mTimeoutTimer.cancel();
            mTimeoutTimer.purge();
            mTimeoutTimer = null;
        }
    }

    private void restartTimeoutTimer() {
        stopTimeoutTimer();
        // A cancelled java.util.Timer cannot schedule again, so a new Timer is created each time.
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimeoutTask(), WAIT_TIMEOUT);
    }
}
