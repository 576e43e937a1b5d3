package com.zentarix.client.model;

import android.content.SharedPreferences;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.networking.NetworkRequest;

/**
 * Class for making and storing URL pointed on API server
 */
public class ApiServerUrls {

	/**
	 * Each default value is also the preference key its override is stored under. Changing one of
	 * these strings loses any saved override, and the getter falls back to the new default.
	 */
	public static final String API_SERVER_DEFAULT_URL     = "api.zentarix.com";      //!< API server default host
	
	public static final String STREAMER_SERVER_DEFAULT_URL		= "streaming.zentarix.com"; //default streaming server
	
	public static final String WEB_URL_DEFAULT_PREFIX		= "https://extcam.com/";
	
	public static final String PREFERENCES_NAME = "ApiServerUrls";

	private static SharedPreferences getSharedPreferences() {
		// Mode 0 is MODE_PRIVATE.
		return ZentaRixApplication.application().getSharedPreferences(PREFERENCES_NAME, 0);
	}
	
	/**
	 * Gets the URL pointed on API
	 * 
	 * @return URL pointed on API server
	 */
	public static final String getApiUrl() {
		return getSharedPreferences().getString(API_SERVER_DEFAULT_URL, API_SERVER_DEFAULT_URL);
	}
	
	/**
	 * Gets the URL pointed on streamer
	 * 
	 * @return URL pointed on streamer
	 */
	public static final String getStreamerUrl() {
		return getSharedPreferences().getString(STREAMER_SERVER_DEFAULT_URL, STREAMER_SERVER_DEFAULT_URL);
	}

	/**
	 * Gets the URL pointed on webpages 
	 * 
	 * @return URL pointed on webpages prefix
	 */
	public static final String getWebUrlPrefix() {
		return getSharedPreferences().getString(WEB_URL_DEFAULT_PREFIX, WEB_URL_DEFAULT_PREFIX);
	}
	
	/**
	 * Save URLs into preferences.
	 * 
	 * @param apiUrl     URL pointed on API server
	 * @param streamerUrl URL pointed on streamer
	 * @param webUrlPrefix URL pointed on webpages prefix
	 */
	public static void setUrls(final String apiUrl, final String streamerUrl, final String webUrlPrefix) {
		final SharedPreferences sp = getSharedPreferences(); 
		final SharedPreferences.Editor edit = sp.edit();
		edit.putString(API_SERVER_DEFAULT_URL, apiUrl);
		edit.putString(STREAMER_SERVER_DEFAULT_URL, streamerUrl);
		edit.putString(WEB_URL_DEFAULT_PREFIX, webUrlPrefix);
		// commit writes synchronously, so the getters return the new URLs as soon as this returns,
		// and the requests' targets are rebuilt from them for the next request.
		edit.commit();
		NetworkRequest.initTargets();
	}
}
