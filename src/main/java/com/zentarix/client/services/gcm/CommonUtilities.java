package com.zentarix.client.services.gcm;

import android.content.Context;
import android.content.Intent;

import com.zentarix.client.model.ApiServerUrls;
import com.zentarix.client.model.Event;

/**
 * Constants and UI broadcast helpers used by the GCM service.
 */
public final class CommonUtilities
{
    /**
     * Base URL of the public API.
     */
    public static final String SERVER_URL = String.format(
            "https://%s/public", ApiServerUrls.getApiUrl()
    );

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Used to broadcast killing duplicated player action
     */
    public static final String KILL_DUPLICATE_PLAYER_ACTION =
            CommonUtilities.class.getPackage() + "KILL_DUPLICATE_PLAYER";

    /**
     * Used to show new coming message
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            CommonUtilities.class.getPackage() + "DISPLAY_MESSAGE";

    /**
     * Used to show new coming event
     */
    public static final String DISPLAY_EVENT_ACTION =
            CommonUtilities.class.getPackage() + "DISPLAY_EVENT";

    /**
     * Used to show updated events count in application title
     */
    public static final String DISPLAY_UPDATED_EVENTS_COUNT_ACTION =
            CommonUtilities.class.getPackage() + "DISPLAY_UPDATED_EVENTS_COUNT";

    public static final String CAMERA_STATUS_ACTION =
            CommonUtilities.class.getPackage() + "CAMERA_STATUS";

    public static String sessionId = "";

    /**
     * Parameters of the intent
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_EVENTS_COUNT = "events_count";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(
            Context context,
            String message)
    {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void displayEvent(Context context,
                                    Event event)
    {
        Intent intent = new Intent(DISPLAY_EVENT_ACTION);
        intent.putExtra(EXTRA_EVENT, event);
        context.sendBroadcast(intent);
    }

    public static void displayUpdatedEventsCount(Context context,
                                                 int eventsCount)
    {
        Intent intent = new Intent(DISPLAY_UPDATED_EVENTS_COUNT_ACTION);
        intent.putExtra(EXTRA_EVENTS_COUNT, eventsCount);
        context.sendBroadcast(intent);
    }
}
