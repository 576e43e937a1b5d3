/*
 * Ends the user's session and returns to the login activity. requestLogout builds a helper and
 * calls logout(true), which either asks for confirmation in a dialog or, for demo sessions or when
 * request is false, goes ahead at once. The private logout clears the stored firmware-update
 * timestamps, runs doLogout when a session id exists, then calls goToStartScreen with the cached
 * password cleared. doLogout blanks the application's session id and sends either a
 * device-unregister request, when a push registration id exists, or a plain logout request.
 * goToStartScreen can also be called on its own to restart the login activity with a reason and an
 * optional error.
 */
package com.zentarix.client.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.services.ServiceManager;
import com.zentarix.client.services.gcm.GCMIntentService;
import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

public class LogoutHelper
{
	private static final Logger mLog = Logger.getLogger(LogoutHelper.class);
	
	public static void requestLogout(Activity activity, String sessionId, boolean isDemo)
	{
		LogoutHelper lh = new LogoutHelper(activity, sessionId, isDemo);
		lh.logout(true);
	}
	
	private final String			mSessionId;
	private final Activity			mActivity;
	private final boolean			mIsDemo;
	
	private LogoutHelper(Activity activity, String sessionId, boolean isDemo)
	{
		mActivity = activity;
		mSessionId = sessionId;
		mIsDemo = isDemo;
	}
	
	public void logout(boolean request)
	{
		if (mIsDemo || !request)
		{
			logout();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// The dialog cannot be dismissed with back or an outside tap, so the user must choose;
			// "No" only closes it and leaves the session untouched.
			builder
				.setMessage(mActivity.getString(R.string.vCameras_txtConfirmLogout))
			  	.setCancelable(false)
			  	.setPositiveButton(mActivity.getString(R.string.vCameras_btnYes), new DialogInterface.OnClickListener() {
			  		public void onClick(DialogInterface dialog, int id) {
			  			logout();
			  		}})
			  	.setNegativeButton(mActivity.getString(R.string.vCameras_btnNo), new DialogInterface.OnClickListener() {
			  		public void onClick(DialogInterface dialog, int id) {
			  			dialog.cancel();
			  		}});
			
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}
	
	private void logout()
	{
		// очищаем время последнего обновления ПО
		mActivity
			.getSharedPreferences("fwUpdatesTimestamps", Context.MODE_PRIVATE)
			.edit()
			.clear()
			.commit();

		// With no session id, no server request is sent, but the timestamps are still cleared and
		// the user is still sent to the login screen with the password cleared.
		if (mSessionId == null)
		{		
			// нет sessionId -- мы потеряли сессию
			mLog.warn("Uninitialized session info! Session has been lost.");
		}
		else
		{
			doLogout();
		}
		
		goToStartScreen(mActivity, "logout", null, true);
	}

	private void doLogout()
	{
    	// The application-wide id is blanked before any request goes out; the requests still carry
    	// the old id kept in mSessionId.
    	ZentaRixApplication.updateSessionId("");
    	boolean logoutNow = true;
		// Notifications are cancelled before the registration lookup, so they are gone even if
		// that lookup throws.
		if (!mIsDemo && Build.VERSION.SDK_INT >= 8) {
        	cancelNotifications();
			try {
				final String regId = GCMRegistrar.getRegistrationId(mActivity.getApplicationContext());
				mLog.debug( "RegId: " + regId );
				// A registered device sends only the unregister request, carrying session id, type
				// and registration id. If getRegistrationId throws, logoutNow is still true and
				// the plain logout request below is sent.
				if (!regId.equals("")) {
					logoutNow = false;
					Bundle b = new Bundle();
					b.putString("sessionId", mSessionId);
					b.putString("type", "android");
					b.putString("id", regId);
					ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_DEVICE_UNREGISTER, b, null);
				}
			} catch (Exception e) {
				mLog.error("GCM exception in doLogout: " + e);
				e.printStackTrace();
			}
        }
		
		if (logoutNow) {
			Bundle b = new Bundle();
			b.putString("sessionId", mSessionId);
			ServiceManager.getInstance().runService(ServiceManager.ServiceRequestType.SERVICE_REQUEST_LOGOUT, b, null);
		}		
	}
	
	@SuppressLint("InlinedApi")
	public static void goToStartScreen (Activity activity, String reason, ErrorDescription err, boolean clearPassword)
	{
		// The result of clearing the password is only logged; navigation goes ahead either way.
		if (clearPassword)
		{
	    	if (ZentaRixApplication.cleanCachedPassword(activity))
	    	{
	    		mLog.info("Clean up password cache after logout.");
	    	}
	    	else
	    	{
	    		mLog.warn("Failed to clean up password cache after logout!");
	    	}
		}
		
		if (err != null && !ZentaRixApplication.isDemo())
		{			
		
		}
		
		boolean showStartScreen = false;
		// With showStartScreen set to false, the intent always targets LoginController.
		Intent i = new Intent(activity, showStartScreen ? StartController.class : LoginController.class);
		i.putExtra("signOutReason", reason);
		if (err != null)
		{
			i.putExtra("reqError", err);
		}
		
		int flags = 0;
		// On API 11+ the new task replaces the whole back stack. Older versions have no
		// FLAG_ACTIVITY_CLEAR_TASK, so the current activity is finished and CLEAR_TOP/SINGLE_TOP
		// reuse an existing login activity instead.
		if (Build.VERSION.SDK_INT >= 11) 
		{
			// начинать надо с чистого листа!
			flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		else
		{
			// на старых версиях просто молча все закрываем
			activity.finish();
			
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		}		
		
		i.setFlags(flags);
		activity.startActivity(i);
	}
	
	/**
	 * Keeps the cached password, unlike the logout path, which passes true.
	 */
	public static void goToStartScreen (Activity activity, String reason, ErrorDescription err)
	{
		goToStartScreen(activity, reason, err, false);
	}
	
	@SuppressWarnings("deprecation")
	private void cancelNotifications() {
		// Clear notification so Android does not show it in the notification bar
    	GCMIntentService.clearNotificationCounters();
        // Resets the push counters in GCMIntentService, then cancels the notifications posted
        // under each of the four event-type ids.
        final String ns = Context.NOTIFICATION_SERVICE;
		if (ns != null) {
	        NotificationManager nm = (NotificationManager) mActivity.getApplicationContext().getSystemService(ns);
            nm.cancel(GCMIntentService.MOTION_EVENT_TYPE);
            nm.cancel(GCMIntentService.SOUND_EVENT_TYPE);
            nm.cancel(GCMIntentService.NETWORK_EVENT_TYPE);
            nm.cancel(GCMIntentService.UNKNOWN_EVENT_TYPE);
		}    	
    }
}
