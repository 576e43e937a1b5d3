/*
 * Builds a roster of Tariff objects from the reply's "response" object, which must contain both a
 * "custom" and a "standard" object keyed by tariff id. This parser skips the base handler, sets
 * mRootObj itself, then walks both key sets with one index. Each tariff's fields are optional and
 * fall back to "" or false. A structural failure records an ERR_REPLY error with code -3 and
 * returns null, while a reply with no tariffs also returns null but records no error.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;
import com.zentarix.client.model.Tariff;
import com.zentarix.client.utility.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Парсер данных о доступных тарифных планах
 */

public class TariffsGetResponseParser extends JSONResponseHandler {
    private final Logger mLog = Logger.getLogger(TariffsGetResponseParser.class);

    private class TariffsGetResponseJsonKey {
        public static final String jkCustomTariffs = "custom";
        public static final String jkStandardTariffs = "standard";

        public static final String jkGroup = "group";
        public static final String jkName = "name";
        public static final String jkTrial = "trial";
        public static final String jkTried = "tried";
    }

    @Override
    public Parcelable handleResponse(String result) {
        try {
            // mRootObj is assigned directly because the base handler is never called here.
            mRootObj = new JSONObject(result);

            ObjectsRoster<Tariff> lstTariffs = new ObjectsRoster<Tariff>();
            // Both groups are required: if "custom" or "standard" is absent, getJSONObject throws
            // and the whole reply becomes an error.
            JSONObject customTariffs = mRootObj.getJSONObject("response").getJSONObject("custom");
            JSONObject standardTariffs = mRootObj.getJSONObject("response").getJSONObject("standard");
            JSONArray customKeys = customTariffs.names();
            JSONArray standardKeys = standardTariffs.names();

            // names() gives null for an object with no keys, so an empty group counts as 0 instead
            // of throwing.
            int customCount = customKeys == null ? 0 : customKeys.length();
            int standardCount = standardKeys == null ? 0 : standardKeys.length();
            // Custom tariffs come first, then standard. For example, 2 custom and 3 standard give
            // i 0-1 from custom and i 2-4 from standard, at positions i - customCount = 0-2.
            int tariffsCount = customCount + standardCount;

            if (tariffsCount <= 0) {
                // Zero tariffs yields null with mCachedError left untouched, so a null result
                // alone does not signal a failed reply.
                lstTariffs = null;
            } else {
                for (int i = 0; i < tariffsCount; ++i) {
                    String key;
                    JSONObject jattrs;
                    if (i < customCount) {
                        key = customKeys.getString(i);
                        jattrs = customTariffs.getJSONObject(key);
                    }
                    else {
                        key = standardKeys.getString(i - customCount);
                        jattrs = standardTariffs.getJSONObject(key);
                    }

                    // Each optional field is read in its own try, so one bad field only logs and
                    // keeps its default while the others are still read.
                    boolean tried = false;
                    String trial, name, group;
                    trial = name = group = "";

                    try {
                        tried = jattrs.getBoolean("tried");
                    } catch (JSONException ignore) {
                        mLog.debug("reading tariff, cannot read tried field: " + ignore);
                    }

                    try {
                    group = jattrs.getString("group");
                    } catch (JSONException ignore) {
                        mLog.debug("reading tariff, cannot read group field: " + ignore);
                    }
                    try {
                    name = jattrs.getString("name");
                    } catch (JSONException ignore) {
                        mLog.debug("reading tariff, cannot read name field: " + ignore);
                    }
                    try {
                        trial = jattrs.getString("trial");
                    } catch (JSONException ignore) {
                        mLog.debug("reading tariff, cannot read trial field: " + ignore);
                    }

                    mLog.debug("adding tariff with id: " + key + ", trial: " + trial + ", tried: " + tried);
                    // The JSON key becomes the tariff id, and tariffs are added custom group
                    // first, then standard.
                    lstTariffs.objectAdd(new Tariff(key, group, name, trial, tried), false);
                }
            }
            return lstTariffs;
        } catch (Exception ex) {
            mLog.error("exception parsing tariffs: " + ex);
            mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY, -3, null, null, ex.getLocalizedMessage());
        }
        return null;
    }
}
