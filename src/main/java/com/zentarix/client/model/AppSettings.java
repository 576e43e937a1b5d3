/*
 * Keeps two app-wide user choices, whether notifications are on and whether temperatures use
 * Fahrenheit, in one private preferences file; each getter reads a key with its own default, and
 * each setter writes the key back with commit.
 */
package com.zentarix.client.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for getting/storing app settings
 */
public class AppSettings {

	private static final String APP_PREFERENCES = "APP_PREFERENCES";
	
	private static final String NOTIFICATION_SWITCH_KEY = "NOTIFICATION_SWITCH_KEY";
	private static final String TEMPERATURE_SCALE_KEY = "TEMPERATURE_SCALE_KEY";

	/**
	 * return app preferences
	 */
	private static SharedPreferences getAppSharedPreferences(Context context) {
		return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isNotificationsEnabled(Context context) {
		// With nothing saved yet, notifications count as enabled.
		return getAppSharedPreferences(context).getBoolean(NOTIFICATION_SWITCH_KEY, true);
	}
	
	public static void setNotificationsEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getAppSharedPreferences(context).edit();
		editor.putBoolean(NOTIFICATION_SWITCH_KEY, enabled);
		// commit writes synchronously, so a read right after this call returns the new value.
		editor.commit();
	}

	public static boolean isTemperatureScaleFahrenheit(Context context) {
		// Until a scale has been saved, the answer comes from
		// TemperatureScale.isDefaultFahrenheit().
		return getAppSharedPreferences(context).getBoolean(TEMPERATURE_SCALE_KEY, TemperatureScale.isDefaultFahrenheit());
	}

	public static void setTemperatureScaleFahrenheit(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getAppSharedPreferences(context).edit();
		editor.putBoolean(TEMPERATURE_SCALE_KEY, enabled);
		editor.commit();
	}
}
