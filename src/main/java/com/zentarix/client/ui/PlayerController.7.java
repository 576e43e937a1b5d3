package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.zentarix.client.model.ArchiveRecord;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.networking.NetworkAccessManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.OnSliderDrawListener;
import com.zentarix.client.widget.Timeline;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.MediaPlayer;

import ru.obratec.camera.R;

/**
 * Activity воспроизведения видео с камеры: живой поток и архив.
 */
public class PlayerController extends TrackingActionBarActivity implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnLogListener, AdapterView.OnItemSelectedListener, SurfaceHolder.Callback, OnSliderDrawListener,
    IVideoPlayer, ISnapshotMaker, MediaPlayer.IFragmentPositionListener {

    // Режим воспроизведения
    private enum PlaybackMode {
        MODE_LIVE,
        MODE_ARCHIVE,
    }

    // Внутренние константы
    private static final int NETWORK_LEVEL_LOW = 1;
    private static final int NETWORK_LEVEL_NORMAL = 2;

    // Инструмент для логирования в LogCat
    final Logger mLog = Logger.getLogger(PlayerController.class);

    // Вьюхи Android
    private ImageButton mBtnFullscreen;
    private ImageButton mBtnSmallscreen;
    private SurfaceView mSurfaceViewStub;
    private Timeline mTimelineWgt;

    private LinearLayout mLoutTimelineAndMinimizeButton;
    private LinearLayout mLoutVideoProgress;
    private RelativeLayout mLoutVideoButtons;
    private RelativeLayout mLoutVideoError;

    StopPlayerAsync mStopPlayerTask;
    private FrameLayout mLoutSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private RelativeLayout mLoutBtnMinimize;
    private RelativeLayout mLoutPlayer;
    private RelativeLayout mLoutTopPanel;
    private View mPatchBelow;
    private View mPatchAbove;
    
    private int mSarNum;
    private int mSarDen;

    // Режим управления плеером
    private PlaybackMode mMode;
    
    private VideoCamera mCamera;
    private final Object mCameraLock; // Блокировка доступа к mCamera

    private boolean mIsZentarixTv;

    private boolean mVideoRequestRepeatRequired;	
    private boolean mIsLocked;
    private boolean mIsFullscreen;
    private long mBaseTime;
    private long mCurrentTime;
    private boolean mServerOnline;
    private volatile boolean mCameraOnline;
    private long mPlaybackStartTime;
    private SurfaceView mSurfaceView;
    private MediaPlayer mPlayer;
    private Handler mTimelineHandler;
    private Handler mPlayerHandler;
    private long mPlaybackDelay;
    private long mEntryCounter;
    private boolean canStartVideo;

    // Текущее значение качества при селекшене
    private int mCurrentQualityMode;

    // Флаг паузы воспроизведения
    protected boolean mIsPaused;

    // Настройки представления видео на экране: ширина, высота и т.п.
    private int mVideoHeight;
    private int mVideoWidth;

    private int mClientCloudNetworkQualityLevel;

    private Handler mTimeUpdateHandler;
    private Runnable mTimeTracker;

    private long mFragmentDuration;
    
    private volatile boolean mNeedHidePlayerBackgroundInPortrait;
    // Флаги показа определенных интерфейсных элементов экрана.
    private boolean mPanelsHidden;
    private boolean mVideoButtonsVisibility = false;

    private Handler mHandler;
    private boolean mIsBackgroundNotificationShown;

    private long mPlayedInPreviousFragments;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    Animation mHideHeaderAnimation;
    Animation mShowHeaderAnimation;
    Animation mHideTimelineAnimation;
    Animation mShowTimelineAnimation;

    private void onArchiveRecordsUpdate(ObjectsRoster<ArchiveRecord> rRecords, long id) {
            // A non-empty roster goes to the timeline handler as message 2 with the roster as obj;
            // an empty one sends message 3 with no payload.
            if(rRecords.objectCount() > 0) {
                
                Message message = Message.obtain(mTimelineHandler, 2, rRecords);
                mTimelineHandler.sendMessage(message);
                mLog.debug("archive-update success: #" + id + ", count: " + rRecords.objectCount());
            } else {
                mTimelineHandler.sendEmptyMessage(3);
                mLog.debug("archive-update success: #" + id + ", empty; day: " + mTimelineWgt.dayIndex());
            }
    }

    private void resetDriftCounters() {
        mPlaybackDelay = 0;
        mEntryCounter = 0;
        mPlaybackStartTime = System.currentTimeMillis();
    }

    private boolean isLiveAllowed() {
        boolean rValue;

        // TV mode always allows live view. Otherwise the camera is read under mCameraLock, which
        // guards mCamera.
        if(mIsZentarixTv) {
            rValue = true;
        } else {
            synchronized (mCameraLock) {
                rValue = mCamera.liveViewAllowed();
            }
        }
        return rValue;
    }

    private void doRequestVideoStream() {
        mLog.debug((String)null);
        // In live mode without live permission, message 5 is sent and no stream is requested.
        // Archive mode always goes on.
        if(isLiveAllowed() == false && mMode == PlaybackMode.MODE_LIVE) {
            mPlayerHandler.sendEmptyMessage(5);
        } else {
            // Nothing is requested until a player exists and canStartVideo is set.
            if (mPlayer != null && canStartVideo){
                // Drift counters and the time tracker are cleared before the player is stopped, so
                // stale time values do not reach the new stream.
                resetDriftCounters();
                mVideoRequestRepeatRequired = false;
                mPlayerHandler.sendEmptyMessage(0);
                mTimeUpdateHandler.removeCallbacks(mTimeTracker);
                stopPlayer(2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Определяем - портретная или ландшафтная ориентация экрана.
        boolean isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        mLog.debug(String.format("onConfigurationChanged, isPortrait = %d", isPortrait ? 1 : 0));

        if (isPortrait) {        	
            mBtnFullscreen.setVisibility(View.VISIBLE);
            mBtnSmallscreen.setVisibility(View.GONE);
            mLoutBtnMinimize.setVisibility(View.GONE);
        } else {
            mBtnFullscreen.setVisibility(View.GONE);
            mBtnSmallscreen.setVisibility(View.VISIBLE);   	
        }

        // Для не-планшетов полноэкранная разметка следует за ориентацией
        if (!isTablet()) {
            setFullscreenLayout(!isPortrait, false);
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 5000L);
        } else {
            // Для планшетов вызываем setFullscreenLayout с true и false подряд,
            // чтобы заново выставить обычную разметку.
            if (isPortrait || !mIsFullscreen) {
                setFullscreenLayout(true, true);
                setFullscreenLayout(false, true);
            }
        }

        // Восстанавливаем текущий режим отображения панелей.
        restoreVideoButtonsVisibility();
    }

    private void restoreVideoButtonsVisibility() {
        showVideoButtons(mVideoButtonsVisibility, true);
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public static void showStatusBar(Activity activity) {
        // Before Jelly Bean the fullscreen window flag is used. From Jelly Bean on, visibility 0
        // clears every system UI flag that hideStatusBar set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            final int SYSTEM_UI_FLAG_VISIBLE = 0;
            activity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @SuppressLint("NewApi")
    public static void hideStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Before KitKat there is no sticky immersive mode, so only the status bar is hidden
            // and the navigation bar stays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        // hide statusbar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        // hide statusbar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                        // sticky mode - when system buttons (and statusbar) show temporarily
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        }
    }

    private void showPanels(boolean show, boolean forceScreenUpdate) {
    	
        // Hiding cancels a pending message 1 so it cannot act after the panels are gone.
        if (!show) {        	
            mHandler.removeMessages(1);
        }

        // While paused, the panels stay visible unless the caller forces a screen update.
        if (mIsPaused && !forceScreenUpdate) {
            show = true;
        }

        // The panels animate only when their state actually changes, since mPanelsHidden == show
        // means they are currently in the opposite state. While locked, the top panel is not
        // animated, but the state still flips.
        if (show == mPanelsHidden) {
            mLoutTimelineAndMinimizeButton.startAnimation(show ? mShowTimelineAnimation : mHideTimelineAnimation);
            if (!mIsLocked) {
                mLoutTopPanel.startAnimation(show ? mShowHeaderAnimation :  mHideHeaderAnimation);       
            } 
            mPanelsHidden = !show;
        }

        showVideoButtons(show, forceScreenUpdate);               

        // Showing the panels also brings back the fullscreen layout.
        if (show) {
            setFullscreenLayout(true, false);
        }
    }

    /**
     * Пересчет размеров поверхности плеера после разметки и с несколькими задержками.
     */
    public void setSurfaceSizeDelayed(int aWidth, int aHeight, int aVisibleWidth, int aVisibleHeight, int aSarNum, int aSarDen) {
    	setSurfaceSizeAfterPlayerLayout(aWidth, aHeight, aVisibleWidth, aVisibleHeight, aSarNum, aSarDen);
        // The first recalculation waits for the next global layout. The delayed ones repeat it in
        // case the layout settles later, and each one posts message 0 with the sizes stored at
        // call time.
        final int[] DELAYS = {20, 200, 600, 2000};
        for (int i = 0; i < DELAYS.length; i ++) {
            setSurfaceSizeWithDelay(aWidth, aHeight, aVisibleWidth, aVisibleHeight, aSarNum, aSarDen, DELAYS[i]);
        }
    }

    /**
     * Пересчет размеров поверхности плеера с заданной задержкой.
     */
    public void setSurfaceSizeWithDelay(int aWidth, int aHeight, int aVisibleWidth, int aVisibleHeight, int aSarNum, int aSarDen, int aDelay) {
    	mLog.debug(String.format("in setSurfaceSizeWithDelay w: %d vw: %d h: %d vh: %d sn: %d sd: %d",
    			aWidth, aVisibleWidth, aHeight, aVisibleHeight, aSarNum, aSarDen));
    	mVideoHeight = aHeight;
        mVideoWidth = aWidth;
        mVideoVisibleHeight = aVisibleHeight;
        mVideoVisibleWidth = aVisibleWidth;
        mSarNum = aSarNum;
        mSarDen = aSarDen;
        final Message msg = mHandler.obtainMessage(0);
        // A zero or negative delay posts at once.
        if (aDelay > 0) {
            mHandler.sendMessageDelayed(msg, aDelay);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Немедленный пересчет размеров поверхности плеера.
     */
    @Override
    public void setSurfaceSize(int aWidth, int aHeight, int aVisibleWidth, int aVisibleHeight, int aSarNum, int aSarDen) {
        setSurfaceSizeWithDelay(aWidth, aHeight, aVisibleWidth, aVisibleHeight, aSarNum, aSarDen, 0);
    }

    public void setSurfaceSizeAfterPlayerLayout(int aWidth, int aHeight, int aVisibleWidth, int aVisibleHeight, int aSarNum, int aSarDen) {
    	mVideoHeight = aHeight;
        mVideoWidth = aWidth;
        mVideoVisibleHeight = aVisibleHeight;
        mVideoVisibleWidth = aVisibleWidth;
        mSarNum = aSarNum;
        mSarDen = aSarDen;
        
        mLoutPlayer.
        getViewTreeObserver().
        addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                mLog.debug((String)null);
                // Message 0 is posted only once the video size is known; otherwise the resize
                // would just hit the zero-size guard.
                if((mVideoWidth > 0) && (mVideoHeight > 0)) {
                    final Message msg = mHandler.obtainMessage(0);
                    mHandler.sendMessage(msg);
                }
                
                // The listener removes itself, so each call reacts to exactly one layout pass.
                Utils.removeObserver(mLoutPlayer.getViewTreeObserver(), this);
            }
        });
    }

    private void showPlayerBackground() {
        mLog.debug((String) null);
        mLoutPlayer.setBackgroundColor(getResources().getColor(R.color.white));
        mPatchAbove.setVisibility(View.VISIBLE);
        mPatchBelow.setVisibility(View.VISIBLE);
    }

    private void hidePlayerBackground() {
        mLog.debug((String) null);
        mLoutPlayer.setBackgroundColor(getResources().getColor(R.color.transparent_color));
        mPatchAbove.setVisibility(View.GONE);
        mPatchBelow.setVisibility(View.GONE);
    }

    /**
     * Получет и устанавливает нужные размеры поверхности плеера.
     */
    @SuppressLint("NewApi")
    private void changeSurfaceSize() {
        mLog.debug("changeSurfaceSize params: " + mVideoWidth + " " + mVideoHeight + " " + mVideoVisibleWidth + " " + mVideoVisibleHeight);

        mLog.debug(String.format("mIsFullscreen: %b", mIsFullscreen));

        // get player layout size
        int dw = mLoutPlayer.getWidth();
        int dh = mLoutPlayer.getHeight();
        int displayWidth = dw;

        mLog.debug(String.format("Layout: dw = %d, dh = %d", dw, dh));

        // Zero layout or video size means layout or decoding has not happened yet. Returning here
        // avoids dividing by zero below; a later queued message 0 retries.
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            mLog.error("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        double dar = (double) dw / (double) dh;

        mLog.debug(String.format("Aspect: dar = %f, ar = %f", dar, ar));

        if (dar < ar) {
            dh = (int) (dw / ar);
        } else {
            dw = (int) (dh * ar);
        }

        boolean inPortrait =getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (inPortrait) {
            // A video narrower than the layout width leaves side bars in portrait. The flag
            // remembers this, and the background is hidden only while both server and camera are
            // online.
            if (dw < displayWidth) {
                mNeedHidePlayerBackgroundInPortrait = true;
                if (mServerOnline && mCameraOnline) {
                    hidePlayerBackground();
                }
            } else {
                mNeedHidePlayerBackgroundInPortrait = false;
                showPlayerBackground();                
            }
        } else {
            hidePlayerBackground();
        }

        mLog.debug(String.format("Corrected: dw = %d, dh = %d", dw, dh));

        // force surface buffer size
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        for (View v : new View[]{mLoutSurfaceView, mLoutVideoProgress, mSurfaceViewStub, mLoutVideoButtons}) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = dw;
            lp.height = dh;
            v.setLayoutParams(lp);
        }

        {
            // The error layer keeps the full layout width rather than the fitted dw, so it spans
            // any side bars.
            ViewGroup.LayoutParams lp = mLoutVideoError.getLayoutParams();
            lp.width = displayWidth;
            lp.height = dh;
            mLoutVideoError.setLayoutParams(lp);
        }

        {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLoutVideoButtons.getLayoutParams();
            lp.width = dw;
            lp.height = dh;
            if (mIsFullscreen) {
                // Fullscreen reserves 132 dp at the bottom for the timeline. At density 2.0 that
                // is 264 px, taken off the button layer's height and set as its bottom margin.
                int bottomMarginForTimeline = (int) (132 * getResources().getDisplayMetrics().density);
                lp.height = lp.height - bottomMarginForTimeline;
                lp.bottomMargin = bottomMarginForTimeline;
            } else {
                lp.bottomMargin = 0;
            }
            mLoutVideoButtons.setLayoutParams(lp);
        }

        // resize video (scale and crop - to fit screen)
        int vw = (int) Math.ceil((double) (mVideoWidth * dw) / mVideoVisibleWidth);
        int vh = (int) Math.ceil((double) (mVideoHeight * dh) / mVideoVisibleHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(vw, vh);
        mSurfaceView.setLayoutParams(lp);
        mSurfaceView.invalidate();
        mLoutSurfaceView.invalidate();
        // A new pan-and-zoom listener is attached on every resize, replacing the previous one, so
        // it always works on the current sizes.
        mSurfaceView.setOnTouchListener(new PanAndZoomListener1(mLoutSurfaceView, mSurfaceView, this));

        SurfaceHolder holder = mSurfaceViewStub.getHolder();
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        mLog.debug(String.format("vw = %d, vh = %d", mVideoWidth, mVideoHeight));
        mLog.debug(String.format("w = %d, h = %d, layout: w = %d, h = %d", dw, dh, mLoutPlayer.getWidth(), mLoutPlayer.getHeight()));
    }

    private void setLandscape(boolean landscape) {
        // On Google TV, the requested orientation is never changed.
        if (!Utils.isGoogleTV(this)) {
            if (landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    void setFullscreen(boolean fullscreen) {

        if (fullscreen) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setLandscape(true);
            }
            // On tablets, fullscreen is a layout change plus the message 2 timer. On phones, the
            // landscape request alone leads to onConfigurationChanged, which switches the layout.
            if (isTablet()) {
                setFullscreenLayout(true, false);
                mHandler.removeMessages(2);
                mHandler.sendEmptyMessageDelayed(2, 5000L);
            }
        } else {
            // Leaving fullscreen on a tablet does not change the requested orientation; on a
            // phone, portrait is requested instead.
            if (isTablet()) {
                setFullscreenLayout(false, false);
            } else {
                setLandscape(false);
            }
        }
    }

    private void resetTimeCounters(long aValue) {
        // A reset also clears the fragment duration and the previous-fragments total.
        setTimeCounters(aValue, 0);
        mFragmentDuration = 0;
    }    

    /**
     * Base and current time both start at toTime; earlier fragments' playback is kept separately.
     */
    private void setTimeCounters(long toTime, long playedInPreviousFragments) {
        mBaseTime = toTime;
        mCurrentTime = toTime;
        mPlayedInPreviousFragments = playedInPreviousFragments;
        mLog.debug("archive-update, prev fragments length = " + mPlayedInPreviousFragments);
    }

    void stopPlayer(int mode) {
    	// Each call starts a new asynchronous task, and the field keeps only the latest one.
    	mStopPlayerTask = new StopPlayerAsync();
    	mStopPlayerTask.execute(mode);
    }

    private static final int STOP_NOTIFICATION_ID = 46379;

    private void showBackgroundNotification(boolean show) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (show) {
            // The notification and its shutdown hook are posted only when the flag says none is
            // shown. The hook cancels the notification when the process exits.
            if (!mIsBackgroundNotificationShown) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Opening the notification launches the app through SplashActivity as a launcher
                // start.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_stat_camera)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.vSettings_streamInBgNotificationText))
                                .setContentIntent(pendingIntent);
                Notification notification = mBuilder.build();
                // ongoing notification
                notification.flags = Notification.FLAG_ONGOING_EVENT;

                notificationManager.notify(STOP_NOTIFICATION_ID, notification);

                // add notification removing for ShutdownHook
                Thread shutdownThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mLog.error("Shutdown called");
                        showBackgroundNotification(false);
                    }
                });
                Runtime.getRuntime().addShutdownHook(shutdownThread);
            }
        } else {
            notificationManager.cancel(STOP_NOTIFICATION_ID);
        }

        mIsBackgroundNotificationShown = show;
    }

    public static int maxVideoQualityForDevice(Context ctx, int camWidth, int camHeight) {
        int maxQ;
        // Quality 2 is allowed for cameras up to 640x480 in both dimensions, or on devices tested
        // with HD that are also good devices; otherwise the cap is 1.
        if ((camWidth <= 640 && camHeight <= 480) || (Utils.deviceTestedWithHdVideo() && Utils.isGoodDevice(ctx))) {
            maxQ = 2;
        } else {
            maxQ = 1;
        }
        return maxQ;
    }

    private int maxVideoQualityForDevice() {
        int camWidth, camHeight;

        // TV mode limits by the current video size instead of the camera's reported size.
        if(mIsZentarixTv) {
            camWidth = mVideoWidth;
            camHeight = mVideoHeight;
        } else {
            synchronized (mCameraLock) {
                camWidth = mCamera.width();
                camHeight = mCamera.height();
            }
        }

        return maxVideoQualityForDevice(this, camWidth, camHeight);
    }

    private int cachingValue(boolean local) {
        boolean goodDevice = Utils.isGoodDevice(this);
        // Good devices get smaller cache values, and local playback smaller values than remote.
        int remoteCache = goodDevice ? 1000 : 1300;
        int localCache = goodDevice ? 800 : 1000;
        return local ? localCache : remoteCache;
    }

    /**
     * Возвращает качество для live и архива
     */
    private int selectQuality() {
        int maxQForDevice = maxVideoQualityForDevice();

        int selectedQuality;

        // Quality mode 3 takes the minimum of the connection level, the network level and the
        // device cap. For example, a high-speed connection (2), server level 1, client level 2 and
        // device cap 2 give 1.
        if (mCurrentQualityMode == 3) {
            int connectionQ;

            if (NetworkAccessManager.hasHighspeedConnection()) {
                connectionQ = NETWORK_LEVEL_NORMAL;
            } else {
                connectionQ = NETWORK_LEVEL_LOW;
            }

            if(mIsZentarixTv) {
                selectedQuality = Math.min(connectionQ, maxQForDevice);
            } else {
                int networkQ;
                synchronized (mCameraLock) {
                    networkQ = Math.min(mCamera.serverCloudNetworkLevel(), mClientCloudNetworkQualityLevel);
                }
                mLog.debug(String.format("connectionQ = %d, networkQ = %d, maxQForDevice = %d", connectionQ, networkQ, maxQForDevice));
                selectedQuality = Math.min(Math.min(connectionQ, networkQ), maxQForDevice);
            }
        } else {
            // A fixed mode is still capped by the device, so mode 2 on a device with cap 1 plays
            // at 1.
            selectedQuality = Math.min(mCurrentQualityMode, maxQForDevice);
        }

        return selectedQuality;
    }

    private void onSignUp() {
        Intent i = new Intent(PlayerController.this, SignUpController.class);
        startActivity(i);
    }

    /**
     * Ids 1 to 6 map to speeds 2^id (2 to 64); any other id gives 1.
     */
    private final int speedForId(int checkedId) {
        int rValue;
        switch (checkedId) {
            case 1:
                rValue = 2;
                break;
            case 2:
                rValue = 4;
                break;
            case 3:
                rValue = 8;
                break;
            case 4:
                rValue = 16;
                break;
            case 5:
                rValue = 32;
                break;
            case 6:
                rValue = 64;
                break;
            default:
                rValue = 1;
                break;
        }
        return rValue;
    }

    /**
     * Ids 1 to 3 map to qualities 0 to 2, and anything else to 3. qualityToId is the inverse, so 3
     * round-trips through id 0.
     */
    private final int qualityForId(int checkedId) {
        int rValue;
        switch (checkedId) {
            case 1:
                rValue = 0;
                break;
            case 2:
                rValue = 1;
                break;
            case 3:
                rValue = 2;
                break;
            default:
                rValue = 3;
                break;
        }
        return rValue;
    }

    private final int qualityToId(int quality) {
        int rValue;
        switch (quality) {
            case 0:
                rValue = 1;
                break;
            case 1:
                rValue = 2;
                break;
            case 2:
                rValue = 3;
                break;
            default:
                rValue = 0;
                break;
        }
        return rValue;
    }
}
