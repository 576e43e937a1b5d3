/*
 * Stand-in for GCMRegistrar of the GCM client library (com.google.android.gcm, not served by any
 * registry). There is no Google service here: register() makes a registration id locally (from a
 * random UUID), keeps it in SharedPreferences and delivers it the way the service would, as a
 * com.google.android.c2dm.intent.REGISTRATION broadcast with the extra "registration_id" sent to the
 * app's own GCM receiver; an app that registers again gets the id it holds. unregister() clears it
 * and delivers the extra "unregistered".
 */
package com.google.android.gcm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException below API 8, where GCM does not exist.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (is "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the manifest defines <package>.permission.C2D_MESSAGE and
     * has a receiver, guarded by the SEND permission, for both GCM actions in the app's category.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        String[] actions = { ACTION_REGISTRATION, ACTION_RECEIVE };
        for (String action : actions) {
            if (receivers(context, gcmIntent(context, action)).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            regId = UUID.randomUUID().toString();
        }
        preferences(context).edit()
                .putString(KEY_REG_ID, regId)
                .putBoolean(KEY_ON_SERVER, false)
                .commit();
        Intent intent = gcmIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        preferences(context).edit()
                .remove(KEY_REG_ID)
                .putBoolean(KEY_ON_SERVER, false)
                .commit();
        Intent intent = gcmIntent(context, ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, regId);
        deliver(context, intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(KEY_ON_SERVER, false);
    }

    /**
     * Releases what the registrar holds for the context. This stand-in registers no receiver and
     * keeps no pending work of its own, so nothing is held.
     */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Intent gcmIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    /**
     * The app's receivers for the intent that only the GCM service may send to.
     */
    private static List<ResolveInfo> receivers(Context context, Intent intent) {
        List<ResolveInfo> result = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (PERMISSION_SEND.equals(info.activityInfo.permission)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Sends the intent to each of the app's GCM receivers, addressed to it by class as the
     * service does.
     */
    private static void deliver(Context context, Intent intent) {
        for (ResolveInfo info : receivers(context, intent)) {
            Intent target = new Intent(intent);
            target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            context.sendBroadcast(target);
        }
    }
}
