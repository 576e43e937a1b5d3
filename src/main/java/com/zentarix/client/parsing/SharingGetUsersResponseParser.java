/*
 * Turns a sharing users reply into a SharingUsers object holding parallel per-user arrays, where
 * index i in every array describes the same user. After the base handler's call, each entry of the
 * "response" array is read: rights become three 0/1 flags, and uid, invite and email are filled
 * where present. Only rights, uid and invite may be absent; a missing email, or any other
 * exception, discards the whole result, records an ERR_REPLY error with code -1 and returns null.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.SharingUsers;
import com.zentarix.client.utility.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingGetUsersResponseParser extends JSONResponseHandler
{
    private final Logger mLog = Logger.getLogger(SharingGetUsersResponseParser.class);

    private class SharingGetUsersResponseJsonKey
    {
        /** object email */
        public static final String jkEmail = "email";
        /** object rights */
        public static final String jkRights = "rights";
        /** object uid */
        public static final String jkUid = "uid";
        /** object invite */
        public static final String jkInvite = "invite";
    }

    @Override
    public Parcelable handleResponse(String result)
    {
        // The base call records failures in mCachedError. Parsing below runs only when no error is
        // recorded, and it reads mRootObj, which this method never assigns.
        Parcelable ret = super.handleResponse(result);
        if (mCachedError == null)
        {
            try
            {
                JSONArray jarrUsers = mRootObj.getJSONArray("response");
                int count = jarrUsers.length();
                // All six arrays are sized from the reply's array length, so a reply with no users
                // yields a SharingUsers with count 0 and empty arrays, not null.
                String[] emails = new String[count];
                int[] rights_live = new int[count];
                int[] rights_archive = new int[count];
                int[] rights_owner = new int[count];
                long[] uids = new long[count];
                String[] invites = new String[count];

                // Java already starts the int, long and String arrays at 0 and null; the step that
                // matters is emails, which start as "" rather than null.
                for (int i = 0; i < count; ++i) {
                    emails[i] = "";
                    rights_live[i] = 0;
                    rights_archive[i] = 0;
                    rights_owner[i] = 0;
                    uids[i] = 0;
                    invites[i] = null;
                }

                for (int i = 0; i < count; ++i)
                {
                    JSONObject jobUser = jarrUsers.getJSONObject(i);

                    try
                    {
                        // Rights are matched ignoring case and each sets only its own flag:
                        // ["live","OWNER"] gives live 1, archive 0, owner 1. An unknown right is
                        // only logged, and a missing or malformed rights array leaves all three
                        // flags at 0.
                        JSONArray jarrRights = jobUser.getJSONArray(SharingGetUsersResponseJsonKey.jkRights);
                        for (int j = 0; j < jarrRights.length(); ++j)
                        {
                            String strRight = jarrRights.getString(j);
                            if (strRight.equalsIgnoreCase("live")) {
                                rights_live[i] = 1;
                            }
                            else if (strRight.equalsIgnoreCase("archive")) {
                                rights_archive[i] = 1;
                            }
                            else if (strRight.equalsIgnoreCase("owner")) {
                                rights_owner[i] = 1;
                            }
                            else mLog.error("Error: unknown right: " + strRight);
                        }
                    }
                    catch (JSONException e) {
                        // is ok, these are optional
                    }

                    try {
                        // A missing uid is logged and leaves this user's uid at 0; parsing
                        // continues with the next field.
                        uids[i] = jobUser.getLong(SharingGetUsersResponseJsonKey.jkUid);
                    } catch (JSONException e) {
                        mLog.error("no uid for Shared user");
                    }

                    try {
                        // A missing invite leaves null in this slot, so readers of the invites
                        // array must expect null entries.
                        invites[i] = jobUser.getString(SharingGetUsersResponseJsonKey.jkInvite);
                        mLog.debug("invite for Shared user: " + invites[i]);
                    } catch (JSONException e) {
                        mLog.debug("no invite for Shared user");
                    }

                    // Unlike the fields above, email has no local catch, so its absence throws to
                    // the outer handler and no users are returned at all.
                    emails[i] = jobUser.getString(SharingGetUsersResponseJsonKey.jkEmail);
                }
                ret = new SharingUsers(count, emails, rights_live, rights_archive, rights_owner, uids, invites);
            }
            catch (Exception ex)
            {
                mLog.error("error in SharingGetUsersResponseParser " + ex.toString());
                // The partial arrays are dropped: the caller gets null and must read mCachedError
                // for the cause.
                mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY, -1, null, null, ex.getLocalizedMessage());
                return null;
            }
        }

        mLog.debug("returning SharingUsers");
        return ret;
    }
}
