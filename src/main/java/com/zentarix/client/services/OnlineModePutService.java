/*
 * Builds one PUT to the public API that sets a camera's online mode, through the users-me camera
 * request helper with "online_mode" as the resource. The mode is read from the Bundle as a
 * serialized VideoCamera.OffOnAuto and sent as its string form in the value parameter.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.model.VideoCamera;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.NetworkRequest.RequestCategory;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.networking.RESTServiceRequest.HttpProtocolMethod;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the camera online mode to the server.
 */
public final class OnlineModePutService extends RequestService
{
    /*******************************/
    //keys
    /*******************************/
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_SESSION_ID = "session";
    public static final String KEY_CAMERA_ID = "camera";

    public static final String MODE_KEY = "mode_key";
    public static final String KEY_VALUE_ID = "value";

    private final Logger mLog = Logger.getLogger(OnlineModePutService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle params)
    {
        // Holds at most one request; stays empty when params is null or building fails.
        List<NetworkRequest> req = new ArrayList<NetworkRequest>(); 

        if (params != null)
        {
            try
            {
                final String sessionId = params.getString(KEY_SESSION_ID);
                final String serverId = params.getString(KEY_SERVER_ID);
                final int cameraId = params.getInt(KEY_CAMERA_ID);
                // Must be stored with putSerializable under MODE_KEY; its toString output is
                // exactly what the server receives as value.
                final VideoCamera.OffOnAuto mode = (VideoCamera.OffOnAuto) params.getSerializable(MODE_KEY);

                mLog.debug(cameraId);

                RESTServiceRequest request = RESTServiceRequest.generateUsersMeCameraRequest(RequestCategory.RC_PUBLIC_API
                        , HttpProtocolMethod.HTTP_PUT, serverId, cameraId, "online_mode", new EmptyResponseParser());
                request.paramAdd(KEY_SESSION_ID, sessionId);
                request.paramAdd(KEY_VALUE_ID, mode.toString());
                
                mLog.debug("value=" + mode);
                request.setForceParamsInQueryString(true);
                req.add(request);
            }
            catch (IllegalArgumentException e)
            {
                mLog.error(e.getMessage());
            }
        }
        else
        {
            // Null params are only logged; the empty list is still returned.
            mLog.warn("null params in request");
        }

        return req;
    }
}
