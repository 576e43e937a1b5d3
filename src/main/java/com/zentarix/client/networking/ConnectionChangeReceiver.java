package com.zentarix.client.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentarix.client.utility.Logger;

/**
 * This receiver monitors changes in the current connectivity status and
 * reports the type of the active network to {@link NetworkAccessManager}.
 *
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    private static final Logger mLog = Logger.getLogger(ConnectionChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // When the broadcast reports no connectivity, only the reason is logged and the stored
        // network type keeps its last value.
        boolean noNetw = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if ( noNetw ) {
            mLog.info(String.format("No connection: %s", intent.getStringExtra(ConnectivityManager.EXTRA_REASON)) );
        } else {
            // This is what we are actually interested in
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, or one that is not available, the stored type is left as it
            // was.
            if ( activeInfo != null && activeInfo.isAvailable() ) {
                mLog.info(String.format("Active connection changed: %s (%s)", activeInfo.getTypeName(), activeInfo.getState().name()) );
                NetworkAccessManager.setActiveNetwType(activeInfo.getType());
            }
        }
    }
}
