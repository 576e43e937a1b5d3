/*
 * Parses a lullaby device state reply into a LullabyState. The top-level "response" value is read
 * as a string and parsed again as an object holding a "playing" flag and, while playing, the song
 * number, volume and title. The base envelope check is not used, and any exception is cached as a
 * reply error with code -1 and null returned.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.LullabyState;
import com.zentarix.client.utility.Logger;

import org.json.JSONObject;

/**
 * Response parser for getting current state of lullaby device
 * 
 *
 */

public class LullabyResponseParser extends JSONResponseHandler{

    private final Logger mLog = Logger.getLogger(LullabyResponseParser.class);

	@Override
	public Parcelable handleResponse(String result) {

        LullabyState lullabyState = null;
		try {
			JSONObject ro = new JSONObject(result);
			String strResp = ro.getString(jkResponse);

            strResp.replaceAll("\\\"","\"");
            ro = new JSONObject(strResp);

            final boolean playing = ro.getBoolean(LullabyGetResponseJsonKey.jkPlaying);

            int songNumber = 0;
            int volume = 0;
            String title = "";

            // Song number, volume and title are read only while playing; otherwise they stay 0, 0
            // and empty, and their keys may be absent without error.
            if(playing) {
                songNumber = ro.getInt(LullabyGetResponseJsonKey.jkSongNumber);

                volume  = ro.getInt(LullabyGetResponseJsonKey.jkVolume);

                title = ro.getString((LullabyGetResponseJsonKey.jkTitle));
            }

            mLog.debug(String.format("Lullaby: %s (track #%d %s, volume %d)",
                    playing ? "playing" : "not playing", songNumber, title, volume));

			// Built even when not playing, so callers always get an object unless parsing failed.
			lullabyState = new LullabyState(playing, songNumber, volume, title);
		} catch (Exception e) {
			mCachedError = new ErrorDescription(
					ErrorDescription.ErrorType.ERR_REPLY,
					-1, null,
					null, e.getLocalizedMessage());
		}
		
		
		return lullabyState;
	}

	/**
	 * 
	 * Contains keys for JSON-encoded result
	 */

	private class LullabyGetResponseJsonKey {

		public static final String jkPlaying = "playing";

		public static final String jkSongNumber = "song";

        public static final String jkVolume = "volume";

        public static final String jkTitle = "title";
	}
}
