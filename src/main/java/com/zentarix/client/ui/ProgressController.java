/*
 * Shows a modal progress screen for one background request, identified by a token, and hands the
 * outcome back to the launching activity through setResult. onCreate reads the token, cancel flag,
 * message and minimum display time from intent extras. onResume subscribes to ServiceManager and
 * arms a 30-second timeout, and onPause unsubscribes, so notifications arrive only while the
 * screen is resumed. A service notification, the timeout or the cancel button all go through
 * endWithResult, which either delays the close through mHandler until the minimum time has passed
 * or calls doEndWithResult at once. doEndWithResult fills the result intent, cancels the debug
 * timer and finishes.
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
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import ru.obratec.camera.R;

public class ProgressController extends BaseActivity implements Observer {

    private static final Logger mLog = Logger.getLogger(ProgressController.class);

    /**
     * Message codes for mHandler; endWithResult picks one from the status, and the handler turns
     * it back into a true or false status.
     */
    private static final int CLOSE_MESSAGE_OK = 1;
    private static final int CLOSE_MESSAGE_CANCEL = 2;
    /**
     * Delay of the debug timer only (30 × 1000 = 30000 ms); the timeout in onResume uses its own
     * literal 30000.
     */
    private static final int SECONDS_UNTIL_AUTO_STOP = 30;
    
    private String mMessage;
    /**
     * Minimum time in ms the screen stays up before a waiting result is published; endWithResult
     * reduces it by the time elapsed since mStartTime.
     */
    private Long mWaitInterval;
    private Long mRequestId;
    private boolean mAllowCancel = false;
    private long mStartTime = 0;
    private Timer mDebugTimer;
    /**
     * Shared by the timer task and doEndWithResult, which both check it under a lock so the timer
     * is cancelled by whichever runs first.
     */
    private Boolean mDebugTimerCancelled;
    private boolean mHideStatusBarInLandscape = false;

    /**
     * Delivers the delayed close posted by endWithResult; the result bundle travels as message
     * data, and any local error is dropped on this path.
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

        Intent intent = getIntent();
        // Must be read before the manual onConfigurationChanged call below, which consults it to
        // apply the current orientation at startup.
        mHideStatusBarInLandscape = intent.getBooleanExtra("statusBarHiddenInLandscape", false);
        onConfigurationChanged(getResources().getConfiguration());
        
        // A missing extra falls back to RequestService.TOKEN_INVALID.
        mRequestId = intent.getLongExtra("reqId", RequestService.TOKEN_INVALID);
        mLog.debug(String.format("Service task token: %d", mRequestId));
        mAllowCancel = intent.getBooleanExtra("cancel", false);
        mMessage = intent.getStringExtra("reqMessage");
        // An absent extra gives 0, meaning a result is published without any minimum wait.
        mWaitInterval = (long) intent.getIntExtra("reqWait", 0);
        
        // Base for the elapsed time computed in endWithResult.
        mStartTime = System.currentTimeMillis();
        mDebugTimer = new Timer();
        mDebugTimerCancelled = false;
        // Fires once after 30000 ms, logs, and cancels the timer unless doEndWithResult has
        // already done so.
        mDebugTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mLog.debug(String.valueOf(SECONDS_UNTIL_AUTO_STOP) + " seconds passed in ProgressController");           
                synchronized (mDebugTimerCancelled) {
                    if (mDebugTimerCancelled.equals(Boolean.FALSE)){
                        mDebugTimerCancelled = true;
                        mDebugTimer.cancel();
                    }
                }
            }
        }, 1000 * SECONDS_UNTIL_AUTO_STOP);
        setContentView(R.layout.progress);
        // Runs after setContentView because it looks up views from that layout.
        uiConfigure(mMessage, mAllowCancel);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mHideStatusBarInLandscape) {
            // Any orientation other than landscape counts as portrait and shows the status bar.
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
        ServiceManager mng = ServiceManager.getInstance();
        if(!mng.subscribe(mRequestId, this)) {
            // There is a possibility that service execution has ended
            // just before we subscribed. So check service result now;
            // if it is there, we simply finish immediately.
            mLog.debug("Oops, the service shielded has gone...");
            Bundle result = mng.serviceConsumeResult(mRequestId);
            // With no stored result the request is treated as failed, and the close still waits
            // out the minimum time.
            Boolean isOk = (result != null) ? result.getBoolean("reqStatus") : false;
            mLog.debug(String.format("Check result: %s", isOk.toString()));
            endWithResult(isOk, result, true, null);
        }
        // The isFinishing check makes the timeout do nothing once the screen is already closing.
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mLog.error("Closing ProgressController on 30s timeout (service task token: " + String.valueOf(mRequestId) + ")");
                    // Passing false makes onCancel report a network-timeout error rather than a
                    // user cancel.
                    onCancel(false);
                }
            }
        }, 30000);
    }
    
    Handler mTimeoutHandler = new Handler();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialog_bounds = new Rect();
        getWindow().getDecorView().getHitRect(dialog_bounds);
        if (!dialog_bounds.contains((int) ev.getX(), (int) ev.getY())) {
            // Touches outside the dialog are consumed and ignored.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mLog.debug("Deregistering from notifications...");
        // Pairs with the subscribe in onResume.
        ServiceManager.getInstance().unsubscribe(mRequestId, this);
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

    @Override
    public void onBackPressed() {
        // super is not called, so only the cancel button, a result or the timeout can close the
        // screen.
        mLog.debug("Dismissing not allowed.");
    }

    private void uiConfigure(String msg, boolean allowCancel) {
        Window win = this.getWindow();
        // Makes the window background transparent so only the dialog layout is drawn.
        win.setBackgroundDrawable(new ColorDrawable(0));

        // A null message leaves the layout's default text.
        if (msg != null) {
            TextView tv = (TextView) findViewById(R.id.txtActionTip);
            tv.setText(msg);
        }

        // The button is shown and wired only when cancelling is allowed; otherwise it takes no
        // space.
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        if (allowCancel) {
            btnCancel.setVisibility(Button.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCancel(true);
                }
            });
        } else {
            btnCancel.setVisibility(Button.GONE);
        }
    }

    /**
     * Asks the service to stop, then closes without the minimum wait. A button press reports
     * ERR_UNKNOWN with code -2; the timeout reports ERR_NETW_ACCESS with code -1, localized texts
     * and the detail "timeout".
     */
    private void onCancel(boolean isCancelButtonPressed) {
        // ask service to cancel operation
        ServiceManager.getInstance().cancelService(mRequestId);

        // return failure status to the caller
        if(isCancelButtonPressed){
            ErrorDescription err=new ErrorDescription(ErrorDescription.ErrorType.ERR_UNKNOWN, -2, "", "", "");
            endWithResult(false, null, false, err);
            finish();
        }
        else{
            String titleNoInternet = ZentaRixApplication.getContext().getString(R.string.errTitleNoInternet);
            String explanationNetworkProblems = ZentaRixApplication.getContext().getString(R.string.errNetwUnavailable);
            
            ErrorDescription err = new ErrorDescription(ErrorDescription.ErrorType.ERR_NETW_ACCESS, -1, titleNoInternet, explanationNetworkProblems, "timeout");
            endWithResult(false, null, false, err);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the token and cancel flag are saved; the message and wait interval are read from
        // the intent again in onCreate.
        outState.putLong("reqId", mRequestId);
        outState.putBoolean("cancel", mAllowCancel);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so these saved values replace the ones read from the intent.
        mRequestId = savedInstanceState.getLong("reqId");
        mAllowCancel = savedInstanceState.getBoolean("cancel");
    }

    @Override
    public void update(Observable obj, Object data) {
        // The observable passes the token as data, which must be a Long; the cast fails otherwise.
        Bundle result = ServiceManager.getInstance().serviceConsumeResult((Long) data);
        Boolean isOk = result.getBoolean("reqStatus");
        mLog.debug(String.format("Notification (%s) from observable received!", isOk.toString()));
        endWithResult(isOk, result, true, null);
    }

    /**
     * For example, with reqWait 2000 and a result arriving 500 ms after start, 1500 ms remain, so
     * the close is posted 1500 ms later. A call with wait false, or with no time left, closes at
     * once.
     */
    private void endWithResult(Boolean status, Bundle result, boolean wait, ErrorDescription localError) {
        // We publish result only when specified amount of time passes.
        // Calculate amount of time which has passed.
        long elapsed = System.currentTimeMillis() - mStartTime;
        // A negative value is possible if the system time was changed;
        // in that case the remaining wait is dropped.
        if (elapsed >= 0) {
            mWaitInterval -= elapsed;
        }
        else {
            mWaitInterval = (long) 0;
        }
        // Publish result.
        if (wait && (mWaitInterval > 0)) {
            mLog.debug(String.format("Wait for %d ms", mWaitInterval));
            // status true maps to CLOSE_MESSAGE_OK, false to CLOSE_MESSAGE_CANCEL.
            Message msg = mHandler.obtainMessage((status) ? CLOSE_MESSAGE_OK : CLOSE_MESSAGE_CANCEL);
            msg.setData(result);
            mHandler.sendMessageDelayed(msg, mWaitInterval);
        } else {
            doEndWithResult(status, result, localError);
            mLog.debug("Calling doEndWithResult in ProgressController.endWithResult");
        }
    }

    // Publish result and close the screen.
    private void doEndWithResult(Boolean status, Bundle result, ErrorDescription localError) {
        // A false status gives RESULT_CANCELED.
        final int resCode = (status) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent data = new Intent();
        // A result bundle takes precedence; the local error is attached as "reqError" only when
        // there is no bundle.
        if (result != null) {
            data.putExtras(result);
        }
        else {
            if(localError != null){
                data.putExtra("reqError", localError);
            }
        }
        setResult(resCode, data);
        // Stops the debug timer if its task has not already done so.
        synchronized (mDebugTimerCancelled) {
            if (mDebugTimerCancelled.equals(Boolean.FALSE)){
                mDebugTimerCancelled = true;
                mDebugTimer.cancel();
            }
        }
        finish();
        
        
    }

    /**
     * Starts ProgressController for an existing token without a minimum wait; dismiss then tells
     * ServiceManager that the tracked request has ended.
     */
    public static class FakeProgressController {

        private final Long id;

        public FakeProgressController(int requestId,
                Long trackRequestId, Activity activity, boolean cancelSupport, int messageResId) {
            // Kept so that dismiss can address the same token.
            id = trackRequestId;
            Intent i = new Intent(activity, ProgressController.class);
            i.putExtra("cancel", cancelSupport);
            i.putExtra("reqId", trackRequestId);
            i.putExtra("reqMessage", activity.getString(messageResId));
            // requestId becomes the request code the caller sees in onActivityResult.
            activity.startActivityForResult(i, requestId);
        }

        public void dismiss() {
            mLog.debug("dismiss progrss: " + id);
            ServiceManager sm = ServiceManager.getInstance();
            // Marks the request completed before cancelling it.
            sm.setServiceCompleted(id);
            sm.cancelService(id);
        }
    }
}
