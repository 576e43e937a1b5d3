package com.zentarix.client.services.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.services.DeviceRegisterService;
import com.zentarix.client.utility.Logger;

import java.util.List;

/**
 * Talks to the API server about the device's push registration.
 */
public final class ServerUtilities
{
    private static final Logger mLog = Logger.getLogger(ServerUtilities.class);

    /**
     * Gives access to the device register request that DeviceRegisterService builds.
     */
    private static final class RegisterRequestBuilder extends DeviceRegisterService
    {
        List<NetworkRequest> build(Bundle params)
        {
            return makeRequest(params);
        }
    }

    /**
     * Tells the API server the push registration id of this device (the same PUT
     * /public/user/devices/mobile as DeviceRegisterService). Blocks until the answer comes, so it
     * must not run on the UI thread.
     *
     * @return true if the server accepted the registration
     */
    public static boolean register(
            Context context,
            String regId,
            String sessionId)
    {
        Bundle params = new Bundle();
        params.putString(DeviceRegisterService.KEY_SESSION_ID, sessionId);
        params.putString(DeviceRegisterService.KEY_REG_ID, regId);
        params.putString(DeviceRegisterService.KEY_DEVICE_TYPE, "android");

        final boolean[] registered = { false };
        for (NetworkRequest req : new RegisterRequestBuilder().build(params))
        {
            req.execSync(new NetworkRequest.RequestResultHandler()
            {
                @Override
                public void onRequestSucceded(Parcelable responseParcelable)
                {
                    registered[0] = true;
                }

                @Override
                public void onRequestFailed(ErrorDescription error)
                {
                    mLog.warn("Device registration on server failed: " + error);
                }
            });
        }
        mLog.debug("Device registered on server: " + registered[0]);
        return registered[0];
    }
}
