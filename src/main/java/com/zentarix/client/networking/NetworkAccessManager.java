/*
 * Keeps the type of the active network in one static field. The field is seeded when the class
 * loads from the system connectivity service and updated through setActiveNetwType, which the
 * connectivity broadcast receiver calls. isNetworkAvailable queries the service afresh on each
 * call, while hasHighspeedConnection only reads the stored type. All three public methods lock on
 * the class.
 */
package com.zentarix.client.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.utility.Logger;

/**
 *
 * Network access helper: checks if network access is available and keeps
 * track of the active network type.
 *
 */
public final class NetworkAccessManager {

    private static final Logger mLog = Logger.getLogger(NetworkAccessManager.class);

    private static int mCurrentNetwConnectionType; // ConnectivityManager network type constant, an int rather than an enum

    static {
        init();
    }

    private static void init() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ZentaRixApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the type falls back to mobile, so hasHighspeedConnection reports
        // false until a Wi-Fi change arrives.
        mCurrentNetwConnectionType = activeInfo != null ? activeInfo.getType() : ConnectivityManager.TYPE_MOBILE;
    }

    public static synchronized boolean isNetworkAvailable() {
        boolean res = false;

        Context cntxt = ZentaRixApplication.getContext();
        if ( cntxt != null ) {
            ConnectivityManager cmng = (ConnectivityManager)cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cmng.getActiveNetworkInfo();

            if ( ni != null ) {
                res = ni.isConnectedOrConnecting();
                mLog.debug(String.format("Network availability checking: active - %s, state - %s", ni.getTypeName(), ni.getState().toString()));
            }
        }

        return res;
    }

    public static synchronized void setActiveNetwType(int netw) {
        mCurrentNetwConnectionType = netw;
    }

    public static synchronized boolean hasHighspeedConnection() {
        return mCurrentNetwConnectionType == ConnectivityManager.TYPE_WIFI;
    }
}
