/*
 * Records up to thirty seconds of 16-bit mono microphone audio at 8000 Hz and passes the bytes to
 * the service layer for delivery to a camera's server. The start button launches a PushToTalkTask,
 * whose background loop copies AudioRecord data into a preallocated buffer while PushToTalkTimer
 * counts down. The timer's onComplete, the cancel button or onDestroy end recording by cancelling
 * the task. The shared mPushToTalkAbort flag then decides whether onCancelled sends the captured
 * audio or drops it. Sending builds a request Bundle from the intent's session, server and camera,
 * and the finish listener switches the screen to a sent state or back to an error state.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class PushToTalkController extends TrackingActivity implements
        PushToTalkTimer.TimerListener, ViewTreeObserver.OnGlobalLayoutListener {

    private Button mBtnStart;
    private Button mBtnCancel;
    private RelativeLayout mLoutSurfaceViewTimer;
    private PushToTalkTimer mPushToTalkTimer;
    private TextView mTxtCountDown;
    private TextView mTxtCountDownSec;
    private TextView mTxtAction;
    private TextView mTxtHint;
    private ProgressBar mProgressBar;
    
    private final Logger mLog = Logger.getLogger(PushToTalkController.class);
    
    /**
     * Filled by parseIntent from the launching intent and copied into the send request; session,
     * server and camera are all required.
     */
    private String mSessionId = "";
    private VideoServer mServer = null;
    private VideoCamera mCamera = null;
    private boolean mCameraIsLocal = false;

    /**
     * Set only when launching the recording task throws, so the start handler knows not to begin
     * the countdown.
     */
    private boolean mRecordingError;

    /**
     * Read by onCancelled: true (cancel button, onDestroy) means drop the recording, false (timer
     * finished) means send what was captured.
     */
    private boolean mPushToTalkAbort = false;
    /**
     * True from onPreExecute until onPostExecute or onCancelled; while it is true, cancelling the
     * task is what ends recording.
     */
    private boolean mPushToTalkIsRecording = false;

    private PushToTalkTask mPushToTalkTask = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.debug(null);

        // A missing sessionId, server or camera extra cancels the screen; finish() only schedules
        // the close, so the setup below still runs.
        if (!parseIntent(getIntent())) {
            // setup failed
            mLog.error("Not enough setup information supplied.");
            setResult(RESULT_CANCELED);
            finish();
        }

        mPushToTalkTask = new PushToTalkTask();
        mPushToTalkAbort = false;

        setContentView(R.layout.pushtotalk);
        uiConfigure();
    }

    private boolean parseIntent(Intent intent) {
        boolean success = true;

        mSessionId = intent.getStringExtra("sessionId");
        mServer = intent.getParcelableExtra("server");
        mCamera = intent.getParcelableExtra("camera");
        mCameraIsLocal = intent.getBooleanExtra("cameraIsLocal", false);

        // The cameraIsLocal extra is not checked because it falls back to false.
        if (mSessionId == null || mServer == null || mCamera == null) {
            success = false;
        }

        return success;
    }

    /**
     * Portrait and landscape layouts each contain their own progress bar and cancel button; this
     * helper and cancelButton pick the instance for the given orientation.
     */
    private ProgressBar progressBar(boolean isPortrait) {
        int id = isPortrait
                ? R.id.progressBarPortrait
                : R.id.progressBarLand;
        return (ProgressBar) findViewById(id);
    }

    private Button cancelButton(boolean isPortrait) {
        int id = isPortrait
                ? R.id.btnCancelPortrait
                : R.id.btnCancelLand;
        return (Button) findViewById(id);
    }

    /**
     * Makes the first onRotate show the cancel button regardless of its earlier state; later calls
     * carry the visibility over.
     */
    private boolean mIsRotateFirstCall = true;

    /**
     * Rebinds the orientation-specific views and positions the timer; landscape placement reads a
     * measured height, so it runs from onGlobalLayout after layout is done.
     */
    private void onRotate() {

        final boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        // обобщаем ProgressBar
        int visibility = mProgressBar == null ? View.GONE : mProgressBar.getVisibility();
        // Visibility is read from the previously bound bar before rebinding, so a send in progress
        // keeps its spinner after rotation; with no earlier bar it starts hidden.
        mProgressBar = progressBar(isPortrait);
        mProgressBar.setVisibility(visibility);
        // The other orientation's copy is hidden so only one bar shows.
        progressBar(!isPortrait).setVisibility(View.GONE);

        // обобщаем cancelButton
        visibility = mIsRotateFirstCall ? View.VISIBLE
            : mBtnCancel == null ? View.GONE : mBtnCancel.getVisibility();
        mBtnCancel = cancelButton(isPortrait);
        mBtnCancel.setVisibility(visibility);
        cancelButton(!isPortrait).setVisibility(View.GONE);

        // Attached on every call because the bound button may now be the other orientation's
        // instance.
        mBtnCancel.setOnClickListener(mBtnCancelOnClickListener);

        // обобщаем тайм-аут для записи
        int sizeId = getResources().getDimensionPixelSize(R.dimen.ptt_timer_size);
        // The timer is a square of ptt_timer_size pixels on each side.
        RelativeLayout.LayoutParams layoutParams =  new RelativeLayout.LayoutParams(sizeId, sizeId);
        layoutParams.addRule(isPortrait ?
                RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int bottomMargin = 0;

        // Example: with a height of 600 and a size of 200, centerMargin is 200 and StartValue is
        // 200, which is at least a text size of 48, so the timer is centred. With a height of 260,
        // centerMargin and StartValue are 30, which is below 48, so bottomMargin is 260-48-200=12,
        // leaving 48 pixels above the timer.
        if (!isPortrait) {
            final View surfaceView = (View) mLoutSurfaceViewTimer.getParent();
            final int surfaceViewHeight = surfaceView.getHeight();
            // отступ, при котором таймер стоит по центру
            int centerMargin = (surfaceViewHeight - sizeId) / 2;
            int txtCount =  getResources().getDimensionPixelSize(R.dimen.ptt_land_text_size) ;
            int StartValue = surfaceViewHeight - centerMargin - sizeId;
            if (StartValue < txtCount) {
                bottomMargin = surfaceViewHeight - txtCount - sizeId;
            }
            else {
                bottomMargin = centerMargin;
            }
        }

        layoutParams.setMargins(0, 0, 0, bottomMargin);
        mLoutSurfaceViewTimer.setLayoutParams(layoutParams);
        
        // The status bar is shown in portrait and hidden in landscape.
        if (isPortrait) {
            PlayerController.showStatusBar(this);
        } else {
            PlayerController.hideStatusBar(this);
        }

        mLog.debug("onRotate, first=" + mIsRotateFirstCall);

        mIsRotateFirstCall = false;
    }


    private View mRootView;

    /**
     * Adds or removes this activity as the root view's global-layout listener; onGlobalLayout
     * switches it off again after one pass.
     */
    public void enableLayoutListener(boolean enable) {
        Utils.enableLayoutListener(mRootView, this, enable);
    }

    private void uiConfigure() {
        Utils.forceLandscapeOrientationForTV(this);

        Window window = getWindow();

        // A transparent, full-size window placed at the bottom with dimming cleared lets the
        // screen beneath stay visible around the layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        mTxtCountDown = (TextView) findViewById(R.id.txtCountDown);
        mTxtCountDown.setTypeface(Typefaces.getRobotoRegular(this));
        mTxtCountDownSec = (TextView) findViewById(R.id.txtCountDownSec);
        mTxtCountDownSec.setTypeface(Typefaces.getRobotoMedium(this));
        mTxtAction = (TextView) findViewById(R.id.txtAction);
        mTxtAction.setTypeface(Typefaces.getRobotoMedium(this));
        mTxtHint = (TextView) findViewById(R.id.txtHint);
        mTxtHint.setTypeface(Typefaces.getRobotoRegular(this));
        mLoutSurfaceViewTimer = (RelativeLayout) findViewById(R.id.surfaceViewTimerLout);
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Initial binding so handlers have views before the first layout pass; onRotate rebinds
        // them afterwards.
        mProgressBar = progressBar(isPortrait);
        mBtnCancel = cancelButton(isPortrait);
        mBtnCancel.setTypeface(Typefaces.getRobotoMedium(this));

        mPushToTalkTimer = (PushToTalkTimer) findViewById(R.id.surfaceViewTimer);
        // Drawing the timer surface on top with a transparent pixel format lets the countdown show
        // over the layout rather than behind it.
        mPushToTalkTimer.setZOrderOnTop(true);
        mLog.debug("setting timer listener");
        // Routes countdown ticks and completion to onTick and onComplete.
        mPushToTalkTimer.setListener(this);
        mPushToTalkTimer.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mPushToTalkTimer.invalidate();

        mBtnStart = (Button) findViewById(R.id.btnStart);
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLog.debug("start button clicked");
                // In demo mode an alert replaces recording, and the screen state is left
                // unchanged.
                if (ZentaRixApplication.isDemo()) {
                    DemoAlert.showForPtt(PushToTalkController.this);
                    return;
                }
                mBtnStart.setVisibility(View.GONE);
                mTxtAction.setText(getString(R.string.vPushToTalk_txtActionRecording));
                mTxtHint.setText(getString(R.string.vPushToTalk_txtHintRecording));
                mTxtCountDown.setVisibility(View.VISIBLE);
                mTxtCountDownSec.setVisibility(View.VISIBLE);
                mBtnCancel.setVisibility(View.VISIBLE);

                // Cleared before startRecording, which sets it on failure, so the countdown starts
                // only when the task was launched.
                mRecordingError = false;

                startRecording();

                if (!mRecordingError) {
                    mPushToTalkTimer.startCountDown();
                }
            }
        });

        mRootView = Utils.getActivityRootView(this);
        // The first onRotate runs once the initial layout has measured the views.
        enableLayoutListener(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms the listener so the next layout after a rotation repositions the views.
        enableLayoutListener(true);
    }

    View.OnClickListener mBtnCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLog.debug("cancel button clicked");
            // The countdown is stopped first so onComplete cannot fire and switch the task into
            // sending mode.
            mPushToTalkTimer.cancelCountDown();
            if (mPushToTalkIsRecording) {
                // Abort is set before cancelling, so onCancelled returns without sending.
                mPushToTalkAbort = true;
                mPushToTalkTask.cancel(false);
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        mLog.debug("destroying with mPushToTalkIsRecording " + mPushToTalkIsRecording);
        // Tear-down ends the countdown and drops any recording in progress, the same way the
        // cancel button does.
        mPushToTalkTimer.cancelCountDown();
        if (mPushToTalkIsRecording) {
            mPushToTalkAbort = true;
            mPushToTalkTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onTick(int tickSecond) {
        // Only the number changes; the units label is shown by the start handler.
        mTxtCountDown.setText(String.valueOf(tickSecond));
        mLog.debug("TICK " + tickSecond);
    }

    @Override
    public void onComplete() {
        mLog.debug("onComplete called with mPushToTalkIsRecording " + mPushToTalkIsRecording);
        // The start button returns as a disabled placeholder that later shows the check mark once
        // sending succeeds.
        mBtnStart.setEnabled(false);
        mTxtCountDown.setVisibility(View.GONE);
        mTxtCountDownSec.setVisibility(View.GONE);
        mBtnStart.setVisibility(View.VISIBLE);
        mTxtAction.setText(getString(R.string.vPushToTalk_txtActionSending));
        mTxtHint.setText(getString(R.string.vPushToTalk_txtHintSending));
        mBtnCancel.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        if (mPushToTalkIsRecording) {
            mLog.debug("onComplete: stopping PushToTalkTask");
            // если запись всё ещё идёт - передаём команду на остановку записи; отправка записи
            // произойдёт далее в onPostExecute или onCancelled, куда нас приведёт переданная
            // команда остановки
            mPushToTalkAbort = false;
            mPushToTalkTask.cancel(false);
        }
        mLog.debug("TICKING COMPLETE");
    }

    /**
     * Resets the screen to its idle state with an enabled start button, so the user can try
     * recording again.
     */
    private void showError(Integer code) {
        mLog.debug(null);
        mPushToTalkTimer.cancelCountDown();
        mPushToTalkTimer.resetDrawing();
        mTxtCountDown.setVisibility(View.GONE);
        mTxtCountDownSec.setVisibility(View.GONE);
        mBtnStart.setVisibility(View.VISIBLE);
        mBtnStart.setEnabled(true);
        mTxtAction.setText(getString(R.string.vPushToTalk_txtActionDefault));
        // A null code means recording failed; any code, including 0, means sending failed.
        if (code == null)
            mTxtHint.setText(getString(R.string.vPushToTalk_txtHintErrorRecording));
        else
            mTxtHint.setText(getString(R.string.vPushToTalk_txtHintErrorSending));
        mBtnCancel.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Recording is 8000 samples per second; with 2 bytes per sample, one second is 16000 bytes and
     * thirty seconds is 480000.
     */
    public static final int PUSH_TO_TALK_SAMPLING_RATE = 8000;
    public static final int PUSH_TO_TALK_MAX_LENGTH_IN_SECONDS = 30;

    private class PushToTalkTask extends AsyncTask<Void, Void, Void> {

        final int SAMPLE_SIZE = 2;
        final int ONE_SECOND_BUFFER_SIZE = SAMPLE_SIZE * PUSH_TO_TALK_SAMPLING_RATE; // 16000
        final int NECESSARY_BUFFER_SIZE = PUSH_TO_TALK_MAX_LENGTH_IN_SECONDS * ONE_SECOND_BUFFER_SIZE; //480000
        /**
         * Filled by doInBackground and read by fin; mTotalSizeInBytes counts the valid bytes.
         */
        byte[] mBuffer;
        int mTotalSizeInBytes;
        boolean mResult;

        /**
         * Guards the buffer and result between the recording loop and the completion callbacks, so
         * fin reads them only when the loop is not holding the lock.
         */
        private Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            mLog.debug(null);
            // Runs before the background work, so the flag is true by the time the cancel button
            // or onComplete can check it.
            mPushToTalkIsRecording = true;
            // The buffer is twice the needed size; the loop stops once the total exceeds 480000
            // and each read is at most 512 bytes, so writes never go past 480512.
            mBuffer = new byte[2 * PUSH_TO_TALK_MAX_LENGTH_IN_SECONDS * ONE_SECOND_BUFFER_SIZE]; // 960000
            mTotalSizeInBytes = 0;
            mResult = false;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            mLog.debug(null);
            synchronized (mLock) {
                AudioRecord record;
                // Audio priority reduces the chance of the recorder's internal buffer overflowing
                // between reads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                record = getAudioRecord();
                mLog.debug("record created");
                if (record != null) {
                    // переливаем данные из внутреннего буфера audioRecord в собственный mBuffer
                    int n = 93700;
                    for (int i = 0; i < n; i++) {
                        // Each read appends at the current total, so chunks land next to each
                        // other in mBuffer.
                        int n1 = record.read(mBuffer, mTotalSizeInBytes, 512);
                        // Negative values are AudioRecord error codes; bytes already read are kept
                        // and still sent.
                        if (n1 < 0) {
                            mLog.error("AudioRecord.read returned error " + n1);
                            break;
                        }
                        mTotalSizeInBytes += n1;
                        mLog.debug(n1 + " bytes of audio recorded");
                        mLog.debug(mTotalSizeInBytes + " bytes of audio recorded in sum");
                        if (isCancelled())
                            break;
                        if (mTotalSizeInBytes > NECESSARY_BUFFER_SIZE)
                            break; // уже достаточно!
                    }
                    // stop() runs only if the recorder is still recording; release() always runs
                    // to free the microphone.
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                        record.stop();
                    record.release();
                    mLog.debug("record released");
                    // True even if no bytes arrived; fin also requires a positive total before
                    // sending.
                    mResult = true;
                } else {
                    mResult = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLog.debug(null);
            synchronized (mLock) {
                mLog.debug("mPushToTalkTask finished record in onPostExecute");
                // Cleared under the lock so later cancels from the button or onDestroy no longer
                // target this finished task.
                mPushToTalkIsRecording = false;
                fin();
            }
            mLog.debug("onPostExecute complete");
        }

        @Override
        protected void onCancelled() {
            mLog.debug(null);
            synchronized (mLock) {
                mLog.debug("mPushToTalkTask finished record in onCancelled");
                mPushToTalkIsRecording = false;
                // Abort set by the cancel button or onDestroy drops the audio; after the timer's
                // cancel, the flag is false and the audio is sent.
                if (mPushToTalkAbort) {
                    mLog.debug("mPushToTalkTask cancelled record");
                    return;
                }
                fin();
                mLog.debug("onPostExecute complete");
            }
            mLog.debug("onCancelled complete");
        }

        /**
         * Reached from onPostExecute or a non-aborted onCancelled; it sends the audio or shows the
         * recording-error hint.
         */
        private void fin() {
            // сразу и запускаем отправку данных на сервер
            if (mResult && mTotalSizeInBytes > 0) {
                mLog.debug("mPushToTalkTask sending record, " + mTotalSizeInBytes + " bytes");
                sendRecordedAudioToServer(mBuffer, mTotalSizeInBytes);
            } else {
                mLog.debug("mPushToTalkTask error creating record");
                showError(null);
            }
        }

    };

    /**
     * Builds a 16-bit mono MIC recorder and starts it, returning null if the buffer size query or
     * the initialisation fails.
     */
    private AudioRecord getAudioRecord() {
        AudioRecord recorder = null;

        mLog.debug(null);

        int bs = AudioRecord.getMinBufferSize(PUSH_TO_TALK_SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        mLog.debug("getAudioRecord 1");

        // -1, -2 and -3 are AudioRecord.ERROR, ERROR_BAD_VALUE and ERROR_INVALID_OPERATION.
        if (bs == -1 || bs == -2 || bs == -3) {
            mLog.error("AudioRecord.getMinBufferSize returned error " + bs);
            return null;
        }
        // The internal buffer is made 80 times the reported minimum.
        bs *= 80;

        mLog.debug("internalBufferSize for the sound recording in AudioRecord :" + bs);

        mLog.debug("getAudioRecord 2");

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                PUSH_TO_TALK_SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bs);

        mLog.debug("getAudioRecord 3");

        // Check if we can instantiate and have a success
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            // An uninitialised recorder is released, and a failure while releasing is only logged
            // before null is returned.
            mLog.error("bad AudioRecord state " + recorder.getState());
            try {
                recorder.release();
            } catch (Exception e) {
                mLog.error("error releasing uninitialized AudioRecord");
            }
            recorder = null;
        } else {
            // Repeats the state check from above, so startRecording runs whenever this branch is
            // reached.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                mLog.debug("startRecording");
                recorder.startRecording();
                mLog.debug("getAudioRecord 4");
            } else {
                mLog.error("failed to startRecording");
                recorder.release();
                recorder = null;
            }
        }

        return recorder;
    }

    /**
     * A fresh task is made each time because an AsyncTask instance can be executed only once.
     */
    private void startRecording() {
        try {
            mPushToTalkTask = new PushToTalkTask();
            mPushToTalkTask.execute();
        } catch (Exception e) {
            mLog.error("failed to execute record task: mPushToTalkTask " + e);
            e.printStackTrace();
            mRecordingError = true;
            mPushToTalkIsRecording = false;
            // A launch failure is reported as a recording error, and the flag stays false so
            // cancel paths skip the task.
            showError(null);
        }
    }

    /**
     * Sends the recorded bytes as a SERVICE_PUSH_TO_TALK request and reacts to the result through
     * a stored finish listener.
     */
    private void sendRecordedAudioToServer(byte[] buffer, int length) {
        mLog.debug("PTT: sending record request");

        //Переносим только реальную запись из буфера в byteArray для отправки.
        byte[] byteArray = new byte[length];
        System.arraycopy(buffer, 0, byteArray, 0, length);

        Bundle req = new Bundle();
        req.putString("sessionId", mSessionId);
        req.putString("server", mServer.id());
        req.putInt("camera", mCamera.id());
        req.putBoolean("cameraIsLocal", mCameraIsLocal);
        req.putString("localCameraIp", mServer.localIp());
        req.putInt("localCameraPort", mServer.localViewPort());
        req.putString("localCameraPassword", mServer.localViewPassword());
        // These strings describe the raw samples: signed 16-bit little-endian, one channel, at
        // 8000 Hz.
        req.putString("sampleFormat", "s16le");
        req.putString("channels", "1");
        req.putString("sampleRate", String.valueOf(PUSH_TO_TALK_SAMPLING_RATE));
        req.putByteArray("soundRecordedForPushToTalk", byteArray);

        Long idReq = ServiceManager.getInstance().getNextId();
        // Without a valid request id, nothing is sent and the send-error hint appears, because 0
        // is a non-null code.
        if (idReq != RequestService.TOKEN_INVALID) {
            // The context is stored under the id before runService starts the request, so the
            // listener is registered before any result arrives.
            storeRequestContext(idReq, req, new IRequestsTracker.InternalRequestFinishListener() {

                @Override
                public void finishRequestHandling(Long idReq, boolean success, final Bundle result) {
                    mLog.debug("PTT: sending record request complete");

                    // A true success flag ends in showError with a non-null code, which shows the
                    // sending-error hint.
                    if (success) {
                        mLog.error("PTT: impossible!");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError(123456);
                            }
                        });
                    } else {
                        ErrorDescription err = result.getParcelable("reqError");
                        // An ERR_REPLY result is treated as a completed delivery: the spinner
                        // hides, the start button shows a check mark, and the sent hint appears.
                        if (err.type() == ErrorDescription.ErrorType.ERR_REPLY) {
                            mLog.debug("PTT: complete ok");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setVisibility(View.GONE);
                                    mBtnStart.setBackgroundResource(R.drawable.ptt_check);
                                    mTxtHint.setText(getString(R.string.vPushToTalk_txtHintSend));
                                }
                            });
                            try {
                                // Waits two seconds on the listener's thread before closing, so
                                // the sent state stays visible; finish runs in finally even if the
                                // wait is interrupted.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        } else {
                            if (err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) {
                                mLog.debug("PTT: http error: " + err.code());
                            } else {
                                mLog.error("PTT: unexpected error type: " + err.type() + "!");
                            }
                            // Copied into a final local so the UI-thread runnable can use it.
                            final int errorCode = err.code();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showError(errorCode);
                                }
                            });
                        }
                    }
                }

            });
            ServiceManager.getInstance().runService(idReq,
                ServiceManager.ServiceRequestType.SERVICE_PUSH_TO_TALK, req, this);
        } else {
            mLog.error("cannot load ServiceManager (for sending record for PushToTalk)");
            showError(0);
        }
    }

    protected void onStart() {
        super.onStart();
        mLog.debug(null);
    }

    protected void onStop() {
        mLog.debug(null);
        super.onStop();
    }

    @Override
    public void onGlobalLayout() {
        // Runs onRotate once per registration and then unregisters, so repositioning happens only
        // after a configuration change re-arms it.
        onRotate();
        enableLayoutListener(false);
    }
}
