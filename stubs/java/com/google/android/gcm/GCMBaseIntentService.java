/*
 * Stand-in for GCMBaseIntentService of the GCM client library (com.google.android.gcm, not served
 * by any registry). It dispatches the GCM intents that GCMBroadcastReceiver hands on: a
 * REGISTRATION result (registration_id, unregistered or error) and a RECEIVE message (or its
 * deleted_messages form) to the callbacks the app implements.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    private static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /**
     * Called for SERVICE_NOT_AVAILABLE; returning true registers again.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    // This stub registers again at once on SERVICE_NOT_AVAILABLE, whereas the GCM
                    // library schedules a retry with growing backoff.
                    GCMRegistrar.register(context, mSenderIds);
                }
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                String total = intent.getStringExtra(EXTRA_TOTAL_DELETED);
                if (total != null) {
                    // A total_deleted value that is not a number throws here; the GCM library
                    // catches the NumberFormatException and logs it.
                    onDeletedMessages(context, Integer.parseInt(total));
                }
            } else {
                onMessage(context, intent);
            }
        }
    }
}
