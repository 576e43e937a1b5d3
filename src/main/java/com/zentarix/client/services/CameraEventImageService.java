/*
 * Builds one direct GET per camera event to fetch its image, each handled by
 * PreviewResponseParser. The bundle must hold an event list whose size equals the stated count;
 * otherwise no requests are made. Events with an empty image URL are skipped, so the list can be
 * shorter than the count while keeping event order.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.model.CameraEvent;
import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.PreviewResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraEventImageService extends RequestService
{

    public static final String KEY_EVENTS_COUNT = "count";
    public static final String KEY_EVENTS = "events";
    private final Logger mLog = Logger.getLogger(CameraEventImageService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle requestBundle)
    {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();

        if (requestBundle != null)
        {
            //params
            try
            {
                // get values
                int count = requestBundle.getInt(KEY_EVENTS_COUNT);
                List<CameraEvent> arr_events = requestBundle.getParcelableArrayList(KEY_EVENTS);
                // A mismatch between count and list size, or a missing list, returns the empty
                // list at once.
                if (arr_events == null || arr_events.size() != count) return res;
                // pack requests
                for (int i = 0; i < count; ++i)
                {
                    String url = arr_events.get(i).imageUrl();
                    // Skipped events shift the positions: urls "a", "", "c" give two requests, for
                    // "a" and "c".
                    if (url.equals("")) continue;
                    // The event's image URL is used as is, with no session or other parameters
                    // added.
                    RESTServiceRequest req = new RESTServiceRequest(NetworkRequest.RequestCategory.RC_DIRECT_URL, 
                            RESTServiceRequest.HttpProtocolMethod.HTTP_GET, url);
                    req.setResponseHandler(new PreviewResponseParser());
                    res.add(req);
                }
            }
            catch (IllegalArgumentException iae)
            {
                mLog.warn(iae.getLocalizedMessage());
            }
        }

        return res;
    }
}
