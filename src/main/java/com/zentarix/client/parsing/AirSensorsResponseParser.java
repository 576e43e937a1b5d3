/*
 * Turns a text reply holding air sensor readings and alert bounds into an AirSensorsState. The
 * top-level "response" value is read as a string and parsed again as its own JSON object, from
 * which temperature, humidity and a nested "alerts" object with enabled, lower and upper are
 * taken. The success flag and the base envelope check are not used here; any failure along the way
 * is cached as a reply error and null is returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.AirSensorsState;
import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

/**
 * Response parser for getting air sensors state
 *
 */

public class AirSensorsResponseParser extends JSONResponseHandler{

    private final Logger mLog = Logger.getLogger(AirSensorsResponseParser.class);

    @Override
    public Parcelable handleResponse(String result) {
        try {
            JSONObject ro = new JSONObject(result);
            String strResp = ro.getString(jkResponse);

            strResp.replaceAll("\\\"","\"");
            // The readings live in this inner object, not at the top level, so the "response" text
            // must itself parse as a JSON object.
            ro = new JSONObject(strResp);

            final double temperature = ro.getDouble(AirSensorsGetResponseJsonKey.jkTemperature);
            final double humidity = ro.getDouble(AirSensorsGetResponseJsonKey.jkHumidity);

             // The alert settings sit one level deeper, so a missing "alerts" key fails the whole
             // parse even when both readings are present.
             JSONObject alerts = ro.getJSONObject(AirSensorsGetResponseJsonKey.jkAlerts);

            final boolean enabled = alerts.getBoolean(AirSensorsGetResponseJsonKey.jkEnabled);

            final int lower = alerts.getInt(AirSensorsGetResponseJsonKey.jkLower);

            final int upper = alerts.getInt(AirSensorsGetResponseJsonKey.jkUpper);

            mLog.debug(String.format("Sensors: t=%f h=%f, alerts: %s %d-%d",
                    temperature, humidity, enabled ? "on" : "off", lower, upper));

            return new AirSensorsState(temperature,humidity,enabled,lower,upper);
        } catch (Exception e) {
            // Any exception, including a missing key or a value of the wrong type, ends here with
            // code -1 and no title or message.
            mCachedError = new ErrorDescription(
                    ErrorDescription.ErrorType.ERR_REPLY,
                    -1,
                    null,
                    null,
                    e.getLocalizedMessage());
            return null;
        }
    }

    private class AirSensorsGetResponseJsonKey {
        public static final String jkTemperature = "temperature";
        public static final String jkHumidity = "humidity";
        public static final String jkAlerts = "alerts";
        public static final String jkEnabled = "enabled";
        public static final String jkLower = "lower";
        public static final String jkUpper = "upper";
    }
}
