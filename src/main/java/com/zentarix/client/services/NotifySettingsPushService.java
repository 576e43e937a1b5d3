/*
 * Builds a PUT to the public API that switches one notification service on a camera on or off. The
 * service name from KEY_NOTIFY becomes the last URL path segment, and the body is JSON listing
 * delivery channels, each with an "off" flag. The push channel is always included, and email only
 * when the camera reports email for its notify status.
 */
package com.zentarix.client.services;

import android.net.Uri;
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

import org.json.JSONException;
import org.json.JSONObject;

public final class NotifySettingsPushService extends RequestService
{
    /*******************************/
    //keys
    /*******************************/
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_SESSION_ID = "session";
    public static final String KEY_CAMERA = "camera";
    public static final String KEY_STATE = "state";

    /**
     * Not read by makeRequest; the service name comes from KEY_NOTIFY instead.
     */
    public static final String KEY_NOTIFY_STATUS = "notify>status";
    public static final String KEY_NOTIFY_MOTION = "notify>motion";
    public static final String KEY_NOTIFY_SOUND = "notify>sound";
    public static final String KEY_NOTIFY_SENSORS = "notify>sensors";
    public static final String KEY_NOTIFY = "KEY_NOTIFY";

    private final Logger mLog = Logger.getLogger(NotifySettingsPushService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle params)
    {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        if (params != null)
        {
            final VideoCamera camera = params.getParcelable(KEY_CAMERA);
            final boolean state = params.getBoolean(KEY_STATE);
            final String session = params.getString(KEY_SESSION_ID);
            final String server = params.getString(KEY_SERVER_ID);
            // Percent-encoded with Uri.encode because the value is placed inside the URL path, not
            // passed as a parameter.
            final String notify = Uri.encode(params.getString(KEY_NOTIFY));

            JSONObject body = new JSONObject();
            try
            {
                JSONObject channels = new JSONObject();

                JSONObject push = new JSONObject();
                // The flag is inverted: state true gives {"channels":{"push":{"off":false}}},
                // state false gives "off":true.
                push.put("off", !state);
                channels.put("push", push);

                if (camera.notifyStatusHasEmail())
                {
                    JSONObject email = new JSONObject();
                    email.put("off", !state);
                    channels.put("email", email);
                }

                body.put("channels", channels);
            }
            catch (JSONException e)
            {
                mLog.error("exception in constructing JSON body");
                // On a JSON error no request is built and the still-empty list is returned.
                return res;
            }

            /* server REST API request url */
            final String URL = "/servers/" + server + "/cameras/" + camera.id() + "/services/" + notify;
            final RESTServiceRequest req = new RESTServiceRequest(RequestCategory.RC_PUBLIC_API, HttpProtocolMethod.HTTP_PUT
                    , URL);
            // The session is the only param; the on/off state travels in the JSON body.
            req.paramAdd(KEY_SESSION_ID, session);

            req.setBody(body.toString());
            mLog.debug("json request body: " + body.toString());

            req.setForceParamsInQueryString(true);
            req.setResponseHandler(new EmptyResponseParser());
            res.add(req);
        }

        return res;
    }
}
