/*
 * Lets the user choose between 0° and 180° rotation for a camera preview and push the choice to
 * the server. onCreate requires server, camera, session id and preview extras, and uiConfigure
 * then shows the preview bitmap and wires a two-state toggle whose listener rotates and rescales
 * the image. Saving maps the toggle to degrees, starts the push service and waits on
 * ProgressController. onActivityResult applies the rotation to the camera only on RESULT_OK and
 * returns to CameraSettingsController. Back navigation goes through the base class, which calls
 * saveSettings or moveBack.
 */
package com.zentarix.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.services.RequestService;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

import ru.obratec.camera.R;

public final class RotationSettingsController extends SafeSettingsActionBarActivity {

	private final Logger mLog = Logger.getLogger(RotationSettingsController.class);

	private final int TRACK_SAVE_ROTATION_SETTINGS = 0;
	private final int SAVE_ROTATION_SETTINGS = 0;

	private Point mScreenSize;

	private VideoServer mServer = null;
	private VideoCamera mCamera = null;
	private String mSessionId = null;
	private CameraBinaryPreview mPreview = null;
	private int mWidth, mHeight;

	/**
	 * Degrees sent with the latest push; copied into mCamera only after the progress screen
	 * reports success.
	 */
	private int mRotation = 0;

	private MultiStateToggleButton mAngleButton;
	private ImageView mPreviewImage;

	/**
	 * Bound to the looper of the thread that creates the activity; used to defer resetView after
	 * configuration changes.
	 */
	Handler mHandler = new Handler();

	/**
	 * Shows a non-cancelable dialog whose single button dismisses it; the doing code reaches a
	 * switch with only a default branch, so no follow-up action runs for any value.
	 */
	private void showMessage(String title, String message, final int doing) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.vError_btnOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								switch (doing) {
								default:
								;
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A success result commits the rotation to mCamera and returns to camera settings;
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen on the back stack
		// instead of stacking a new one, and finish removes this screen.
		case SAVE_ROTATION_SETTINGS:
			if (resultCode == Activity.RESULT_OK) {
				mCamera.setRotation(mRotation);
				Intent intent = new Intent(this, CameraSettingsController.class);
				intent.putExtra("camera", mCamera);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else
				showMessage(getString(R.string.errTitleUnknownError), getString(R.string.vRotationSettings_txtPushError), TRACK_SAVE_ROTATION_SETTINGS);
			break;
		}
	}

