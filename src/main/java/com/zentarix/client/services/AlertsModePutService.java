/*
 * Builds one PUT request that sets a camera's alerts mode through the public API, answered with an
 * empty reply. The target comes from generateUsersMeCameraRequest with the server id, camera id
 * and the "alerts_mode" sub-resource. The session id and the mode's toString value go as
 * query-string parameters. A null bundle, or an IllegalArgumentException while building, yields an
 * empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class AlertsModePutService extends RequestService
{
    /**
     * This service reads and sends the session under "session", not the "sessionId" key used by
     * the other services.
     */
    public static final String KEY_SESSION_ID = "session";
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_VALUE_ID = "value";

    public static final String MODE_KEY = "mode_key";

    private final Logger mLog = Logger.getLogger(AlertsModePutService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle requestBundle)
    {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        if (requestBundle != null)
        {
            try
            {
                final String sessionId = requestBundle.getString(KEY_SESSION_ID);
                final String serverId = requestBundle.getString(KEY_SERVER_ID);
                final int cameraId = requestBundle.getInt(KEY_CAMERA_ID);
                // The mode travels in the bundle as a Serializable under MODE_KEY and is cast back
                // to VideoCamera.OffOnAuto.
                final VideoCamera.OffOnAuto alertsMode = (VideoCamera.OffOnAuto)requestBundle.getSerializable(MODE_KEY);
                mLog.debug(cameraId);

                RESTServiceRequest req = RESTServiceRequest.generateUsersMeCameraRequest(
                        NetworkRequest.RequestCategory.RC_PUBLIC_API,
                        RESTServiceRequest.HttpProtocolMethod.HTTP_PUT,
                        serverId,
                        cameraId,
                        "alerts_mode",
                        new EmptyResponseParser());
                req.paramAdd(KEY_SESSION_ID, sessionId);
                // The enum's toString becomes the sent value, so the server sees whatever text
                // that method produces for the chosen mode.
                req.paramAdd(KEY_VALUE_ID, alertsMode.toString());
                mLog.debug("value="+alertsMode);
                // Parameters are kept in the URL even though the method is PUT.
                req.setForceParamsInQueryString(true);
                res.add(req);
            }
            catch (IllegalArgumentException iae)
            {
                mLog.warn(iae.getLocalizedMessage());
            }
        }
        return res;
    }
}
