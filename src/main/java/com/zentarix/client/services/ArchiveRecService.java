/*
 * Builds one public API GET for a camera's archive "timeline", parsed by ArchiveRecResponseParser.
 * The session id and the from and to times are read from the bundle and sent with format "short".
 * Any exception while building is logged and leaves the returned list empty.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.ArchiveRecResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ArchiveRecService extends RequestService
{
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_SERVER_ID = "sid";
    public static final String KEY_CAMERA_ID = "cid";
    public static final String KEY_TIME_FROM = "from";
    public static final String KEY_TIME_TO = "to";

    /**
     * Absent values fall back to these: camera id -1 and times 0.
     */
    private final int INVALID_ID = -1;
    private final int INVALID_T = 0;

    private final Logger mLog = Logger.getLogger(ArchiveRecService.class);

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
                String pSessionId = requestBundle.getString(KEY_SESSION_ID);
                String pSId = requestBundle.getString(KEY_SERVER_ID);
                Integer pCId = requestBundle.getInt(KEY_CAMERA_ID, INVALID_ID);
                // The times go out as the raw numbers stored in the bundle, with no division or
                // ISO conversion: a stored 90500 is sent as "90500".
                Long pFrom = requestBundle.getLong(KEY_TIME_FROM, INVALID_T);
                Long pTo = requestBundle.getLong(KEY_TIME_TO, INVALID_T);
                // pack request
                RESTServiceRequest req = RESTServiceRequest.generateCameraRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
                        RESTServiceRequest.HttpProtocolMethod.HTTP_GET, pSId, pCId, "timeline", new ArchiveRecResponseParser());

                req.paramAdd("sessionId", pSessionId);
                req.paramAdd("startTime", pFrom.toString());
                req.paramAdd("endTime", pTo.toString());
                req.paramAdd("format", "short");
                res.add(req);
            }
            catch (Exception ex)
            {
                mLog.warn(ex.getLocalizedMessage());
            }
        }

        return res;
    }
}
