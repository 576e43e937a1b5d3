/*
 * Receives push messages from the GCM library and turns each into an Event. It counts each event
 * per type in static counters and shows it both by broadcast to the UI and as a status-bar
 * notification. onMessage holds eventsLock while it classifies the event, bumps its counter,
 * builds the title and text, broadcasts the event and the new total, stores that total in shared
 * preferences and posts the notification. clearNotificationCounters takes the same lock to reset
 * every counter and the stored total. Registration ids go to ServerUtilities with the session id
 * held in CommonUtilities, and known GCM error ids become localized messages broadcast to the UI.
 */
package com.zentarix.client.services.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;
import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.AppSettings;
import com.zentarix.client.model.Event;
import com.zentarix.client.ui.AllEventsListController;
import com.zentarix.client.utility.Logger;

import ru.obratec.camera.R;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    /**
     * Event type codes; eventType maps the type strings onto these same numbers, and
     * generateNotification also uses them as notification ids.
     */
    public static final int MOTION_EVENT_TYPE = 0;
    public static final int SOUND_EVENT_TYPE = 1;
    public static final int NETWORK_EVENT_TYPE = 2;
    public static final int TEMPERATURE_EVENT_TYPE = 3;
    public static final int UNKNOWN_EVENT_TYPE = 4;

    private final static Logger mLog = Logger.getLogger(GCMIntentService.class);
    /**
     * Shared lock for the static counters, taken by onMessage and clearNotificationCounters so a
     * reset cannot interleave with counting an event.
     */
    public static final Object eventsLock = new Object();
    /**
     * Per-type counts since the last clear; being static they outlive a single service instance
     * within the process, and they feed both the notification number and the stored total.
     */
    private static int mMotionEventsCounter = 0;
    private static int mSoundEventsCounter = 0;
    private static int mNetworkEventsCounter = 0;
    private static int mTemperatureEventsCounter = 0;
    private static int mUnknownEventsCounter = 0;
    /**
     * Time in milliseconds of the last notification that played a sound; 0 means none has played
     * yet.
     */
    private static long mLastSoundTime = 0;

    public GCMIntentService()
    {
        super(CommonUtilities.SENDER_ID);
        mLog.debug("GCMIntentService created");
    }

    public static void clearNotificationCounters()
    {
        synchronized (eventsLock)
        {
            mMotionEventsCounter = 0;
            mSoundEventsCounter = 0;
            mNetworkEventsCounter = 0;
            mTemperatureEventsCounter = 0;
            mUnknownEventsCounter = 0;
            // The stored total is zeroed together with the counters so the saved count matches
            // them.
            storeEventsCount(0);
        }
    }

    @Override
    protected void onError(
            Context context,
            String errorId)
    {
        mLog.debug("Received error: " + errorId);

        // Only the six known error ids produce a message; for any other id messageForError returns
        // null and nothing is broadcast.
        String message = messageForError(errorId);
        if (message != null)
            CommonUtilities.displayMessage(context, message);
    }

    @Override
    protected void onMessage(
            Context context,
            Intent intent)
    {
        synchronized (eventsLock)
        {
            mLog.debug("Received message");

            Event event = eventFromIntent(intent);

            int eventType = eventType(event);
            // Events with an unrecognized type string are dropped here, before any counting,
            // broadcast or notification.
            if (eventType == UNKNOWN_EVENT_TYPE)
                return;

            // The counter is raised before messageForEvent reads it, so the text includes this
            // event; a third motion event, for example, shows 3.
            increaseEventsCounter(eventType);

            String messageTitle = messageTitleForEvent(event);
            String eventMessage = messageForEvent(event, eventType);

            CommonUtilities.displayEvent(context, event);

            // The total leaves out mUnknownEventsCounter; after two motion events and one sound
            // event it is 3.
            int eventsCount =
                    mMotionEventsCounter
                            + mSoundEventsCounter
                            + mNetworkEventsCounter
                            + mTemperatureEventsCounter;

            storeEventsCount(eventsCount);
            CommonUtilities.displayUpdatedEventsCount(context, eventsCount);
            generateNotification(
                    context, messageTitle, eventMessage, eventType, event.time());
        }
    }

    /**
     * Persists the total under the key notificationsCount in a private preferences file of the
     * same name, reached through the application object rather than a passed context; commit
     * writes synchronously.
     */
    public static void storeEventsCount(int notificationsCount)
    {
        SharedPreferences settings =
                ZentaRixApplication.application()
                        .getSharedPreferences("notificationsCount", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putInt("notificationsCount", notificationsCount);
        settingsEditor.commit();
    }

    @Override
    protected void onDeletedMessages(
            Context context,
            int total)
    {
        mLog.debug("Received deleted messages notification");

        // Deleted messages are not counted; the notification uses the unknown type id, so it
        // replaces any earlier one with that id, and its number comes from mUnknownEventsCounter.
        String messageTitle =
                getString(R.string.pushMessageDeletedEvents, getString(R.string.app_name));
        String eventMessage =
                getString(R.string.pushMessageDeletedEventsText, total);

        generateNotification(context, messageTitle, eventMessage, UNKNOWN_EVENT_TYPE, System.currentTimeMillis());
    }

    @Override
    protected void onRegistered(
            Context context,
            String registrationId)
    {
        mLog.debug(String.format("Device registered: regId = %s", registrationId));
        // The registration id is sent with whatever session id CommonUtilities holds at this
        // moment, which starts out empty.
        ServerUtilities.register(context, registrationId, CommonUtilities.sessionId);
    }

    @Override
    protected void onUnregistered(
            Context context,
            String registrationId)
    {
        mLog.debug("Device unregistered");
    }

    @Override
    protected boolean onRecoverableError(
            Context context,
            String errorId)
    {
        mLog.debug("Received recoverable error: " + errorId);
        // Only logs; the return value is left to the base class.
        return super.onRecoverableError(context, errorId);
    }

    private String messageForError(String errorId)
    {
        String message = null;

        // Each id is compared exactly, and errorId must not be null since equals is called on it.
        if (errorId.equals("SERVICE_NOT_AVAILABLE"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterServiceNotAvalable);
        else if (errorId.equals("ACCOUNT_MISSING"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterAccountMissing);
        else if (errorId.equals("AUTHENTICATION_FAILED"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterAuthenticationFailed);
        else if (errorId.equals("INVALID_SENDER"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterInvalidSender);
        else if (errorId.equals("PHONE_REGISTRATION_ERROR"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterPhoneRegistrationError);
        else if (errorId.equals("INVALID_PARAMETERS"))
            message = getString(R.string.vEvents_errMsgErrGcmRegisterInvalidParameters);

        return message;
    }

    private int eventType(Event event)
    {
        int type;
        String eventTypeString = event.type();

        if (eventTypeString.equals("motion"))
            type = 0;
        else if (eventTypeString.equals("sound"))
            type = 1;
        else if (eventTypeString.equals("network-status"))
            type = 2;
        else if (eventTypeString.equals("sensor-event"))
            type = 3;
        else
            type = 4;

        return type;
    }

    private String messageTitleForEvent(Event event)
    {
        String messageTitle;
        String eventTypeString = event.type();
        String eventString = event.event();

        final String appName = getString(R.string.app_name);
        // The title is chosen by type and then by the event string; sensor-event always gets the
        // temperature title whatever its event string, and an unmatched event string falls back to
        // that type's unknown title.
        if (eventTypeString.equals("motion"))
        {
            if (eventString.equals("started"))
                messageTitle = getString(R.string.pushMessageMotionStarted, appName);
            else if (eventString.equals("stopped"))
                messageTitle = getString(R.string.pushMessageMotionStopped, appName);
            else
                messageTitle = getString(R.string.pushMessageMotionUnknown, appName);
        }
        else if (eventTypeString.equals("sound"))
        {
            if (eventString.equals("started"))
                messageTitle = getString(R.string.pushMessageSoundStarted, appName);
            else if (eventString.equals("stopped"))
                messageTitle = getString(R.string.pushMessageSoundStopped, appName);
            else
                messageTitle = getString(R.string.pushMessageSoundUnknown, appName);
        }
        else if (eventTypeString.equals("network-status"))
        {
            if (eventString.equals("camera-online"))
                messageTitle = getString(R.string.pushMessageNetworkCameraOnline, appName);
            else if (eventString.equals("camera-offline"))
                messageTitle = getString(R.string.pushMessageNetworkCameraOffline, appName);
            else if (eventString.equals("server-online"))
                messageTitle = getString(R.string.pushMessageNetworkServerOnline, appName);
            else if (eventString.equals("server-offline"))
                messageTitle = getString(R.string.pushMessageNetworkServerOffline, appName);
            else
                messageTitle = getString(R.string.pushMessageNetworkUnknown, appName);
        }
        else if (eventTypeString.equals("sensor-event"))
        {
            messageTitle = getString(R.string.pushMessageTemperature, appName);
        }
        else
            messageTitle = getString(R.string.pushMessageUnknown, appName);

        return messageTitle;
    }

    private String messageForEvent(Event event, int eventType)
    {
        String objectName = event.objectName();
        // onMessage has already raised this counter for the current event.
        int count = countForType(eventType);

        return getString(R.string.pushMessageEventText, objectName, count);
    }

    private Event eventFromIntent(Intent intent)
    {
        String type = intent.getStringExtra("type");
        String event = intent.getStringExtra("event");

        long time;
        String timeString = intent.getStringExtra("time");

        try
        {
            // The time extra is in seconds and is turned into milliseconds, so 5 becomes 5000; a
            // missing or non-numeric value makes parseLong throw and the current time is used
            // instead.
            time = Long.parseLong(timeString) * 1000;
        }
        catch (NumberFormatException e)
        {
            time = System.currentTimeMillis();
            e.printStackTrace();
        }

        String serverId = intent.getStringExtra("server");
        String cameraId = intent.getStringExtra("camera");

        String serverName = intent.getStringExtra("server_name");
        String cameraName = intent.getStringExtra("camera_name");

        String imageUrl = intent.getStringExtra("image");

        Event lastEvent = new Event(type, event, time);
        lastEvent.setServerId(serverId);
        lastEvent.setCameraId(cameraId);
        lastEvent.setServerName(serverName);
        lastEvent.setCameraName(cameraName);
        lastEvent.setImageUrl(imageUrl);
        lastEvent.setMoreCount(0);

        return lastEvent;
    }

    /**
     * Called from onMessage with eventsLock held; a code outside 0 to 4 changes nothing.
     */
    void increaseEventsCounter(int eventType)
    {
        switch (eventType)
        {
            case MOTION_EVENT_TYPE:
                mMotionEventsCounter += 1;
                break;
            case SOUND_EVENT_TYPE:
                mSoundEventsCounter += 1;
                break;
            case NETWORK_EVENT_TYPE:
                mNetworkEventsCounter += 1;
                break;
            case TEMPERATURE_EVENT_TYPE:
                mTemperatureEventsCounter += 1;
                break;
            case UNKNOWN_EVENT_TYPE:
                mUnknownEventsCounter += 1;
                break;
        }
    }

    /**
     * Any code other than 0 to 3 returns the unknown counter.
     */
    private static int countForType(int type)
    {
        int count;

        if (TEMPERATURE_EVENT_TYPE == type)
            count = mTemperatureEventsCounter;
        else if (NETWORK_EVENT_TYPE == type)
            count = mNetworkEventsCounter;
        else if (SOUND_EVENT_TYPE == type)
            count = mSoundEventsCounter;
        else if (type == MOTION_EVENT_TYPE)
            count = mMotionEventsCounter;
        else
            count = mUnknownEventsCounter;

        return count;
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(
            Context context,
            String title,
            String message,
            int eventType,
            long timestamp)
    {
        // With notifications turned off nothing is posted, though the caller has already updated
        // counters and sent its broadcasts.
        if (AppSettings.isNotificationsEnabled(context))
        {
            int icon = R.drawable.ic_stat_camera;

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = new Notification(icon, message, timestamp);

            Intent notificationIntent = new Intent(context, AllEventsListController.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing AllEventsListController to the front
            // instead of stacking a new copy.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent intent
                    = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            notification.setLatestEventInfo(context, title, message, intent);
            // The number is the current count for this type, so repeated events of one type show a
            // growing number on a single notification.
            notification.number = countForType(eventType);

            long nowTime = System.currentTimeMillis();

            // Play the sound at most once per minute
            if (mLastSoundTime == 0 || nowTime - mLastSoundTime >= 60 * 1000)
            {
                // With the last sound at 10,000 ms, a notification at 50,000 ms is silent, while
                // one at 70,000 ms plays and becomes the new reference time.
                notification.defaults |= Notification.DEFAULT_SOUND;
                mLastSoundTime = nowTime;
            }
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Using the event type as the id means a new notification of the same type replaces
            // the previous one instead of adding another.
            notificationManager.notify(eventType, notification);
        }
    }
}
