package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.Tariff;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NotThreadSafe;
import com.zentarix.client.utility.WebResources;
import com.zentarix.client.widget.OnSliderDrawListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/**
 * Player screen for one camera, in live or archive mode. It keeps the camera state fresh from
 * periodic roster updates and offers tariff proposals to the owner. Roster callbacks arrive on
 * worker threads, so the shared camera object is guarded by mCameraLock and the update timer by
 * mRosterUpdateLock.
 */
public class PlayerController extends TrackingActionBarActivity
    implements MediaPlayer.OnCompletionListener,
                MediaPlayer.OnErrorListener,
                MediaPlayer.OnPreparedListener,
                MediaPlayer.OnBufferingUpdateListener,
                MediaPlayer.OnLogListener,
                AdapterView.OnItemSelectedListener,
                SurfaceHolder.Callback,
                OnSliderDrawListener,
                IVideoPlayer,
                ISnapshotMaker,
				MediaPlayer.IFragmentPositionListener {

    final Logger mLog = Logger.getLogger(PlayerController.class);

    private enum PlaybackMode {
        MODE_LIVE, // live video stream
        MODE_ARCHIVE // recorded archive
    }


    private PlaybackMode mMode;
    private String mSessionId;
    private VideoServer mServer;
    private VideoCamera mCamera;
    private CameraBinaryPreview mPreview;
    /**
     * Guards mCamera and the values read from it, since the roster callback swaps the object from
     * a worker thread.
     */
    private final Object mCameraLock = new Object();
    private String mServerId;
    private Integer mCameraId;
    private boolean mServerUpdateAvailable = false;
    private boolean mServerOnline = false;
    private volatile boolean mCameraOnline = false;
    private volatile boolean mCameraPaid = false;
    private boolean mIsDemo = false;


    // Controls for playback
    private LinearLayout mLoutVideoProgress;
    private ProgressBar mProgressBarVideoLoading;
    private LinearLayout mBtnPushToTalk;
    private LinearLayout mBtnLullaby;
    private ImageButton mBtnTopPushToTalk;
    private ImageButton mBtnTopLullaby;


    /**
     * Zero means no roster has arrived yet, which makes enableRosterUpdates request one at once.
     */
    private long mRosterLatestUpdate;
    private Timer mRosterUpdTimer;
    private boolean mRosterUpdatesAllowed;
    private final Object mRosterUpdateLock = new Object();

    //Player instance
    private MediaPlayer mPlayer;

    ObjectsRoster<Tariff> mTariffs;
    /**
     * Base time for the tariff proposal delays computed in processTariffs.
     */
    private long mPlayerStartedTime;
    private Handler mTariffsHandler;
    private Handler mPlayerHandler;
    private boolean mDoRosterRequestOnResume = false;
    private OverlayTutorialHelper mOverlayTutorialHelper;
    private long mFragmentDuration;
    private long mPlayedInPreviousFragments;
    private long mFragmentPosition;


    private class RosterUpdateTask extends TimerTask {
        private long mPrevUpdateInterval;

        /**
         * Timer.schedule rejects a non-positive period, so a bad interval fails here rather than
         * at scheduling.
         */
        public RosterUpdateTask(final long interval) {
            if (interval <= 0)
                throw new IllegalArgumentException();
            mPrevUpdateInterval = interval;
        }

        @Override
        public void run() {
            // The interval can change while the task runs.
            long currentInterval = CamerasListController.getActualUpdInterval();
            // Make the Timer to create a new schedule, if it is necessary
            if (mPrevUpdateInterval != currentInterval) {
                mPrevUpdateInterval = currentInterval;
                // This cancels the Timer that is running this very task. A fresh Timer is then
                // started with no delay and the new period, so the next update follows the new
                // setting.
                synchronized (mRosterUpdateLock) {
                    resetRosterUpdScheduler();
                    doStartRosterUpdates(0);
                }
            } else {
                doUpdateRoster(mSessionId);
            }
        }
    }

    @Override
    public boolean makeSnapshot(File path) {
        // Returns false when no player exists instead of failing.
        return (mPlayer != null) && mPlayer.takeSnapshot(path.getAbsolutePath(), 0, 0);
    }

    private void enableRosterUpdates() {
        long actualInterval = CamerasListController.getActualUpdInterval();

        synchronized (mRosterUpdateLock) {
            mRosterUpdatesAllowed = true;
            // Worked example: with a 30000 ms interval and a last update 12000 ms ago, the first
            // update is scheduled after 18000 ms. An update overdue by any amount starts
            // immediately.
            long dt = System.currentTimeMillis() - mRosterLatestUpdate;
            // Do we have stored latest update time? If no, then we need to update roster as soon as possible
            if (mRosterLatestUpdate != 0 && dt <= actualInterval) {
                if (dt <= actualInterval)
                    doStartRosterUpdates(actualInterval - dt);
            } else
                doStartRosterUpdates(0);
        }
    }

    private void disableRosterUpdates() {
        synchronized (mRosterUpdateLock) {
            mRosterUpdatesAllowed = false;
            resetRosterUpdScheduler();
        }
    }

    @NotThreadSafe(comment = "Any call needs to be guarded by the mRosterUpdateLock.")
    private void doStartRosterUpdates(final long delay) {
        if (mRosterUpdTimer == null) {
            long interval = CamerasListController.getActualUpdInterval();
            mRosterUpdTimer = new Timer();
            mRosterUpdTimer.schedule(new RosterUpdateTask(interval), delay, interval);
            mLog.debug(String.format("Roster updates have been scheduled with interval of %d ms, delay=%s",
                    interval, String.format("%d ms", delay)));
        }
    }

    @NotThreadSafe(comment = "Any call needs to be guarded by the mRosterUpdateLock.")
    private void resetRosterUpdScheduler() {
        if (mRosterUpdTimer != null) {
            // A cancelled Timer cannot take new tasks. Clearing the field lets
            // doStartRosterUpdates build a new one.
            mRosterUpdTimer.cancel();
            mRosterUpdTimer.purge();
            mRosterUpdTimer = null;
            mLog.debug("Roster updates cancelled.");
        }
    }

    private void doUpdateRoster(final String sessionId) {
        mLog.debug("Starting roster update...");

        Bundle b = new Bundle();
        b.putString("sessionId", sessionId);
        final Long trackedRequest = ServiceManager.getInstance().getNextId();
        // With an invalid token no request is stored or run, and this update is skipped.
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener() {
                @Override
                public void finishRequestHandling(Long who, boolean success, Bundle result) {
                    if (success) {
                        // The roster is taken only while updates are allowed
                        ObjectsRoster<VideoServer> or = null;
                        synchronized (mRosterUpdateLock) {
                            // A result arriving after disableRosterUpdates is dropped. The screen
                            // then ignores rosters while updates are off.
                            if (mRosterUpdatesAllowed) {
                                mLog.debug("A new roster has arrived!");
                                mRosterLatestUpdate = System.currentTimeMillis();
                                // schedule a new update with given interval
                                doStartRosterUpdates(CamerasListController.getActualUpdInterval());
                                or = result.getParcelable("reqResult");
                            }
                        }
                        if (or != null) {
                            processRosterChanges(or);
                        } else {
                            mLog.error("null object roster arrived - this should not happen");
                        }
                    } else {
                        ErrorDescription err;
                        if (result == null) {
                            err = new ErrorDescription();
                        } else {
                            err = result.getParcelable("reqError");
                        }
                        // A logical error ends this screen with result code 1. Protocol errors of
                        // 500 and above are only logged, and other errors are ignored.
                        if (err.type() == ErrorDescription.ErrorType.ERR_LOGICAL) {
                            setResult(1);
                            saveAndClearCache();
                            finish();
                        } else if (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL &&
                                err.code() >= 500) {
                            mLog.error(String.format("Roster update returned HTTP error: %d", err.code()));
                        }
                    }
                }
            });

            ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERAS_LIST, b, this);
        }
    }

    // Invoked from a worker thread
    private void processRosterChanges(final ObjectsRoster<VideoServer> or) {
        mLog.debug(null);

        final boolean soundDetectorOldValue;
        final boolean motionDetectorOldValue;
        synchronized (mCameraLock) {
            // Read before the camera object is replaced, because the roster copy carries its own
            // detector values.
            soundDetectorOldValue = mCamera.soundDetectorEnabled();
            motionDetectorOldValue = mCamera.motionDetectorEnabled();
        }

        VideoServer serverRefreshed = null;

        final int serverCount = or.objectCount();
        boolean cameraNotFound = true;
        for (int i = 0; i < serverCount; i++) {
            VideoServer vs = or.objectAt(i);
            String sid = vs.id();
            int cameraCount = vs.objectCount();
            for (int j = 0; j < cameraCount; j++) {
                VideoCamera vc = vs.objectAt(j);
                // The break leaves only the camera loop. If the roster lists the same server and
                // camera twice, the last match wins.
                if (sid.equals(mServerId) && vc.id().equals(mCameraId)) {
                    // our camera was found in roster
                    cameraNotFound = false;
                    synchronized (mCameraLock) {
                        mCamera = vc;
                        // keep the detector settings of the previous camera object
                        mCamera.setSoundDetectorEnabled(soundDetectorOldValue);
                        mCamera.setMotionDetectorEnabled(motionDetectorOldValue);
                        serverRefreshed = vs;
                    }
                    break;
                }
            }
        }

        // A final copy is needed for the Runnable below. It is non-null there, because that branch
        // runs only when the camera was found.
        final VideoServer serverRefreshedConst = serverRefreshed;

        if (cameraNotFound) {
            mLog.error("our camera was not found in roster");
            // return to the cameras list and ask it to receive a new roster
            Intent i = new Intent(this, CamerasListController.class);
            i.putExtra("updateRoster", true);
            synchronized (mCameraLock) {
                i.putExtra("camera", mCamera);
            }
            // These flags reuse an existing cameras list at the top of the stack instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            saveAndClearCache();
            finish();
        } else {
            mLog.debug("our camera was found in roster");
            runOnUiThread(new Runnable() {
                public void run() {
                    // TODO move code from UI thread
                    boolean isServerUpdateAvailable;
                    boolean isServerOnline;
                    boolean isOnline;
                    boolean isPaid;

                    synchronized (mCameraLock) {
                        //update status
                        isServerUpdateAvailable = serverRefreshedConst.updateAvailable();
                        isServerOnline = serverRefreshedConst.isOnline();
                        isOnline = mCamera.isOnline();
                        isPaid = mCamera.isPaid();
                    }

                    // The stream is re-requested and the buttons updated only when a status
                    // changed, not on every roster tick.
                    if (isServerUpdateAvailable != mServerUpdateAvailable ||
                            isServerOnline != mServerOnline ||
                            isOnline != mCameraOnline ||
                            isPaid != mCameraPaid) {

                        updateCameraState(isServerUpdateAvailable, isServerOnline, isOnline, isPaid);
                    }

                    // change time slider's status if necessary
                    updateTimelineState();
                }
            });
        }
        // This runs on the worker thread, without waiting for the UI update posted above.
        if (mDoRosterRequestOnResume) {
            startAfterResume();
            mDoRosterRequestOnResume = false;
        }
    }

    private void updateCameraState(boolean isServerUpdateAvailable, boolean isServerOnline,
                                   boolean isOnline, boolean isPaid) {
        mServerUpdateAvailable = isServerUpdateAvailable;
        mServerOnline = isServerOnline;
        mCameraOnline = isOnline;
        mCameraPaid = isPaid;

        // All three conditions must hold before a stream is requested.
        if (mServerOnline && mCameraOnline && mCameraPaid) {
            mLog.debug("Camera became online in roster!");
            mLog.debug("doRequestVideoStream 13");
            doRequestVideoStream();

            updateButton(mBtnPushToTalk, true);
            updateButton(mBtnLullaby, true);
            updateButton(mBtnTopPushToTalk, true);
            updateButton(mBtnTopLullaby, true);
        } else {
            // In archive mode, or while the player is playing, an offline or unpaid state leaves
            // the buttons as they are.
            if (mMode != PlaybackMode.MODE_ARCHIVE &&
                    (mPlayer == null || !mPlayer.isPlaying())) {
                // message 6 is handled by the player handler
                mPlayerHandler.sendEmptyMessageDelayed(6, 50);
                updateButton(mBtnPushToTalk, false);
                updateButton(mBtnLullaby, false);
                updateButton(mBtnTopPushToTalk, false);
                updateButton(mBtnTopLullaby, false);
            }
        }
    }

    @SuppressLint("NewApi")
    private void updateButton(View button, boolean isEnabled) {
        button.setEnabled(isEnabled);
		// View.setAlpha exists from API 11. On older systems only the enabled state changes.
		if (Build.VERSION.SDK_INT >= 11) {
			button.setAlpha(isEnabled ? 1.0f: 0.5f);
		}
    }

    /**
     * Both arguments are View visibility constants.
     */
    private void updateLoutVideoProgress(int showVideoProgressLout, int showProgressBar) {
        mLoutVideoProgress.setVisibility(showVideoProgressLout);
        mProgressBarVideoLoading.setVisibility(showProgressBar);
    }

    private void doRequestCameraTariffs(String sessionId) {
    }

    final void processTariffs() {
        // Proposals are shown only to the owner of a non-demo camera.
        if (mIsDemo || !mServer.isOwner()) return;

        final boolean hasTariff;
        String currentTariffId;
        boolean currentTariffIsFree;

        synchronized (mCameraLock) {
            hasTariff = mCamera.hasTariff();
            currentTariffId = mCamera.tariffId();
            currentTariffIsFree = mCamera.hasFreeTariff();
        }

        mLog.debug("current tariff id:" + currentTariffId);

        if (hasTariff) {
            //check trial
            boolean isTrialAvailable = false;
            boolean isTrialExpired = false;
            boolean isTrialActive = false;

            int count = mTariffs.objectCount();

            // A tariff with a non-empty trial is a trial tariff. The first trial already tried
            // decides the result and stops the scan: it is active if it is the current tariff,
            // otherwise expired. An untried trial only marks the trial as available, and scanning
            // goes on.
            for (int i = 0; i < count; i++) {
                Tariff t = mTariffs.objectAt(i);
                if (!t.trial().equals("")) {
                    if (t.tried()) {
                        if (!t.id().equalsIgnoreCase(currentTariffId)) {
                            mLog.debug("trial tariff was already used and expired");
                            isTrialExpired = true;
                            isTrialAvailable = false;
                            isTrialActive = false;
                            break;
                        } else {
                            mLog.debug("camera is using trial tariff now");
                            isTrialActive = true;
                            isTrialAvailable = false;
                            isTrialExpired = false;
                            break;
                        }
                    } else {
                        //this is active available trial
                        isTrialAvailable = true;
                    }
                }
            }

            mLog.debug("tariffs check result:: " +
                    "currentTariffIsFree= " + currentTariffIsFree +
                    ", isTrialAvailable=" + isTrialAvailable +
                    ", isTrialExpired=" + isTrialExpired +
                    ", isTrialActive=" + isTrialActive
            );

            long currentTime = System.currentTimeMillis();
            long timePassedSincePlayerStarted = currentTime - mPlayerStartedTime;
            // Trial proposal about 10 s after the player started, advanced proposal about 1 s,
            // each at least 50 ms. Example: started 4000 ms ago gives 6000 ms and 50 ms.
            long proposeTrialDelay = 10000L - timePassedSincePlayerStarted;
            if (proposeTrialDelay < 50L)
                proposeTrialDelay = 50L;
            long proposeAdvancedDelay = 1000L - timePassedSincePlayerStarted;
            if (proposeAdvancedDelay < 50L)
                proposeAdvancedDelay = 50L;

            SharedPreferences prefs = getTrialSharedPreferences();
            boolean dontShowAdvancedProposal = prefs.getBoolean("dontShowAdvancedProposal", false);
            boolean dontShowTrialProposal = prefs.getBoolean("dontShowTrialProposal", false);
            // All three values are stored per server and camera by the dialogs below.
            long lastTimeTrialProposed = prefs.getLong("lastTimeTrialProposed", 0);

            mLog.debug("tariffs shared preferences:: " +
                    "dontShowAdvancedProposal= " + dontShowAdvancedProposal +
                    ", dontShowTrialProposal=" + dontShowTrialProposal +
                    ", lastTimeTrialProposed=" + lastTimeTrialProposed
            );

            // the trial is proposed again not earlier than an hour later
            if (currentTime < 3600000L + lastTimeTrialProposed) {
                dontShowTrialProposal = true;
            }

            if (currentTariffIsFree && isTrialAvailable) {
                if (!dontShowTrialProposal) {
                    mTariffsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTrialProposalMessage();
                        }
                    }, proposeTrialDelay);
                }
            } else if (currentTariffIsFree && isTrialExpired) {
                if (!dontShowAdvancedProposal) {
                    mTariffsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAdvancedProposalMessage();
                        }
                    }, proposeAdvancedDelay);
                }
            }
        } else {
            mLog.debug("no tariff - nothing to do");
        }
    }

    private void showTrialProposalMessage() {
        // The proposals are posted with a delay, so the activity may already be finishing when
        // they run.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(getString(R.string.vPlayer_trialProposal))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.vPlayer_trialProposalCancelButton), new DialogInterface.OnClickListener() {
                    // Declining stores the time, which hides the trial proposal for the next hour.
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getTrialSharedPreferences();
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putLong("lastTimeTrialProposed", System.currentTimeMillis());
                        edt.commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.vPlayer_trialProposalOkButton), new DialogInterface.OnClickListener() {
                    // Accepting hides the trial proposal for this camera from then on.
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getTrialSharedPreferences();
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putBoolean("dontShowTrialProposal", true);
                        edt.commit();

                        Uri uri = Uri.parse(WebResources.getTrialProposalUrl(PlayerController.this));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both buttons hide the advanced proposal for good. Only the positive one opens the tariff
     * page.
     */
    private void showAdvancedProposalMessage() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("")
                .setMessage(getString(R.string.vPlayer_advancedProposal))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.vPlayer_advancedProposalCancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getTrialSharedPreferences();
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putBoolean("dontShowAdvancedProposal", true);
                        edt.commit();
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.vPlayer_advancedProposalOkButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getTrialSharedPreferences();
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putBoolean("dontShowAdvancedProposal", true);
                        edt.commit();

                        Uri uri = Uri.parse(WebResources.getAdvancedTariffProposalUrl(PlayerController.this,
                                "camera-advanced-tariff-proposal", mServerId, mCameraId.toString()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private SharedPreferences getTrialSharedPreferences() {
        // One preferences file per server and camera, named by plain concatenation. For example,
        // server "s1" and camera 7 give "s17trial". Mode 0 is MODE_PRIVATE.
        return getSharedPreferences(mServerId + mCameraId + "trial", 0);
    }

    /**
     * The tutorial is for an owner watching an online, paid, non-demo camera.
     */
    private boolean canShowTutorial() {
        return mServerOnline && mCameraPaid && mCameraOnline && mServer.isOwner() && !mIsDemo;
    }

    @Override
    public void onSliderDraw(int pos) {
        if (canShowTutorial()) {
            mOverlayTutorialHelper.show("OVERLAY_PLAYER_PAID_TUTORIAL_SHOWN_KEY", pos);
        }
    }

    /**
     * Static entry point. It posts message 3 with the quality in arg1 to the shared handler. Any
     * failure, including a missing handler, is printed and swallowed.
     */
    public static void requestStream(int quality) {
        try {
            Handler handler = PlayerController.getSharedHandler();
            // message 3 asks the handler to request a stream of the given quality
            Message msg = handler.obtainMessage(3, quality, 0);
            handler.sendMessage(msg);
        } catch (Throwable tw) {
            tw.printStackTrace();
        }
    }

    private void requestPreview() {
        Bundle b = new Bundle();
        b.putString("sessionId", mSessionId);
        b.putString("sid", mServerId);
        b.putInt("count", 1);
        // Exactly one camera is requested, and the count is kept in the request context to check
        // the reply.
        b.putIntArray("cid", new int[]{mCameraId});
        final Long trackedRequest = ServiceManager.getInstance().getNextId();
        if (trackedRequest != RequestService.TOKEN_INVALID) {
            mLog.debug("requesting preview...");
            storeRequestContext(trackedRequest, b, new IRequestsTracker.InternalRequestFinishListener() {
                @Override
                public void finishRequestHandling(Long who, boolean success, Bundle result) {
                    mLog.debug("preview received: " + result);
                    // Removes the stored context, so each tracked request is handled once.
                    int count = removeContextInfo(who).getInt("count");
                    if (count != 1)
                        mLog.warn("unexpected previews count (expected 1): " + count);

                    CameraBinaryPreview preview = null;
                    if (!success) {
                        mLog.error("error loading preview");
                    } else {
                        // A single preview comes as one parcelable, several as a list of which
                        // only the first is kept.
                        if (count == 1) {
                            preview = result.getParcelable("reqResult");
                        } else {
                            preview = result.<CameraBinaryPreview>getParcelableArrayList("reqResult").get(0);
                        }
                    }
                    final CameraBinaryPreview preview2 = preview;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure this stores null, clearing any earlier preview.
                            mPreview = preview2;
                            // No background change for a screen that is already finishing.
                            if (!isFinishing())
                                trySetPreviewAsBackground(false);
                        }
                    });
                }
            });

            ServiceManager.getInstance().runService(trackedRequest, ServiceManager.ServiceRequestType.SERVICE_CAMERA_PREVIEW, b, this);
        }
    }

    @Override
    public void onFragmentPositionChanged(long position, long duration) {
        // Read before mFragmentDuration is overwritten below. Example: 60000 ms from earlier
        // fragments and a 30000 ms previous fragment pass 90000 with the current position.
        long prevFragmentDuration = mFragmentDuration;
        setTimeCounters(position, mPlayedInPreviousFragments + prevFragmentDuration);
        updateDisplayedTime();

        mFragmentDuration = duration;
        mFragmentPosition = position;
    }
}
