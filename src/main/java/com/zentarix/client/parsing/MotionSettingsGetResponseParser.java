/*
 * Parses motion detection settings into a MotionSettings: a rectangle given by x, y, width and
 * height, a sensitivity string and an enabled flag. The top-level "response" value is read as a
 * string and parsed again as the object holding these fields. All six keys are required, and any
 * missing or mistyped value, or malformed text, caches a reply error with code -1 and returns
 * null.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.MotionSettings;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

/**
 * Response parser for getting motion settings
 * 
 *
 */

public class MotionSettingsGetResponseParser extends JSONResponseHandler{

    private final Logger mLog = Logger.getLogger(MotionSettingsGetResponseParser.class);

	/* (non-Javadoc)
	 * @see com.zentarix.client.parsing.JSONResponseHandler#handleResponse(java.lang.String)
	 */
	@Override
	public Parcelable handleResponse(String result) {

        MotionSettings motionSettings = null;
		try {
			JSONObject ro = new JSONObject(result);
			String strResp = ro.getString(jkResponse);

            strResp.replaceAll("\\\"","\"");
            ro = new JSONObject(strResp);

            // The four region values are read with getInt, so each must be present and numeric.
            final int x = ro.getInt(MotionSettingsGetResponseJsonKey.jkX);

            final int y = ro.getInt(MotionSettingsGetResponseJsonKey.jkY);

            final int width = ro.getInt(MotionSettingsGetResponseJsonKey.jkWidth);

            final int height  = ro.getInt(MotionSettingsGetResponseJsonKey.jkHeight);

            // Sensitivity is kept as text, not mapped to a number here.
            final String sensitivity = ro.getString((MotionSettingsGetResponseJsonKey.jkSensitivity));

            final boolean enabled = ro.getBoolean((MotionSettingsGetResponseJsonKey.jkEnabled));

            // enabled is logged as 1 or 0 because the format string uses %d.
            mLog.debug(String.format("Motion Settings: %d %d %d %d %s %d",
                    x, y, width, height, sensitivity, enabled ? 1 : 0));

			motionSettings = new MotionSettings(x, y, width, height, sensitivity, enabled);
		} catch (Exception e) {
			// The error carries only the exception's message; title and message fields stay null.
			mCachedError = new ErrorDescription(
					ErrorDescription.ErrorType.ERR_REPLY,
					-1, null,
					null, e.getLocalizedMessage());
		}
		
		
		return motionSettings;
	}

	/**
	 * 
	 * Contains keys for JSON-encoded result
	 */

	private class MotionSettingsGetResponseJsonKey {

		public static final String jkX = "x";

		public static final String jkY = "y";

        public static final String jkWidth = "width";

        public static final String jkHeight = "height";

        public static final String jkSensitivity = "sensitivity";

        public static final String jkEnabled = "enabled";
	}
}
