/*
 * Parses a sharing availability reply into a SharingAvailability. After the base envelope check,
 * the "response" object yields an optional billing version and a required "services" object. When
 * services is non-empty, its "rights" object supplies the active flag, limit and option. A failure
 * after the envelope check caches a reply error with code -3 and returns null.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SharingAvailability;
import com.zentarix.client.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response parser for getting sharing availability state
 *
 */

public class SharingAvailabilityResponseParser extends JSONResponseHandler{

    private final Logger mLog = Logger.getLogger(SharingAvailabilityResponseParser.class);

    @Override
    public Parcelable handleResponse(String result) {
        Parcelable handleResult = super.handleResponse(result);

        if (mCachedError == null){

            try {
                JSONObject response = mRootObj.getJSONObject(jkResponse);

                // This stays 0 when "billver" is missing or not an integer, because the inner
                // catch only logs.
                int billingVersion = 0;

                try {
                    billingVersion = response.getInt(SharingAvailabilityResponseJsonKey.jkBillingVersion);
                } catch (JSONException e) {
                    mLog.debug("no billing version information");
                }

                mLog.debug("billing version: "+billingVersion);

                // Unlike the billing version, "services" is required; its absence throws to the
                // outer catch.
                JSONObject services = response.getJSONObject(SharingAvailabilityResponseJsonKey.jkServices);

                boolean active = false;

                int limit = 0;

                String option = "";

                // An empty services object leaves the defaults: active false, limit 0 and an empty
                // option.
                if(services != null && services.length() > 0) {
                    // Once services has keys, "rights" becomes required, and a missing rights
                    // object fails the whole parse.
                    JSONObject rights = services.getJSONObject(SharingAvailabilityResponseJsonKey.jkRights);
                    if(rights != null && rights.length() > 0) {

                        // All three rights fields must be present with the right types, or the
                        // parse fails.
                        active = rights.getBoolean(SharingAvailabilityResponseJsonKey.jkActive);
                        limit  = rights.getInt(SharingAvailabilityResponseJsonKey.jkLimit);

                        option = rights.getString(SharingAvailabilityResponseJsonKey.jkOption);

                    }
                }

                mLog.debug("Sharing Availability Settings: " + active + " " + limit + " " + option + " " + billingVersion);

                SharingAvailability sharingAvailability = new SharingAvailability(active, limit, option, billingVersion);
                handleResult = sharingAvailability;

            } catch (Exception e){
                // Uses the same -3 code as the base class's malformed-reply error.
                mCachedError = new ErrorDescription(
                        ErrorDescription.ErrorType.ERR_REPLY,
                        -3, null,
                        null, e.getLocalizedMessage());
                return null;
            }

        }

        return  handleResult;
    }

    /**
     *
     * Contains keys for JSON-encoded result
     */

    private class SharingAvailabilityResponseJsonKey {
        public static final String jkBillingVersion = "billver";

        public static final String jkServices = "services";

        public static final String jkRights = "rights";

        public static final String jkActive = "active";

        public static final String jkLimit = "limit";

        public static final String jkOption = "option";
    }
}