    /**
     * Walks the toggle through values 0 and 1 before restoring the value it had, so the control
     * passes through both states and ends where it started; for example, a stored 1 goes to 0,
     * then 1, then back to 1.
     */
    public void resetView () {
        int temp = mAngleButton.getValue ();
        mAngleButton.setValue (0);
        mAngleButton.setValue (1);
        mAngleButton.setValue (temp);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Deferred by 200 ms through mHandler, so resetView runs after this method and the
        // superclass handling have returned.
        mHandler.postDelayed (new Runnable() {

            @Override
            public void run() {
                resetView ();
            }
        }, 200);

        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		mScreenSize = new Point(metrics.widthPixels, metrics.heightPixels);
		// Without all four extras the screen closes right after logging, before any layout or
		// listener is set up.
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			finish();
		} else {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			setContentView(R.layout.rotation_settings);
			uiConfigure();
		}
	}

	/**
	 * True only if every one of the four extras is non-null, which lets uiConfigure use mCamera
	 * and mPreview without further checks.
	 */
	private boolean parseIntent(Intent intent) {
		mServer = intent.getParcelableExtra("server");
		mCamera = intent.getParcelableExtra("camera");
		mSessionId = intent.getStringExtra("sessionId");
		mPreview = intent.getParcelableExtra("reqResult");
		boolean result = mServer != null && mCamera != null && mSessionId != null && mPreview != null;
		if (!result)
			mLog.error("null object in intent's extra data");
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home goes through onBackPressed so the base class can offer to save unsaved changes; the
		// save action pushes the rotation; any other id is passed up.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
				saveSettings();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void actionBarSetup() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.vRotationSettings_txtTitle);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	@TargetApi(11)
	private void rotate_11(ImageView img, float angleTo) {
		img.setRotation(angleTo);
	}

	/**
	 * Uses a zero-length RotateAnimation around the image center; setFillAfter keeps the end
	 * angle, so the view jumps to angleTo and stays there.
	 */
	private void rotate_8(ImageView img, float angleTo, float angleFrom) {
		RotateAnimation animation = new RotateAnimation(angleFrom, angleTo, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		img.startAnimation(animation);
	}

	/**
	 * Every rotation goes through the animation-based variant.
	 */
	private void rotate(ImageView img, float angleTo, float angleFrom) {
		rotate_8(img, angleTo, angleFrom);
	}

	private ToggleButton.OnValueChangedListener mOnRotateChange;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies rotation and scaling for the current toggle state: value 0 passes 0, any other
		// value passes 1. This reruns rescaleImg, which only acts once the view has a positive
		// width.
		mOnRotateChange.onValueChanged(mAngleButton.getValue() == 0 ? 0 : 1);
	}

	private void rescaleImg() {
		rescaleImgOriented(false);
	}

	/**
	 * Fits the preview height to its width, keeping the bitmap's aspect ratio
	 */
	private void rescaleImgOriented(boolean isVertical) {

		// Height changes only when the view has a width; before layout getWidth is 0 and the
		// params are set back unchanged. Example: a 640x480 bitmap gives koeff 1.333, so an
		// 800-pixel-wide view in the horizontal case gets height 600, while the vertical case
		// makes it square.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPreviewImage.getLayoutParams();
		int wPren = mPreviewImage.getWidth();
		if (wPren > 0) {
			float koeff = (float)mWidth / mHeight;

			if (isVertical) {
				lp.height = wPren;
                mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				lp.height = (int) (wPren / koeff);
                mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
	    }
		mPreviewImage.setLayoutParams(lp);
	}

	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);

		actionBarSetup();

		mPreviewImage = (ImageView) findViewById(R.id.imgRotationPreview);

		mPreviewImage.setImageResource(R.drawable.preview_online);

		// mPreview is non-null here because parseIntent succeeded; the bitmap's size feeds the
		// aspect ratio used by rescaleImgOriented.
		if (mPreview != null) {
			Bitmap img = mPreview.bitmap();
			mWidth = img.getWidth();
			mHeight = img.getHeight();
			mPreviewImage.setImageBitmap(img);
		}

		mOnRotateChange = new ToggleButton.OnValueChangedListener() {

			@Override
			public void onValueChanged(int value) {
				// Maps the toggle value to degrees: 0 gives 0° and 1 gives 180°. angleOld is
				// |angle - 1|, so 0 yields 1 and 180 yields 179; with zero duration only the end
				// angle is visible.
				float angle = (float) value * (float) 180;
				float angleOld = Math.abs(angle - 1);
				rotate(mPreviewImage, angle, angleOld);
				rescaleImg();

			}
		};

		mAngleButton = (MultiStateToggleButton) findViewById(R.id.multiButtonAngle);

		mAngleButton.setOnValueChangedListener(mOnRotateChange);

		// Calling the listener with 1 and then 0 leaves the image at 0° and rescaled before the
		// toggle is set from the camera.
		mOnRotateChange.onValueChanged(1);

		mOnRotateChange.onValueChanged(0);
		// Any non-zero stored rotation, such as 90 or 270, selects the 180° state, since the
		// toggle has only two states.
		int angle = mCamera.rotation() != 0 ? 1:0;
		mAngleButton.setValue(angle);
	}

	/**
	 * Only 0, 90, 180 or 270 are accepted; others are logged and nothing is sent. A valid angle is
	 * kept in mRotation and packed with session, server and camera ids into the service bundle. If
	 * the service returns a valid token, ProgressController tracks it and its result arrives in
	 * onActivityResult.
	 */
	private void done(int rotation) {

		if (!(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270))
			mLog.error("Rotation: wrong angle: " + rotation);
		else {
			mRotation = rotation;
			Bundle data = new Bundle();
			data.putString("sessionId", mSessionId);
			data.putString("server", mServer.id());
			data.putInt("camera", mCamera.id());
			data.putInt("degrees", rotation);
			Long requestId = ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_PUSH_ROTATION_SETTINGS, data, null);
			if (requestId != RequestService.TOKEN_INVALID) {
				Intent intent = new Intent(this, ProgressController.class);
				intent.putExtra("cancel", false);
				intent.putExtra("reqId", requestId);
				intent.putExtra("reqMessage", getString(R.string.vEvents_msgLoading));
				startActivityForResult(intent, SAVE_ROTATION_SETTINGS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug(null);
	}

	@Override
	protected void onStop() {
		mLog.debug(null);
		super.onStop();
	}

	/**
	 * Returns to camera settings like a successful save but leaves mCamera's rotation unchanged;
	 * the slide-left transition is set after finish so it applies to the exit.
	 */
	@Override
	public void moveBack() {
		Intent intent = new Intent(this, CameraSettingsController.class);
		intent.putExtra("camera", mCamera);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

	}

	@Override
	public void saveSettings() {
		// Toggle value 0 saves 0°, any other value saves 180°.
		done(mAngleButton.getValue() == 0 ? 0 : 180);
	}
}
