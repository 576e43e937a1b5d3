/*
 * Lets the user move and resize the motion-detection rectangle of a camera over its preview image
 * and returns the result to the calling activity. onCreate reads server, camera, motion settings
 * and preview from intent extras, keeps a copy of the starting rectangle, and configures the UI:
 * the preview bitmap, optional rotation, and a selection widget set from the settings, with image
 * and widget sized to fit the screen at the bitmap's aspect ratio. Saving copies the widget
 * corners back into mMotionSettings and finishes with RESULT_OK and the settings as
 * "reqMotionSettings"; moveBack finishes with RESULT_CANCELED. isChanged compares the widget
 * against the starting copy.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentarix.client.model.CameraBinaryPreview;
import com.zentarix.client.model.MotionSettings;
import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.model.VideoServer;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.IViewChangeable;
import com.zentarix.client.widget.MotionAreaSelection;

import ru.obratec.camera.R;

@SuppressWarnings("deprecation")
public class MotionAreaController extends SafeSettingsActionBarActivity implements IViewChangeable {

	//
	// members
	//
	private final Logger			mLog = Logger.getLogger(MotionAreaController.class);

	private CameraBinaryPreview		mPreview = null;

	private MotionSettings			mMotionSettings = null;
	private MotionSettings 			mInitialMotionSettings;

	private VideoServer				mServer = null;
	private VideoCamera				mCamera = null;

	private MotionAreaSelection		mSelectionView;

	//
	// Activity methods
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);

		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			finish();
		} else {
			// The starting rectangle is copied before any editing, because isChanged later writes
			// into mMotionSettings and compares it with this copy.
			mInitialMotionSettings = new MotionSettings(mMotionSettings.x().intValue(), mMotionSettings.y().intValue(),
					mMotionSettings.width().intValue(), mMotionSettings.height().intValue(), null, true);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

			setContentView(R.layout.motion_area);

			uiConfigure();
		}
	}    

	/**
	 * Every exit, including the early finish when the intent lacks data, goes through here and
	 * plays the reverse slide animation.
	 */
	public void finish() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		super.finish();
	}	

	//
	// Operation parameters parsing
	//
	private boolean parseIntent(Intent in) {

		// Only the motion settings and preview decide the returned result; server and camera are
		// read but not checked.
		mServer = (VideoServer) in.getParcelableExtra("server");
		mCamera = (VideoCamera) in.getParcelableExtra("camera");
		mMotionSettings = (MotionSettings)in.getParcelableExtra("reqMotionSettings");
		mPreview = (CameraBinaryPreview)in.getParcelableExtra("reqResult");		
		boolean ok = mMotionSettings != null && mPreview != null;
		if (!ok) {
			mLog.error("null object in intent's extra data");
		}
		return ok;
	}

	//
	// menu proc-ing
	//    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
		// The Up icon goes through the normal back-button handling rather than finishing directly.
		case android.R.id.home:
			// Up navigation icon clicked => return
			onBackPressed();
			break;
		case R.id.action_save:
			saveSettings();
			break;

		default :
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void actionBarSetup() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.vMotionArea_txtTitle);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}    

	//
	// UI preparation and activation
	//
	@SuppressLint("NewApi")
	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		
		actionBarSetup();	

		ImageView img = (ImageView)findViewById(R.id.imgPreview);
		img.setImageResource(R.drawable.preview_online);		

		Bitmap previewBitmap = null;
		if (mPreview != null) {
			previewBitmap = mPreview.bitmap();
			img.setImageBitmap(previewBitmap);
		}

		// Rotation is applied only when the server does not rotate the image itself, and the same
		// angle is set on both image and selection view so the rectangle stays over the same
		// picture area; it is skipped below API 11, where setRotation does not exist.
		int rotation = 0;
		if (!mServer.rotatesItself()) {
			rotation = mCamera.rotation();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			img.setRotation(rotation);
		}

		mSelectionView = (MotionAreaSelection)findViewById(R.id.selectionWidget);

		mSelectionView.setDrawCorners(true);
		// The widget takes corners, not sizes: x=10, width=100 gives x1=10, x2=110.
		mSelectionView.initWithApiCoordinates(mMotionSettings.x(), mMotionSettings.y(),
				mMotionSettings.x() + mMotionSettings.width(), mMotionSettings.y() + mMotionSettings.height());
		mSelectionView.setEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSelectionView.setRotation(rotation);
		}

		if (previewBitmap != null) {
			int dw = 0;
			int dh = 0;

			// getRealSize() is only available since API 17
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Point size = new Point();
				this.getWindowManager().getDefaultDisplay().getRealSize(size);
				dw = size.x;
				dh = size.y;
			} else {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				dw = displaymetrics.widthPixels;
				dh = displaymetrics.heightPixels;
			}
			mLog.debug(String.format("Display: dw = %d, dh = %d", dw, dh));
			
			// About 200 dp is kept free at the bottom of the screen; at density 2.0 that is 400
			// px.
			int bottomPadding = (int) Math.ceil(200 * getResources().getDisplayMetrics().density);
			dh -= bottomPadding;
			int w = previewBitmap.getWidth();
			int h = previewBitmap.getHeight();
			double coeff = (double)w/h;
			double dcoeff = (double)dw/dh;
			// Fits the bitmap into the free area at its own aspect ratio. Example: 640x480 bitmap
			// (coeff 1.333) on 1080x1520 free pixels (dcoeff 0.71): the display is narrower, so
			// w=1080 and h=1080/1.333=810.
			if (dcoeff < coeff) {
				h = (int) (dw/coeff);
				w = dw;
			} else {
				w = (int) (dh*coeff);
				h = dh;
			}
			
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			lp.width = w;
			lp.height = h;
			img.setLayoutParams(lp);
			img.invalidate();
			// The same LayoutParams object goes to the selection view, so it gets the same width
			// and height as the image.
			mSelectionView.setLayoutParams(lp);
			mSelectionView.invalidate();
		} else {
			mLog.error("previewBitmap is null");
		}
	}    

	private void assignSettings() {

		// Reverse of the set-up mapping: width is x2-x1, so corners 10 and 110 give width 100.
		mMotionSettings.setX(mSelectionView.getApiX1());
		mMotionSettings.setY(mSelectionView.getApiY1());
		mMotionSettings.setWidth(mSelectionView.getApiX2() - mSelectionView.getApiX1());
		mMotionSettings.setHeight(mSelectionView.getApiY2() - mSelectionView.getApiY1());
	}

	/**
	 * setResult must run before finish so the caller receives the code and the updated settings.
	 */
	private void doEndWithResult(int result) {

		mLog.debug("region selected: " + mSelectionView.getApiX1() + " " + mSelectionView.getApiY1() + " " + 
				mSelectionView.getApiX2() + " " + mSelectionView.getApiY2());

		assignSettings();		
		Intent i = new Intent();
		i.putExtra("reqMotionSettings", mMotionSettings);
		setResult(result, i);
		finish();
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

	@Override
	public boolean isChanged() {
		// Checking for changes also writes the widget's current rectangle into mMotionSettings.
		assignSettings();
		return mInitialMotionSettings.x().intValue() != mMotionSettings.x().intValue() ||
			   mInitialMotionSettings.y().intValue() != mMotionSettings.y().intValue() ||
			   mInitialMotionSettings.width().intValue() != mMotionSettings.width().intValue() ||
			   mInitialMotionSettings.height().intValue() != mMotionSettings.height().intValue();
	}

	@Override
	public void moveBack() {
		// No data is attached, so the caller gets none of the values written into mMotionSettings.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void saveSettings() {
		doEndWithResult(RESULT_OK);		
	}
}
