/*
 * Modal progress screen that waits for an asynchronous request and returns its outcome to the
 * caller through setResult. As an Observer, update receives a request ID, fetches the stored
 * result and passes it to endWithResult. endWithResult may delay closing so the screen stays up
 * for at least "reqWait" milliseconds, and doEndWithResult then sets the result and finishes. A 30
 * second timeout posted in onResume ends the screen with a network-access error, and an optional
 * Cancel button ends it with a user-cancel error. A one-shot debug timer only logs, and it is
 * cancelled by whichever path ends first.
 */
package com.zentarix.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import ru.obratec.camera.R;

public class FakeProgressController extends Activity implements Observer {

    private static final Logger mLog = Logger.getLogger(FakeProgressController.class);

    private Timer mDebugTimer;
    /**
     * Guards the debug timer so it is cancelled only once, either by its own task or by
     * doEndWithResult.
     */
    private Boolean mDebugTimerCancelled;

    private String mMessage;
    /**
     * Minimum time in milliseconds the screen stays open, reduced by the time already spent when a
     * result arrives; 0 means no minimum.
     */
    private Long mWaitInterval;
    private boolean mAllowCancel = false;
    /**
     * Wall-clock time of onCreate, the base for measuring elapsed time in endWithResult.
     */
    private long mStartTime = 0;

    private static final int SECONDS_UNTIL_AUTO_STOP = 30;
    private static final int CLOSE_MESSAGE_OK = 1;
    private static final int CLOSE_MESSAGE_CANCEL = 2;

    // True only in case status bar must be hidden in landscape mode.
    private boolean mHideStatusBarInLandscape = false;

    Handler mTimeoutHandler = new Handler();

