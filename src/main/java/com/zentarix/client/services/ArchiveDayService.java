/*
 * Builds one public API GET for a camera's "calendar" of archive days, parsed by
 * ArchiveDayResponseParser. The bundle times are divided by 1000 and converted with
 * Utils.epochToIso, then sent as startTime and endTime with format "short" and the device time
 * zone. Any exception while building is logged and leaves the returned list empty.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.parsing.ArchiveDayResponseParser;
import com.zentarix.client.utility.Logger;
import com.zentarix.client.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class ArchiveDayService extends RequestService {
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_SERVER_ID = "sid";
    public static final String KEY_CAMERA_ID = "cid";
    public static final String KEY_TIME_FROM = "from";
    public static final String KEY_TIME_TO = "to";
    /**
     * INVALID_ID and INVALID_T are the defaults read back when the camera id or a time key is
     * absent from the bundle.
     */
    private final int INVALID_ID = -1;
    private final int INVALID_T = 0;
    private final Logger mLog = Logger.getLogger(ArchiveDayService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle requestBundle) {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();
        if (requestBundle != null) {
            //params
            try {
                // get values
                String pSessionId = requestBundle.getString(KEY_SESSION_ID);
                String pSId = requestBundle.getString(KEY_SERVER_ID);
                Integer pCId = requestBundle.getInt(KEY_CAMERA_ID, INVALID_ID);
                // Integer division drops the remainder before conversion, so a stored 90500
                // becomes 90.
                Long t_val = new Long(requestBundle.getLong(KEY_TIME_FROM, INVALID_T)/1000);
                String pFrom = Utils.epochToIso(t_val);
                t_val = new Long(requestBundle.getLong(KEY_TIME_TO, INVALID_T)/1000);
                String pTo = Utils.epochToIso(t_val);
                // The time zone is sent with the request so the calendar days can be read in that
                // zone.
                String pTimezone = Utils.getTimeZone();
                // pack request
                RESTServiceRequest req = RESTServiceRequest.generateCameraRequest(NetworkRequest.RequestCategory.RC_PUBLIC_API,
                        RESTServiceRequest.HttpProtocolMethod.HTTP_GET, pSId, pCId, "calendar", new ArchiveDayResponseParser());

                req.paramAdd("sessionId", pSessionId);
                req.paramAdd("startTime", pFrom);
                req.paramAdd("endTime", pTo);
                req.paramAdd("format", "short");
                req.paramAdd("tz", pTimezone);
                res.add(req);
            } catch (Exception ex) {
                mLog.warn(ex.getLocalizedMessage());
            }
        }
        return res;
    }
}
