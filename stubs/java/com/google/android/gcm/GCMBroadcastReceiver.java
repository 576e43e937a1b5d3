/*
 * Stand-in for GCMBroadcastReceiver of the GCM client library (com.google.android.gcm, not served
 * by any registry). The manifest names it for the GCM actions; it hands each intent it receives on
 * to the app's intent service: the service the manifest declares that extends GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    /**
     * The class name of the service that handles the GCM intents.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(info.name)))
                    return info.name;
            }
        } catch (Exception e) {
            // no such service: the default name below
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
