/*
 * Collects what the camera needs to join the network: the current Wi-Fi SSID, read from the
 * system, plus a password and a camera name typed by the user. Every onResume checks the Wi-Fi
 * connection again, so coming back from the system Wi-Fi settings updates the shown name or shows
 * the no-Wi-Fi dialog again. When Next succeeds, the password and camera name are saved in the
 * "qr_wizard" preferences, and uiConfigure loads them back into the fields on a later visit. Next
 * passes the SSID, password and camera name as extras to WizardStep3Controller, which needs all
 * three.
 */
package com.zentarix.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;
import com.zentarix.client.widget.InputItem;

import ru.obratec.camera.R;

public class WizardStep2Controller extends BaseActionBarActivity {

	private final Logger mLog = Logger.getLogger(WizardStep2Controller.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug(null);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

		setContentView(R.layout.wizard_step2);
		uiConfigure();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);		
	}	
	
	@Override
	public void onResume() {
		super.onResume();		
		mLog.debug(null);
		// Runs on every resume, not only once at creation, so the label follows the current
		// connection.
		checkWifi();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_next:			
			// The && short-circuits, so the camera name is checked only once Wi-Fi is connected,
			// and at most one dialog appears per tap.
			if (checkWifi() && checkCameraName()) {
				
				String wifiName = getWifiName();
				String cameraName = getCameraName();
				String wifiPassword = mEdtPassword.getText().toString();
				
				// Mode 0 is MODE_PRIVATE. These are the same keys that uiConfigure reads to
				// prefill the two fields.
				SharedPreferences settings = getSharedPreferences("qr_wizard", 0);
				SharedPreferences.Editor settingsEditor;

				settingsEditor = settings.edit();
				settingsEditor.putString("wifiPass", wifiPassword);
				settingsEditor.putString("cameraName", cameraName);
				// commit writes synchronously, so the values are stored before the next screen
				// starts.
				settingsEditor.commit();

				Intent i = new Intent(this, WizardStep3Controller.class);
				// The SSID travels only as an extra and is never saved, because getWifiName reads
				// it fresh from the system each time.
				i.putExtra("wifiName", wifiName);
				i.putExtra("wifiPass", wifiPassword);
				i.putExtra("cameraName", cameraName);
				startActivity(i);
			}				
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
		actionBar.setTitle(R.string.vSetup2_txtStep2);
		actionBar.setIcon(R.drawable.actionbar_appicon);
	}

	private void uiConfigure() {
		Utils.forceLandscapeOrientationForTV(this);
		Utils.forcePotrtaitOrientationForPhones(this);
		
		actionBarSetup();

		TextView txtComment = (TextView) findViewById(R.id.txtComment);
		txtComment.setTypeface(Typefaces.getRobotoRegular(this));

		TextView txtWifiName = (TextView) findViewById(R.id.txtWifiName);
		txtWifiName.setTypeface(Typefaces.getRobotoRegular(this));
		
		// Keeps the soft keyboard hidden when the screen opens, even though the screen has text
		// inputs.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mEdtPassword = (InputItem) findViewById(R.id.edtPasswd);

		mEdtCameraName = (InputItem) findViewById(R.id.edtCamera);

		SharedPreferences settings = getSharedPreferences("qr_wizard", 0);

		// The empty-string default means a first visit shows blank fields.
		String wifiPassword = settings.getString("wifiPass", "");
		mEdtPassword.setText(wifiPassword);

		String cameraName = settings.getString("cameraName", "");
		mEdtCameraName.setText(cameraName);
	}	
	
	private void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton(getString(R.string.vError_btnOk),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void showNoWifiMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.vSetup2_txtNoWifiTitle))
		.setMessage(getString(R.string.vSetup2_txtNoWifiMessage))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.vSetup1_btnBack),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				dialog.cancel();
				Intent i = new Intent(WizardStep2Controller.this, CamerasListController.class);		
				// CLEAR_TOP finishes every activity above an existing CamerasListController in the
				// task. SINGLE_TOP hands the intent to that instance instead of creating a new
				// one. Together they drop the whole wizard off the stack.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				WizardStep2Controller.this.startActivity(i);
			}
		})
		.setPositiveButton(getString(R.string.vSetup2_btnSettings),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				dialog.cancel();				
				// After the user changes networks and returns, onResume runs checkWifi again and
				// updates the label.
				WizardStep2Controller.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));				
			}
		});		
		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Returns false and opens the no-Wi-Fi dialog when there is no Wi-Fi NetworkInfo or it is not
	 * connected. Otherwise it writes the SSID into txtWifiName and returns true.
	 */
	private boolean checkWifi() {
		boolean result = true;
		TextView wifiName = (TextView) findViewById(R.id.txtWifiName);
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()){
			String convertedName = getWifiName();
			wifiName.setText(convertedName);
		} else {
			wifiName.setText(R.string.vSetup2_txtNoWifi);
			showNoWifiMessage();
			result = false;
		}
		return result;
	}	

	private String getWifiName() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		// A null SSID becomes an empty string, so callers can use the result without a null check.
		if (ssid == null)
			ssid = "";
		else {
		    // The nested ifs strip the quotes only when the API level is 17 or higher and the SSID
		    // both starts and ends with a double quote. For example, a quoted HomeNet becomes
		    // HomeNet. Below API 17 the value is returned unchanged.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        if (ssid.startsWith("\"") && ssid.endsWith("\""))
	            ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	private String getCameraName() {
		return mEdtCameraName.getText().toString();
	}
	
	private boolean checkCameraName() {
		boolean result = true;
		String name = getCameraName();
		// Only the exact empty string is rejected; a name made of spaces passes unchanged.
		if(name.equals("")) {
			showMessage(getString(R.string.vSetup2_titleEmptyName), getString(R.string.vSetup2_msgEmptyName));
			// Moves focus to the name field so the user can type as soon as the dialog is closed.
			mEdtCameraName.requestFocus();
			result = false;
		}
		return result;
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
	
	private InputItem mEdtPassword;
	private InputItem mEdtCameraName;
}
