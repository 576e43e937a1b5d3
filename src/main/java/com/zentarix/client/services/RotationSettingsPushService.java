/*
 * Builds one public-API POST that sets a camera's rotation from the session, server, camera id and
 * angle in the bundle. Only 0, 90, 180 and 270 are accepted. Any other angle is logged and an
 * empty list is returned, which RequestService answers with code -1. A null bundle also gives an
 * empty list.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class RotationSettingsPushService extends RequestService {

    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_DEGREES = "degrees";

    private final Logger mLog = Logger.getLogger(RotationSettingsPushService.class);
    
    @Override
    protected List<NetworkRequest> makeRequest(final Bundle params) {

        final List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        if ( params != null ) {
            final String session = params.getString(KEY_SESSION_ID);
            final String server = params.getString(KEY_SERVER_ID);
            // An absent camera id or angle reads as 0, so an absent angle passes the check as 0
            // degrees.
            final String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
            final int deg = params.getInt(KEY_DEGREES);
            
            if (!(deg == 0 || deg == 90 || deg == 180 || deg == 270)) {
                mLog.error("incorrect rotation angle: " + deg);
                return res;
            }
           
            final String degrees = String.valueOf(deg);

            // With server s1, camera 5 and 90 degrees, the path is
            // /public/servers/s1/cameras/5/rotation, and sessionId and degrees go into its query
            // string.
            final String URL = "/public/servers/" + server + "/cameras/" + camera + "/rotation";

            final RESTServiceRequest req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API, RESTServiceRequest.HttpProtocolMethod.HTTP_POST, URL);
            
            req.paramAdd(KEY_SESSION_ID, session);
            req.paramAdd(KEY_DEGREES, degrees);
            req.setForceParamsInQueryString(true);
            req.setResponseHandler( new EmptyResponseParser() );

            res.add(req);
        }
        return res;
   }
}
