/*
 * Shows one camera event as a still preview with the camera name, event time and date, a share
 * popup that saves the shown image, and a button that opens live playback for the same camera.
 * onCreate runs uiConfigure, which reads the server id, camera id, event and an optional preview
 * from the starting intent, then either draws the passed preview at once or loads the event image
 * through ImageLoader's callbacks. Rotation is handled by rotateTo, which moves the bottom panel
 * between the portrait root and the landscape top panel, resizes the preview, recolors the text
 * and switches fullscreen. In landscape, overlay controls fade in on tap, and the shared mHandler
 * hides them again after 5 seconds through mHideUiRunnable.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.PreviewLoader.IImageLoadListener;
import com.zentarix.client.PreviewLoader.ImageLoader;
import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.ui.Popups.Popovers.CustomPopupMenu;
import com.zentarix.client.ui.Popups.Popovers.ICustomPopupMenuListener;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.SnapshotIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import ru.obratec.camera.R;

public final class CloudArchivePromoController extends NavigationDrawerActionBarActivity implements ISnapshotMaker {
    /**
     * Intent extra keys read by uiConfigure: the server id as a String, the camera id as an int,
     * and the event and optional preview as Parcelables.
     */
    protected static final String SERVER_ID_KEY = "SERVER_ID_KEY";
    protected static final String CAMERA_ID_KEY = "CAMERA_ID_KEY";
    protected static final String EVENT_KEY = "EVENT_KEY";
    protected static final String PREVIEW_KEY = "PREVIEW_KEY";

    private final Logger mLog = Logger.getLogger(CloudArchivePromoController.class);
    private TextView mCameraNameTextView;
    private TextView mTimeTextView;
    private TextView mDateTextView;
    private View mTopShade;
    private View mBottomShade;
    private View mTimeDateLayout;
    private ImageButton mShareButton;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    private RelativeLayout mTopPanel;
    private LinearLayout mBottomPanelParentInPortrait;
    private RelativeLayout mBottomPanelParentInLandscape;
    private View mMaximizeButton;
    private View mMinimizeButton;
    private View mSepLine;
    private View mSpacer;
    private View mFakeAnchor;
    private LinearLayout mBottomTextAndButtons;
    private LinearLayout mPromoTextLayout;
    private TextView mUnableLoadImage;
    private ImageView mPreviewImage;
    private CustomPopupMenu mPopupMenu;
    private CameraBinaryPreview mBinaryPreview;
    /**
     * Camera width divided by height, used to size the preview in portrait; a 1920x1080 camera
     * gives about 1.778.
     */
    private float mCameraFrameRatio;
    /**
     * Created with the activity, so it posts to the thread that built it; shared by the delayed UI
     * hide and the delayed orientation reset.
     */
    private Handler mHandler = new Handler();
    private SnapshotIndicator mSnapshotIndicator;
    /**
     * Hides the overlay controls with a fade; setUiVisibility(true, ...) removes any pending copy
     * before reposting, so at most one hide is queued.
     */
    private Runnable mHideUiRunnable = new Runnable() {
        @Override
        public void run() {
            setUiVisibility(false, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_archive_promo);

        uiConfigure();

        // Only the share popup uses the indicator, and that popup can open only after onCreate
        // returns.
        mSnapshotIndicator = new SnapshotIndicator(this);
    }

    private void uiConfigure() {
        Intent startIntent = getIntent();
        final String serverId = startIntent.getStringExtra(SERVER_ID_KEY);
        // A missing camera id becomes -1 and is passed on to findCameraById as is.
        final int cameraId = startIntent.getIntExtra(CAMERA_ID_KEY, -1);
        VideoServer server = ZentaRixApplication.findServerById(serverId);
        final VideoCamera camera = server.findCameraById(cameraId);

        String cameraFullName = camera.fullName(server);
        CameraEvent event = startIntent.getParcelableExtra(EVENT_KEY);
        String time;
        String date;
        long eventTime = event.time();
        // An event time of -1 means unknown: the time text stays empty and the date shows "n/a".
        if (eventTime != -1) {
            Date eventDate = new Date(eventTime);
            time = Utils.smartTimeString(this, eventDate);
            date = "(" + Utils.smartDateString(this, eventDate) + ")";
        } else {
            time = "";
            date = "n/a";
        }
        // The cast comes before the division; 1280 / 720 in int math would give 1 instead of
        // 1.778.
        mCameraFrameRatio = (float) camera.width() / camera.height();
        Utils.forceLandscapeOrientationForTV(this);
        initActionBarOnly(event.name(this), CloudArchivePromoController.class);
        setActionBarSubtitle(cameraFullName);
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        ((TextView) this.findViewById(R.id.promo_text)).setTypeface(Typefaces.getRobotoRegular(this));
        mShareButton = (ImageButton) findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });
        mCameraNameTextView = (TextView) findViewById(R.id.camera_name_text);
        mCameraNameTextView.setTypeface(Typefaces.getRobotoRegular(this));
        mCameraNameTextView.setText(cameraFullName);
        mTimeTextView = (TextView) findViewById(R.id.time_text);
        mTimeTextView.setTypeface(Typefaces.getRobotoMedium(this));
        mTimeTextView.setText(time);
        mDateTextView = (TextView) findViewById(R.id.date_text);
        mDateTextView.setTypeface(Typefaces.getRobotoRegular(this));
        mDateTextView.setText(date);
        mUnableLoadImage = (TextView) findViewById(R.id.unableLoadPreviewText);
        mUnableLoadImage.setTypeface(Typefaces.getRobotoRegular(this));
        final View placeHolder = findViewById(R.id.progressBar);
        mPreviewImage = (ImageView) findViewById(R.id.preview_img);
        // With no image URL, the no-image message is shown, nothing is loaded, and mBinaryPreview
        // stays null.
        if (event.imageUrl() == null || event.imageUrl().equals("")) {
            mUnableLoadImage.setText(R.string.vCloudPromo_noImage);
            mUnableLoadImage.setVisibility(View.VISIBLE);
        } else {
            mBinaryPreview = startIntent.getParcelableExtra(PREVIEW_KEY);
            // A passed preview without a bitmap counts as missing. The empty placeholder only
            // carries the camera rotation, so updateTag can copy it onto the loaded bitmap.
            if (mBinaryPreview == null || mBinaryPreview.bitmap() == null) {
                mBinaryPreview = new CameraBinaryPreview((Bitmap) null);
                mBinaryPreview.setRotation(camera.rotation());
                // The listener hides the image and shows the progress view when loading starts. It
                // wraps each delivered bitmap in a new preview that keeps the rotation, and
                // rotates the view from that preview. When loading finishes, it shows the bitmap
                // or the failure text.
                ImageLoader.getInstance(this).loadImage(event, new IImageLoadListener() {
                    @Override
                    public void updateTag(Bitmap bitmap) {
                        CameraBinaryPreview newBinaryPreview = new CameraBinaryPreview(bitmap);
                        if (mBinaryPreview != null) {
                            newBinaryPreview.setRotation(mBinaryPreview.rotation());
                        }
                        mBinaryPreview = newBinaryPreview;
                        mLog.debug("updateTag");
                    }

                    @Override
                    public void setRotationFromTag() {
                        ImageLoader.rotateView(mPreviewImage, mBinaryPreview.rotation());
                        mLog.debug("setRotationFromTag");
                    }

                    @Override
                    public void onLoadStarted() {
                        mPreviewImage.setVisibility(View.GONE);
                        placeHolder.setVisibility(View.VISIBLE);
                        mLog.debug("onLoadStarted");
                    }

                    @Override
                    public void onLoadFinished(Bitmap bitmap) {
                        placeHolder.setVisibility(View.GONE);
                        if (bitmap != null) {
                            mPreviewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            mPreviewImage.setImageBitmap(bitmap);
                            mPreviewImage.setVisibility(View.VISIBLE);
                            mPreviewImage.invalidate();
                            mPreviewImage.requestLayout();
                            mLog.debug("onLoadDone");
                            onPreviewSet();
                        } else {
                            mUnableLoadImage.setVisibility(View.VISIBLE);
                            mLog.debug("onLoadFailed");
                        }
                    }
                });
            } else {
                // A usable passed preview is drawn right away with the camera's rotation and frame
                // size, skipping the loader and progress view.
                mPreviewImage.setImageDrawable(mBinaryPreview.toDrawable(this, camera.rotation(), camera.width(), camera.height()));
                onPreviewSet();
            }
        }
        Button findOutMore = (Button) findViewById(R.id.find_out_more_button);
        // The find-out-more button is always hidden on this screen.
        findOutMore.setVisibility(View.GONE);
        ImageButton goLive = (ImageButton) findViewById(R.id.go_live_button);
        goLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerController.playFromCamera(CloudArchivePromoController.this, serverId, cameraId);
            }
        });
        ((TextView) findViewById(R.id.goLiveText)).setTypeface(Typefaces.getRobotoMedium(this));
        mTopPanel = (RelativeLayout) findViewById(R.id.top_panel);
        mBottomPanelParentInPortrait = (LinearLayout) findViewById(R.id.root_layout);
        // In landscape, the bottom panel lives inside the top panel, so it overlays the preview
        // instead of sitting below it.
        mBottomPanelParentInLandscape = mTopPanel;
        mSepLine = findViewById(R.id.sep_line);
        mSpacer = findViewById(R.id.spacer);
        mFakeAnchor = findViewById(R.id.fake_anchor);
        mTopShade = findViewById(R.id.top_shade);
        mBottomShade = findViewById(R.id.bottom_shade);
        mBottomTextAndButtons = (LinearLayout) findViewById(R.id.bottom_text_and_buttons);
        mPromoTextLayout = (LinearLayout) findViewById(R.id.promo_text_layout);
        mTimeDateLayout = findViewById(R.id.time_date_layout);
        mMaximizeButton = findViewById(R.id.maximize_button);
        mMinimizeButton = findViewById(R.id.minimize_button);
        // Tapping the root layout shows or hides the overlay controls.
        mBottomPanelParentInPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUiVisibility();
            }
        });
        View.OnClickListener maximizeMinimizeHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maximize forces landscape and minimize forces portrait. After 5 seconds the
                // request returns to sensor, so turning the device can again change the
                // orientation.
                int orientation = v.getId() == R.id.maximize_button ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                CloudArchivePromoController.this.setRequestedOrientation(orientation);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CloudArchivePromoController.this.setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_SENSOR);
                    }
                }, 5000);
            }
        };
        mMaximizeButton.setOnClickListener(maximizeMinimizeHandler);
        mMinimizeButton.setOnClickListener(maximizeMinimizeHandler);
        // Lays the views out for the starting orientation, which in landscape also shows the
        // controls and schedules their hide, and then lets the sensor drive rotation.
        rotateToCurrent();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onResume() {
        // Each resume reapplies the status bar and action bar state for the current orientation
        // before the base class resumes.
        updateFullscreenMode(Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation);
        super.onResume();
    }

    private boolean isUiVisible() {
        // Portrait toggles only the maximize button and landscape only the minimize button, so
        // either one being visible means the controls are shown.
        return mMaximizeButton.getVisibility() == View.VISIBLE || mMinimizeButton.getVisibility() == View.VISIBLE;
    }

    private void toggleUiVisibility() {
        setUiVisibility(!isUiVisible(), false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relays the new orientation to rotateTo, which rearranges the existing views rather than
        // inflating new ones.
        rotateTo(newConfig.orientation);
    }

    private ViewGroup getBottomPanelParent(boolean forPortrait) {
        if (forPortrait)
            return mBottomPanelParentInPortrait;
        else
            return mBottomPanelParentInLandscape;
    }

    private void rotateToCurrent() {
        rotateTo(getResources().getConfiguration().orientation);
    }

    private void rotateTo(int orientation) {
        rotateTo(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @SuppressWarnings("deprecation")
    private void rotateTo(boolean toPortrait) {
        // Looks for the bottom panel in the parent used by the other orientation. If it is not
        // found there, the move and the panel layout changes are skipped, and only the steps from
        // fitPreviewImageToScreen on run.
        ViewGroup currentParent = getBottomPanelParent(!toPortrait);
        View bottomPanel = currentParent.findViewById(R.id.bottom_panel);
        if (bottomPanel != null) {
            currentParent.removeView(bottomPanel);
            ViewGroup destParent = getBottomPanelParent(toPortrait);
            destParent.addView(bottomPanel);
            if (!toPortrait) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                // A verb value of -1 is RelativeLayout.TRUE, which pins the panel to the bottom of
                // the top panel in landscape.
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                bottomPanel.setLayoutParams(lp);
            }
            // Portrait stacks the promo text above the buttons. Landscape puts them in a row,
            // where the promo text has width 0 and weight 1 so it takes whatever width the buttons
            // leave.
            mBottomTextAndButtons.setOrientation(toPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams promoLayoutLp = new LinearLayout.LayoutParams(toPortrait ? LinearLayout.LayoutParams.WRAP_CONTENT
                    : 0, LinearLayout.LayoutParams.WRAP_CONTENT);
            promoLayoutLp.weight = 1;
            mPromoTextLayout.setLayoutParams(promoLayoutLp);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomShade.getLayoutParams();
            // Only in landscape is the bottom shade placed above the bottom panel.
            if (!toPortrait)
                lp.addRule(RelativeLayout.ABOVE, R.id.bottom_panel);
            mBottomShade.setLayoutParams(lp);
        }
        fitPreviewImageToScreen(toPortrait);
        // Each overlay item is visible only if the controls are shown and the orientation matches.
        // For example, with controls shown in portrait, only the maximize button is VISIBLE and
        // every landscape item is GONE. The time and date stay visible in portrait regardless.
        int uiVisibleInPortrait = isUiVisible() && toPortrait ? View.VISIBLE : View.GONE;
        int uiVisibleInLandscape = isUiVisible() && !toPortrait ? View.VISIBLE : View.GONE;
        mTopShade.setVisibility(uiVisibleInLandscape);
        mBottomShade.setVisibility(uiVisibleInLandscape);
        mCameraNameTextView.setVisibility(uiVisibleInLandscape);
        mTimeDateLayout.setVisibility(toPortrait ? View.VISIBLE : uiVisibleInLandscape);
        mShareButton.setVisibility(uiVisibleInLandscape);
        mMaximizeButton.setVisibility(uiVisibleInPortrait);
        mMinimizeButton.setVisibility(uiVisibleInLandscape);
        int visibleInPortrait = toPortrait ? View.VISIBLE : View.GONE;
        int visibleInLandscape = toPortrait ? View.GONE : View.VISIBLE;
        mSpacer.setVisibility(visibleInLandscape);
        mSepLine.setVisibility(visibleInPortrait);
        // Portrait text sits on the plain background and uses the settings group color, while
        // landscape text over the image is white.
        int textColor = getResources().getColor(toPortrait ? R.color.settings_group_text : R.color.text_white);
        mTimeTextView.setTextColor(textColor);
        mDateTextView.setTextColor(textColor);
        mCameraNameTextView.setTextColor(textColor);
        updateFullscreenMode(toPortrait);
        // Each bringToFront puts its view above its siblings, so the overlays end up drawn over
        // the preview, in this order.
        mTopShade.bringToFront();
        mBottomShade.bringToFront();
        mCameraNameTextView.bringToFront();
        mShareButton.bringToFront();
        mTimeDateLayout.bringToFront();
        mMaximizeButton.bringToFront();
        mMinimizeButton.bringToFront();
        // Entering landscape shows the controls at once, without fading.
        if (!toPortrait) {
            setUiVisibility(true, true); // also schedules a delayed hide of the UI
        }
        // The popup is anchored to a view that may just have moved or been hidden, so it is
        // closed.
        dismissPopup();
    }

    /**
     * Portrait shows the status bar and action bar, while landscape hides both to give the preview
     * the full screen.
     */
    private void updateFullscreenMode(boolean isPortrait) {
        if (isPortrait) {
            PlayerController.showStatusBar(this);
            getSupportActionBar().show();
        } else {
            PlayerController.hideStatusBar(this);
            getSupportActionBar().hide();
        }
    }

    private void onPreviewSet() {
        // Called once an image is in place, giving the preview view a black background.
        mPreviewImage.setBackgroundColor(getResources().getColor(android.R.color.black));
    }

    /**
     * Clearing the field lets showPopupMenu build a new popup on the next press.
     */
    private void dismissPopup() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    private void fitPreviewImageToScreen(boolean isPortrait) {
        RelativeLayout.LayoutParams previewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                isPortrait ? Math.round(Utils.getScreenWidth(this) / mCameraFrameRatio) : RelativeLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT is -1, which equals RelativeLayout.TRUE, so this turns on centering.
        previewLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mPreviewImage.setLayoutParams(previewLp);
        mPreviewImage.invalidate();
        mPreviewImage.requestLayout();
    }

    private void setUiVisibility(boolean value, boolean noAnimation) {
        View[] views;
        // The set of views depends on the orientation at the time of the call, matching the split
        // used in rotateTo.
        if (Utils.isPortrait(this)) {
            View[] temp = {mMaximizeButton};
            views = temp;
        } else {
            View[] temp = {mMinimizeButton, mTimeDateLayout, mCameraNameTextView, mShareButton, mTopShade, mBottomShade};
            views = temp;
        }
        for (View view : views) {
            int valueInt = value ? View.VISIBLE : View.GONE;
            if (noAnimation) {
                view.setVisibility(valueInt);
            } else {
                // The animated path skips views already in the target state, so repeated calls do
                // not restart their fades. All views share the two Animation objects.
                if (view.getVisibility() != valueInt) {
                    view.startAnimation(value ? mFadeInAnimation : mFadeOutAnimation);
                    view.setVisibility(valueInt);
                }
            }
        }
        // Each show restarts the 5-second hide timer. A hide leaves any pending hide in place, and
        // when that runs it finds nothing left to change.
        if (value) {
            mHandler.removeCallbacks(mHideUiRunnable);
            mHandler.postDelayed(mHideUiRunnable, 5000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                // The action bar share item opens the same popup as the share button.
                showPopupMenu();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @SuppressLint("NewApi")
    private void showPopupMenu() {
        // Pressing share while the popup is open closes it instead.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            dismissPopup();
        } else {
            mPopupMenu = new CustomPopupMenu(this, new ICustomPopupMenuListener() {
                @Override
                public void onCustomPopupMenuClicked(View view) {
                    switch (view.getId()) {
                        case R.id.textShare:
                            // Only the share entry is handled; it passes this activity to the
                            // indicator as the ISnapshotMaker.
                            mSnapshotIndicator.takeSnapshot(CloudArchivePromoController.this);
                            break;
                    }
                }
            });
            mPopupMenu.setTouchOutsideClosable(true);
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // The share button is GONE in portrait, so the popup anchors to the fake anchor view
            // there.
            mPopupMenu.show(isPortrait ? mFakeAnchor : mShareButton, isPortrait);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_menu, menu);
        menu.findItem(R.id.action_share);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean makeSnapshot(File file) {
        // Saves what the preview view currently shows, taken from its drawing cache and written as
        // PNG, where the quality value has no effect. It returns true only when the file was
        // written. A null cache or any IO exception returns false, and the exception's stack trace
        // is printed.
        mPreviewImage.buildDrawingCache();
        Bitmap bm = mPreviewImage.getDrawingCache();
        if (bm != null) {
            try {
                OutputStream fos = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
