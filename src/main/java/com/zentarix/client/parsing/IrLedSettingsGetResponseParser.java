package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.IrLedSettings;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

/**
 * Response parser for getting IR LED state
 * 
 *
 */

public class IrLedSettingsGetResponseParser extends JSONResponseHandler{

    private final Logger mLog = Logger.getLogger(IrLedSettingsGetResponseParser.class);

	/* (non-Javadoc)
	 * @see com.zentarix.client.parsing.JSONResponseHandler#handleResponse(java.lang.String)
	 */
	@Override
	public Parcelable handleResponse(String result) {

        IrLedSettings irLedSettings = null;
		try {
			// "response" is read directly as a plain string from the top level. A success flag
			// of false is recorded as an error.
			JSONObject ro = new JSONObject(result);
			if (!ro.optBoolean("success", true)) {
				mCachedError = new ErrorDescription(
						ErrorDescription.ErrorType.ERR_REPLY,
						-1, null,
						null, ro.optString(IrLedSettingsGetResponseJsonKey.jkState));
				return null;
			}
			String strState = ro.getString(IrLedSettingsGetResponseJsonKey.jkState);

            // 0 - off, 1 - on, 2 - auto
            int state = 0;
            // Matching is by prefix, in lowercase or capitalised form only. "On" and "online" both
            // map to 1, while "ON" matches nothing.
            if (strState.startsWith("on") || strState.startsWith("On")) {
                state = 1;
            } else if (strState.startsWith("off") || strState.startsWith("Off")) {
                state = 0;
            } else if (strState.startsWith("auto") || strState.startsWith("Auto")) {
                state = 2;
            } else {
                // An unrecognised value is only logged. state stays 0, which is indistinguishable
                // from off.
                mLog.error("IR LED state is incorrect: " + strState);
            }

            mLog.debug(String.format("IR LED state: %s(%d)",
                    strState, state));

			irLedSettings = new IrLedSettings(state);
		} catch (Exception e) {
			// A non-JSON body or a missing key returns null, with ERR_REPLY and code -1.
			mCachedError = new ErrorDescription(
					ErrorDescription.ErrorType.ERR_REPLY,
					-1, null,
					null, e.getLocalizedMessage());
		}
		
		
		return irLedSettings;
	}

	/**
	 * 
	 * Contains keys for JSON-encoded result
	 */

	private class IrLedSettingsGetResponseJsonKey {
		public static final String jkState = "response";
	}
}
