/*
 * Decides on each app launch whether to ask the user to rate the app, keeping its state in a
 * private SharedPreferences file. appLaunched records the launch count and first-launch time, then
 * reads the success and error counters, the last-success flag and the last-shown time, and
 * needRate weighs them together. showRateDialog offers three choices and stamps the time it was
 * shown. Choosing rate or never sets a flag that makes every later launch return at once.
 */
package com.zentarix.client.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.zentarix.client.ZentaRixApplication;

import ru.obratec.camera.R;

public class AppRater {
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private static SharedPreferences getPrefs(Context mContext) {
		return mContext.getSharedPreferences("appRater", 0);
	}

	private final static int DAYS_UNTIL_PROMPT = 1;
	private final static int LAUNCHES_UNTIL_PROMPT = 4;
	
	public static void appLaunched(Context mContext) {
		SharedPreferences prefs = getPrefs(mContext);
		if (prefs.getBoolean("dontShowAgain", false))
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		// Increment launch counter
		long launchCount = prefs.getLong("launchCount", 0) + 1;
		editor.putLong("launchCount", launchCount);

		// Get date of first launch
		Long dateFirstLaunch = prefs.getLong("dateFirstLaunch", 0);
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong("dateFirstLaunch", dateFirstLaunch);
		}

		// Committed before the check, so the launch is counted whether or not the dialog appears.
		editor.commit();
		Long timeLastShown = prefs.getLong("timeLastShown", 0);
		long nSuccess = prefs.getLong("nSuccess", 0);
		long nErrors = prefs.getLong("nErrors", 0);
		boolean isLastSuccess = prefs.getBoolean("isLastSuccess", false);
		
		if (needRate(launchCount, dateFirstLaunch, nSuccess, nErrors, isLastSuccess, timeLastShown))
			showRateDialog(mContext);		
	}
	
	/**
	 * Every condition must hold: at least 4 launches, a day since first launch, more than 4
	 * successes, no errors or more than twice as many successes as errors, a successful last
	 * result, and a day since last shown. For example, 9 successes and 4 errors gives 2.25 and
	 * passes, while 8 and 4 gives exactly 2.0 and fails. One day is 86,400,000 ms, which fits in
	 * int.
	 */
	private static boolean needRate(long launchCount, Long dateFirstLaunch, long nSuccess, long nErrors, boolean isLastSuccess, long timeLastShow) {
		return ((launchCount >= LAUNCHES_UNTIL_PROMPT) &&
				(System.currentTimeMillis() >= dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) &&
				(nSuccess > 4) &&
				((nErrors == 0) || ((float)nSuccess / nErrors > 2.0f)) &&
				isLastSuccess &&
				(System.currentTimeMillis() >= timeLastShow + (1 * 24 * 60 * 60 * 1000)));
	}
	
	public static void showRateDialog(final Context mContext) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(ZentaRixApplication.getContext().getString(R.string.app_name));
		dialog.setContentView(R.layout.rate);
		Button btnRateOk = (Button)dialog.findViewById(R.id.btnRateOk);
		btnRateOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is committed before the store intent starts, so the prompt stops
				// whatever happens in the store.
				SharedPreferences.Editor editor = getPrefs(mContext).edit();
				editor.putBoolean("dontShowAgain", true);
				editor.commit();
				String uri = "market://details?id=" + mContext.getPackageName();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				dialog.dismiss();
			}
		});
		Button btnRateNotNow = (Button)dialog.findViewById(R.id.btnRateNotNow);
		btnRateNotNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Not now only dismisses; the timeLastShown stamp keeps the next prompt at least a
				// day away.
				dialog.dismiss();
			}
		});
		Button btnRateNever = (Button)dialog.findViewById(R.id.btnRateNever);
		btnRateNever.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getPrefs(mContext).edit();
				editor.putBoolean("dontShowAgain", true);
				editor.commit();				
				dialog.dismiss();
			}
		});

		dialog.show();
		
		// The stamp is taken at display time, not at a button press, so the one-day gap counts
		// from when the dialog appeared.
		SharedPreferences.Editor editor = getPrefs(mContext).edit();
		editor.putLong("timeLastShown", System.currentTimeMillis());
		editor.commit();
	}
}
