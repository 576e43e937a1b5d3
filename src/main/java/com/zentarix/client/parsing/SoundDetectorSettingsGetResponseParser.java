/*
 * Parses the sound detector settings reply without calling the base handler. The "response" field
 * is read as a string holding a second JSON document, and that inner document supplies an integer
 * "sensitivity" and a boolean "enabled" for a SoundDetectorSettings. Any failure along the way
 * records an ERR_REPLY error with code -1 and returns null.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SoundDetectorSettings;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

public class SoundDetectorSettingsGetResponseParser extends JSONResponseHandler
{
    private final Logger mLog = Logger.getLogger(SoundDetectorSettingsGetResponseParser.class);

    private class SoundDetectorSettingsGetResponseJsonKey {
        public static final String jkSensitivity = "sensitivity";
        public static final String jkEnabled = "enabled";
    }

    @Override
    public Parcelable handleResponse(String result)
    {
        SoundDetectorSettings settings = null;
        try {
            // The whole reply is parsed here, so mRootObj is neither set nor used by this parser.
            JSONObject jParsedRequest = new JSONObject(result);
            String xmlResult = jParsedRequest.getString("response");
            xmlResult.replaceAll("\\\"", "\"");

            // The inner text is parsed again as its own JSONObject; a "response" that is an object
            // rather than a string would fail getString above and end in the catch.
            JSONObject jSensors = new JSONObject(xmlResult);
            int sensitivity = jSensors.getInt(SoundDetectorSettingsGetResponseJsonKey.jkSensitivity);
            boolean enabled = jSensors.getBoolean(SoundDetectorSettingsGetResponseJsonKey.jkEnabled);
            // enabled is logged as 1 or 0, so true with sensitivity 5 prints "5 1".
            mLog.debug(String.format("Sound Detector Settings: %d %d", sensitivity, enabled?1:0));

            settings = new SoundDetectorSettings(sensitivity, enabled);
        }
        catch (Exception ex)
        {
            mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY, -1, null, null, ex.getLocalizedMessage());
        }

        return settings;
    }
}
