/*
 * Shows demo-mode notices as message boxes: each public method picks the message resource for one
 * screen and hands it to one shared helper, which always uses the demo title string.
 */
package com.zentarix.client.ui;

import android.content.Context;

import com.zentarix.client.utility.Utils;

import ru.obratec.camera.R;

public class DemoAlert {

    /**
     * Returns the dialog built by Utils.messageBox so callers can keep or dismiss it.
     */
    private static FullScreenDialog show(Context context, int message) {
        return Utils.messageBox(
            context,
            message,
            R.string.vCameras_txtDemo);
    }

    public static FullScreenDialog showForEvents(Context context) {
        return show(context, R.string.msgDemoArchive);
    }

    public static FullScreenDialog showForSettings(Context context) {
        return show(context, R.string.vSettings_msgDemoMode);
    }

    public static FullScreenDialog showForPtt(Context context) {
        return show(context, R.string.vPushToTalk_txtDemoAlert);
    }

    public static FullScreenDialog showForLullabies(Context context) {
        return show(context, R.string.vLullaby_txtDemoAlert);
    }
}
