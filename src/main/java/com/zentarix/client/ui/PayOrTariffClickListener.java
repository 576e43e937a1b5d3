/*
 * Handles a tap on the set-up item of an unpaid camera by opening a web page in a viewing app,
 * chosen by the camera's inactivity reason.
 */
package com.zentarix.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zentarix.client.utility.WebResources;

class PayOrTariffClickListener implements View.OnClickListener {
    final CameraSettingsController controller;
    PayOrTariffClickListener(CameraSettingsController controller){
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        String url;
        String inactivityReason = controller.mCamera.inactivityReason();
        // Only the exact reason "billing" opens the pay page. A null or any other reason opens the
        // tariff page for this server and camera.
        if (inactivityReason != null && inactivityReason.equals("billing")) {
            url = WebResources.getPayUrl(controller);
        } else {
            url = WebResources.getTariffUrl(controller, "camera-configure", controller.mServer.id(),
                    controller.mCamera.id().toString());
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        controller.startActivity(i);
    }
}