    /**
     * Delivers the delayed close messages posted by endWithResult, whose data is the result
     * bundle. No local error is attached because the delayed path is only taken for results from
     * update.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_MESSAGE_OK:
                    doEndWithResult(true, msg.getData(), null);
                    break;
                case CLOSE_MESSAGE_CANCEL:
                    doEndWithResult(false, msg.getData(), null);
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.debug(null);

        Intent i = getIntent();

        // Determine window settings
        mHideStatusBarInLandscape = i.getBooleanExtra("statusBarHiddenInLandscape", false);
        // Applies the status bar rule to the orientation the screen starts in, since the current
        // configuration is not otherwise reported at start.
        onConfigurationChanged(getResources().getConfiguration());

        mAllowCancel = i.getBooleanExtra("cancel", false);
        mMessage = i.getStringExtra("reqMessage");
        // An absent "reqWait" gives 0, so results close the screen at once; start() never sets it.
        mWaitInterval = (long)i.getIntExtra("reqWait", 0);

        mStartTime = System.currentTimeMillis();

        mDebugTimer = new Timer();
        mDebugTimerCancelled = false;
        // Debug timer that only logs once 30 seconds pass, then cancels the timer.
        // doEndWithResult cancels the timer if the screen ends first.
        mDebugTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mLog.debug(String.valueOf(SECONDS_UNTIL_AUTO_STOP) + " seconds passed in ProgressController");
                synchronized (mDebugTimerCancelled) {
                    if (mDebugTimerCancelled.equals(false)) {
                        mDebugTimerCancelled = true;
                        mDebugTimer.cancel();
                    }
                }
            }
        }, SECONDS_UNTIL_AUTO_STOP * 1000);

        setContentView(R.layout.progress);
        uiConfigure(mMessage, mAllowCancel);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mHideStatusBarInLandscape) {
            // Any orientation other than landscape, including undefined, counts as portrait and
            // shows the status bar.
            boolean isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
            if (isPortrait) {
                PlayerController.showStatusBar(this);
            } else {
                PlayerController.hideStatusBar(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLog.debug(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mLog.debug(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mLog.debug("Registering as observer...");

        // Make sure that progress dialog is closed after a few seconds.
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mLog.error("Closing ProgressController on 30s timeout");
                    onCancel(false);
                }
            }
        }, SECONDS_UNTIL_AUTO_STOP * 1000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If a touch has occurred outside of dialog -- ignore it
        Rect dialogBounds = new Rect();
        // The decor view's hit rectangle is taken as the dialog area against which the touch
        // coordinates are tested.
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (dialogBounds.contains((int)ev.getX(), (int)ev.getY())) {
            return super.dispatchTouchEvent(ev);
        } else {
            // touch outside the dialog We'll consume the
            // event so it doesn't get propagated to the window
            // below.
            return true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLog.debug(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLog.debug(null);
    }

    private void uiConfigure(String msg, boolean allowCancel) {
        // Transparent window background
        Window window = getWindow();
        // Color 0 is fully transparent, so the window adds no background of its own.
        window.setBackgroundDrawable(new ColorDrawable(0));

        // Display provided progress message
        if (msg != null) {
            TextView tv = (TextView) findViewById(R.id.txtActionTip);
            tv.setText(msg);
        }

        // Cancel button behavior
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        if (allowCancel) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel(true);
                }
            });
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    private void onCancel(boolean isCancelButtonPressed) {
        // A Cancel press reports error code -2 with empty texts. The timeout path instead reports
        // ERR_NETW_ACCESS with code -1, the no-internet title and message, and the detail
        // "timeout". Both pass wait=false, so the result is set at once.
        if (isCancelButtonPressed) {
            // Report cancellation by the user
            ErrorDescription err = new ErrorDescription(
                    ErrorDescription.ErrorType.ERR_UNKNOWN,
                    -2,
                    "",
                    "",
                    "");

            endWithResult(false, null, false, err);
            finish();
        } else {
            String titleNoInternet = ZentaRixApplication.getContext().getString(R.string.errTitleNoInternet);
            String explanationNetworkProblems = ZentaRixApplication.getContext().getString(R.string.errNetwUnavailable);

            ErrorDescription err = new ErrorDescription(
                    ErrorDescription.ErrorType.ERR_NETW_ACCESS,
                    -1,
                    titleNoInternet,
                    explanationNetworkProblems,
                    "timeout");

            endWithResult(false, null, false, err);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the cancel flag is saved; the message and wait interval are read again from the
        // intent in onCreate.
        outState.putBoolean("cancel", mAllowCancel);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mAllowCancel = savedInstanceState.getBoolean("cancel");
    }

    @Override
    public void update(Observable obj, Object data) {
        // The observed data is taken as the request ID. The bundle stored for it by the service
        // manager holds a "reqStatus" boolean that becomes the result code, and the whole bundle
        // is returned as intent extras.
        Bundle result = ServiceManager.getInstance().serviceConsumeResult((Long)data);

        // Get stored information
        Boolean isOk = result.getBoolean("reqStatus");

        // Finish activity
        endWithResult(isOk, result, true, null);
    }

    private void endWithResult(Boolean status, Bundle result, boolean wait, ErrorDescription localError) {
        // Make sure that we won't close within certain limits
        long elapsed = System.currentTimeMillis() - mStartTime;
        if (elapsed >= 0) {
            mWaitInterval -= elapsed;
        } else {
            mWaitInterval = 0L;
        }

        // If requested to not wait -- close immediately
        if (!wait || mWaitInterval <= 0) {
            doEndWithResult(status, result, localError);
            mLog.debug("Calling doEndWithResult in ProgressController.endWithResult");
        } else {
            mLog.debug(String.format("Wait for %d ms", mWaitInterval));

            // The status selects which message code is sent, and mHandler maps that code back to
            // the matching result.
            Message msg = mHandler.obtainMessage(status ? CLOSE_MESSAGE_OK : CLOSE_MESSAGE_CANCEL);
            msg.setData(result);
            mHandler.sendMessageDelayed(msg, mWaitInterval);
        }
    }

    private void doEndWithResult(Boolean status, Bundle result, ErrorDescription localError) {
        int resCode = status ? RESULT_OK : RESULT_CANCELED;
        Intent i = new Intent();
        // A result bundle takes precedence over a local error; with neither, the caller gets an
        // intent without extras.
        if (result != null) {
            i.putExtras(result);
        } else if (localError != null) {
            i.putExtra("reqError", localError);
        }

        setResult(resCode, i);

        // Cancels the debug timer unless its own task already did, so it is cancelled only once.
        synchronized (mDebugTimerCancelled) {
            if (mDebugTimerCancelled.equals(false)) {
                mDebugTimerCancelled = true;
                mDebugTimer.cancel();
            }
        }

        // Finish this activity
        finish();        
    }

    /**
     * Opens the screen with a message from a string resource. No "reqWait" or
     * "statusBarHiddenInLandscape" extra is set, so results close it immediately and
     * onConfigurationChanged leaves the status bar as it is.
     */
    public static void start(Activity activity, boolean cancelSupport, int messageResId) {
        Intent intent = new Intent(activity, FakeProgressController.class);
        intent.putExtra("cancel", cancelSupport);
        intent.putExtra("reqMessage", activity.getString(messageResId));
        activity.startActivity(intent);
    }

}
