/*
 * Shows a QR code that holds the user id, Wi-Fi name, password, camera name, this phone's Wi-Fi IP
 * and timezone offset, while a bound QrcodeHttpService waits for the camera to report back. The
 * setup data comes from intent extras, and the activity finishes at once if any of them is
 * missing. The service is bound in onStart and unbound in onStop. The camera's report arrives
 * either as a CAMERA_STATUS_ACTION broadcast while the screen is resumed, or it is read from the
 * service in onResume if it came in while the screen was not resumed. A report with error code 0
 * stops the service and opens WizardStep4Controller; the Next action opens that screen without
 * waiting.
 */
package com.zentarix.client.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.services.QrcodeHttpService;
import com.zentarix.client.services.gcm.CommonUtilities;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.NetworkUtils;
import com.zentarix.client.utility.QRCodeEncoder;
import com.zentarix.client.utility.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.obratec.camera.R;

public class WizardStep3Controller extends BaseActionBarActivity {
	private final Logger mLog = Logger.getLogger(WizardStep3Controller.class);
	
	/**
	 * Six %s slots inside brackets. Filled with JSONObject.quote results, the string reads as a
	 * JSON array of six strings.
	 */
	public static final String ENCODING_STRING_FORMAT = "[%s, %s, %s, %s, %s, %s]";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);
		// Returning right after finish skips the wake lock and layout setup. Android then goes
		// straight to onDestroy without onStart or onStop, so the unset mWakeLock is never
		// touched.
		if (!parseIntent(getIntent())) {
			mLog.error("Not enough setup information supplied.");
			finish();
			return;
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This screen-bright wake lock keeps the display lit while the code is on screen. It is
		// acquired in onStart and released in onStop, one matched pair per visible period.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WizardStep3Controller");

		setContentView(R.layout.wizard_step3);
		uiConfigure();
		
		showQrcode();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.debug(null);

		mWakeLock.acquire();
		
		// This binds the service rather than starting it. BIND_AUTO_CREATE creates the service if
		// needed, and mConnection fills mHttpService once the connection comes up.
		startHttpServer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLog.debug(null);

		mWakeLock.release();
		
		unbindHttpServer();
	}	

	@Override
	protected void onResume() {
		super.onResume();
		mLog.debug(null);
		
		// Once a status has been handled, the service is not polled again and the receiver is not
		// registered again. The service connection can arrive after the first onResume, in which
		// case mHttpService is still null and the receiver path is taken.
		if (!mCameraStatusReceived) {
			mCameraStatusReceived = (mHttpService != null && mHttpService.notificationReceived());
			if (mCameraStatusReceived) {
				onCameraStatusReceived(mHttpService.cameraIP(), mHttpService.status(), mHttpService.errorCode());
				mLog.debug(String.format("Received notification while app was inactive: ip = %s, status = %d, error = %d", 
						mCameraIp, mStatus, mErrorCode));
			}
			else
				registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.CAMERA_STATUS_ACTION));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLog.debug(null);
		
		try {
			// Unregistering throws IllegalArgumentException when the receiver was never
			// registered, as happens when onResume took the already-received path.
			unregisterReceiver(mHandleMessageReceiver);
		}
		catch(IllegalArgumentException e) {/*it's ok!*/}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is stopped unless the user moved on through goNextStep before any status
		// arrived. In that case onStop has only unbound it, and it is not stopped here.
		if (!mGoingNext || mCameraStatusReceived)
			stopHttpServer();		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);		
	}	
	
	/**
	 * Reads all three extras even after one is missing, so every field gets set, possibly to null.
	 * Returns false if any of them is null; an empty string counts as present.
	 */
	private boolean parseIntent(Intent in) {
		boolean isComplete = true;
		mCameraName = in.getStringExtra("cameraName");
		if (mCameraName == null)
			isComplete = false;
		
		mWifiName = in.getStringExtra("wifiName");
		if (mWifiName == null)
			isComplete = false;
		
		mWifiPassword = in.getStringExtra("wifiPass");
		if (mWifiPassword == null)
			isComplete = false;		
		return isComplete;
	}
	
	private void goNextStep() {
		// Set before startActivity so that onDestroy can tell a move forward apart from leaving
		// the wizard.
		mGoingNext = true;
		Intent i = new Intent(WizardStep3Controller.this,WizardStep4Controller.class);
		// Step 4 receives the camera name under serverName. If Next is used before any report, ip,
		// status and reqError still hold their initial values of "", 0 and 0.
		i.putExtra("serverName", mCameraName);
		i.putExtra("ip", mCameraIp);
		i.putExtra("status", mStatus);
		i.putExtra("reqError", mErrorCode);
	    startActivity(i);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_next:
			goNextStep();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wizard_steps_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	private void actionBarSetup() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
		actionBar.setTitle(R.string.vSetup3_txtStep3);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}	
	
	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		Utils.forcePotrtaitOrientationForPhones(this);

		actionBarSetup();
		
		TextView txtComment = (TextView) findViewById(R.id.txtComment);
		txtComment.setTypeface(Typefaces.getRobotoRegular(this));

		TextView txtScreenBrightness = (TextView) findViewById(R.id.txtScreenBrightness);
		txtScreenBrightness.setTypeface(Typefaces.getRobotoRegular(this));

		// Set brightness
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// A window-only brightness override: 0.3 asks for 30% of full brightness for this window
		// and leaves the system setting unchanged.
		layout.screenBrightness = 0.3F;
		getWindow().setAttributes(layout);

		
		ImageView imgQrCode = (ImageView) findViewById(R.id.imgQrCode);
		// Tapping the code opens WizardStep3QrCodeController with the same three extras this
		// screen received.
		imgQrCode.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WizardStep3Controller.this, WizardStep3QrCodeController.class);
				i.putExtra("wifiName", mWifiName);
				i.putExtra("wifiPass", mWifiPassword);
				i.putExtra("cameraName", mCameraName);
				startActivity(i);
			}
		});
				
		mImgLamp = (ImageView) findViewById(R.id.imgLamp);
		
		TextView distanceTextView = (TextView) findViewById(R.id.txtDistance);
		String distanceText = distanceTextView.getText().toString();
		// Moves the text from the chosen "(" onward onto a new line and trims both halves. For
		// example, "Hold 20 cm away (8 in)" becomes "Hold 20 cm away" and "(8 in)" on two lines.
		// Any index of 1 or less leaves the text unchanged.
		int idx = Utils.findNearestCharToMid(distanceText, "(");
		if (idx > 1) {
			String temp = distanceText.substring(0, idx);
			distanceText = temp.trim() + "\n" + distanceText.substring(idx).trim();
			distanceTextView.setText(distanceText);
		}
		
		// The same 2200 ms fade-in and fade-out loop as the first wizard screen, restarted by the
		// listener each time it ends.
		Animation fadeIn = new AlphaAnimation(0.0f , 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(1100);

		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setStartOffset(1100);
		fadeOut.setDuration(1100);

		mAnimation = new AnimationSet(false);

		mAnimation.addAnimation(fadeIn);
		mAnimation.addAnimation(fadeOut);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				mImgLamp.startAnimation(mAnimation);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		mImgLamp.startAnimation(mAnimation);
	}
	
	public static String getCurrentTimezoneOffset() {
	    TimeZone tz = TimeZone.getDefault();
	    Calendar cal = GregorianCalendar.getInstance(tz);
	    // getOffset at the current instant includes daylight saving, not only the zone's raw
	    // offset.
	    int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
	    
	    // Both parts use truncating division and then abs, so negative offsets still give the
	    // right digits. For -9000000 ms, the hours are -2, giving 02, and the minutes are -150 %
	    // 60 = -30, giving 30. The sign is then added to give -02:30.
	    String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
	    offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
	    return offset;
	}	
	
	private int computeMaxQrCodeSize() {
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();		
		// Reserves 130 dp for the comment text, converted to pixels with the display density.
		final int txtCommentHeightDp = 130;
		final float scale = getResources().getDisplayMetrics().density;
		// Read here, once layout has given the bar its height.
		mActionBarHeight = getSupportActionBar().getHeight();
		// Example: a 1080×1920 px display at density 3 with a 168 px action bar leaves 1920 − 168
		// − 390 = 1362 px of height, so the result is min(1362, 1080) = 1080.
		h = (int) (h - mActionBarHeight - Math.ceil(txtCommentHeightDp * scale));
		mLog.debug("max allowed size for QrCode: w = " + w + ", h = " + h);
		return Math.min(h, w);
	}
	
	private void showQrcode() {
		final ImageView imgQrCode = (ImageView) findViewById(R.id.imgQrCode);
		String timeZone = getCurrentTimezoneOffset();
		// A well-formed offset has six characters: a sign, two hour digits, a colon and two minute
		// digits. Any other length falls back to a fixed offset.
		if (timeZone.length() != 6) {
			mLog.error("bad timezone for Qr code! " + timeZone);
			timeZone = "+04:00";
		}
		final String qrData = 
				String.format(ENCODING_STRING_FORMAT, 
		                JSONObject.quote(String.valueOf(ZentaRixApplication.userId())),
		                JSONObject.quote(mWifiName), 
		                JSONObject.quote(mWifiPassword), 
		                JSONObject.quote(mCameraName), 
		                JSONObject.quote(NetworkUtils.getWifiIp(this)),
		                JSONObject.quote(timeZone));
		
		// The data holds the Wi-Fi password, so only its length is logged
		mLog.debug("Qr code data length: " + qrData.length());
		final ImageView fImgQrCode = imgQrCode;
		mLog.debug("posting resize action for QrCode");
		// post delays the encoding until the view has been laid out, which computeMaxQrCodeSize
		// needs in order to read the action bar height.
		fImgQrCode.post(new Runnable() {
			@Override
			public void run() {
				int maxSize = computeMaxQrCodeSize();
				// maxSize, the smaller of the free width and height, is passed to the encoder as
				// the size of the square code.
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData,
						null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), maxSize);
				try {
					Bitmap bitmap = qrCodeEncoder.encodeAsBitmap(true);
					fImgQrCode.setImageBitmap(bitmap);
				} catch (WriterException e) {
					// On failure the ImageView keeps its previous content, and the screen keeps
					// waiting for the camera.
					mLog.error("error creating Qr code: " + e);
					e.printStackTrace();
				}				
			}
		});
	}
	
	private void startHttpServer() {		
		Intent i = new Intent(this, QrcodeHttpService.class);
		// The return value of bindService is stored right away, so unbindHttpServer can unbind
		// even before onServiceConnected has run.
		mServiceBound = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindHttpServer() {
		// The flag stops a second unbindService call, which would throw IllegalArgumentException.
		if (mServiceBound) {
			unbindService(mConnection);
			mServiceBound = false;		
		}
	}
	
	private void stopHttpServer() {
		unbindHttpServer();
		// stopService also clears any started state, so the service can be destroyed once no
		// client is bound to it.
		stopService(new Intent(this, QrcodeHttpService.class));
	}
	
	private void onCameraStatusReceived(String ip, int status, int error) {
		mCameraIp = ip;
		mStatus = status;
		mErrorCode = error;
		mCameraStatusReceived = true;
		// Only code 0 moves on. Any other code is logged and the screen stays.
		// mCameraStatusReceived is still set, so onResume neither polls nor registers again, and
		// onDestroy will stop the service.
		if (mErrorCode == 0) {
			stopHttpServer();
			goNextStep();
		}
		else 
			mLog.warn("got error code from camera: " + mErrorCode);
	}
	
	private final BroadcastReceiver mHandleMessageReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {					
					if (intent != null) {												
						// A missing status or reqError extra reads as 0, so a broadcast without
						// reqError is treated as success.
						onCameraStatusReceived(intent.getStringExtra("ip"), 
								intent.getIntExtra("status", 0), intent.getIntExtra("reqError", 0));
						mLog.debug(String.format("Received notification: ip = %s, status = %d, error = %d", 
								mCameraIp, mStatus, mErrorCode));
					}
				}
			};

	private ImageView mImgLamp;
	private AnimationSet mAnimation;

	private PowerManager.WakeLock mWakeLock;
	private String mCameraName;
	private String mWifiName;
	private String mWifiPassword;

	/**
	 * These defaults are sent to step 4 when Next is pressed before any report.
	 */
	private String mCameraIp = "";
	private int mStatus = 0;
	private int mErrorCode = 0;
	
	private QrcodeHttpService mHttpService = null;
	private boolean mServiceBound = false;
	private boolean mCameraStatusReceived = false;
	private boolean mGoingNext = false;
	
	private int mActionBarHeight = 0;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mLog.debug(null);
			// Cast the IBinder and get the QrcodeHttpService instance
			QrcodeHttpService.QrBinder binder = (QrcodeHttpService.QrBinder) service;
			mHttpService = binder.getService();
			// Set again here along with mHttpService. onServiceDisconnected clears only the flag,
			// so mHttpService keeps the last instance.
			mServiceBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mLog.debug(null);
			mServiceBound = false;
		}
	};	
}
