/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent). The served Flurry
 * release lacks onStartSession(Context, String) and setLogEvents(boolean), which this app calls.
 * Nothing is sent anywhere: events are recorded in memory, in the order they were logged
 * (getLoggedEvents() returns a copy), and written to the Android log while log events are on.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final List<String> sEvents = new ArrayList<String>();
    private static boolean sLogEvents = false;
    private static String sApiKey;
    private static String sUserId;
    private static int sOpenSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sOpenSessions++;
        if (sLogEvents) {
            Log.i(TAG, "Session started by " + context.getClass().getSimpleName() + ", open sessions: "
                    + sOpenSessions);
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
        if (sLogEvents) {
            Log.i(TAG, "Session ended by " + context.getClass().getSimpleName() + ", open sessions: "
                    + sOpenSessions);
        }
    }

    public static synchronized void setUserId(String userId) {
        sUserId = userId;
    }

    public static synchronized void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static synchronized void logEvent(String eventName) {
        sEvents.add(eventName);
        if (sLogEvents) {
            Log.i(TAG, "Logged event " + eventName + " (key " + sApiKey + ", user " + sUserId
                    + ", open sessions " + sOpenSessions + ")");
        }
    }

    /**
     * The events logged so far, oldest first.
     */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(sEvents);
    }
}
