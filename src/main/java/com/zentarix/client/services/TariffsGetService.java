/*
 * Builds the one HTTP GET request that asks the public API for a camera's tariffs, taking the
 * server id, camera id and session id from the caller's Bundle and attaching a
 * TariffsGetResponseParser to read the reply. It returns an empty list when the Bundle is null or
 * when building the request throws IllegalArgumentException.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.TariffsGetResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Service to get available tariffs for the camera
 */
public final class TariffsGetService extends RequestService
{
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_SESSION_ID = "session";
    public static final String KEY_SERVER_ID = "server";

    private final Logger mLog = Logger.getLogger(TariffsGetService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle params) {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();
        if (params != null) {
            try {
                // Bundle.getInt gives 0 for a missing key, and getString gives null, which
                // StringBuilder appends as the text null.
                int cameraID = params.getInt(KEY_CAMERA_ID);
                String sessionID = params.getString(KEY_SESSION_ID);
                String serverID = params.getString(KEY_SERVER_ID);
                StringBuilder sb = new StringBuilder();
                // For server s1 and camera 7 the path becomes /servers/s1/cameras/7/tariffs.
                sb.append("/servers/").append(serverID);
                sb.append("/cameras/").append(String.valueOf(cameraID));
                sb.append("/tariffs");
                RESTServiceRequest getRequest = new RESTServiceRequest(
                        NetworkRequest.RequestCategory.RC_PUBLIC_API,
                        RESTServiceRequest.HttpProtocolMethod.HTTP_GET,
                        sb.toString()
                );
                getRequest.setForceParamsInQueryString(true);
                getRequest.paramAdd(KEY_SESSION_ID, sessionID);
                getRequest.setResponseHandler(new TariffsGetResponseParser());
                res.add(getRequest);
            } catch (IllegalArgumentException e) {
                // The exception is logged as a warning and the list stays empty, so the caller
                // gets no request rather than an exception.
                mLog.warn(e.getLocalizedMessage());
            }
        }
        return res;
    }
}
