/*
 * Loads Roboto font files from the app's assets and caches each Typeface by name. Each face is
 * created at most once per process, and later calls return the cached instance.
 */
package com.zentarix.client.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {
	
	public static Typeface getRobotoMedium(Context c) {
		return get(c, ROBOTO_MEDIUM);
	}

	public static Typeface getRobotoMediumItalic(Context c) {
		return get(c, ROBOTO_MEDIUM_ITALIC);
	}

	public static Typeface getRobotoRegular(Context c) {
		return get(c, ROBOTO_REGULAR);
	}
	
	private static final String ROBOTO_MEDIUM = "Roboto-Medium";
	private static final String ROBOTO_MEDIUM_ITALIC = "Roboto-MediumItalic";
	private static final String ROBOTO_REGULAR = "Roboto-Regular";

	private static final String ROBOTO_PATH = "fonts/Roboto/%s.ttf";
		
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	/**
	 * Checking, creating and reading all happen under one lock on the cache, so two threads asking
	 * for the same uncached font cannot both create it. For example, ROBOTO_REGULAR resolves to
	 * fonts/Roboto/Roboto-Regular.ttf.
	 */
	private static Typeface get(Context c, String font) {
		synchronized(cache) {
			if (!cache.containsKey(font)) {
				final String formatted = String.format(ROBOTO_PATH, font);
				final Typeface t = Typeface.createFromAsset(c.getAssets(), formatted);
				cache.put(font, t);
			}
			return cache.get(font);
		}
	}
}
