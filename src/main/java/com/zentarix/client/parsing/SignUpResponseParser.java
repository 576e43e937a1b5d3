/*
 * Reads the sign-up reply's "response" object into a UserInfo built from its integer "id" and
 * string "login", after the base handler has run. If either field is missing or has the wrong
 * type, an ERR_REPLY error with code -3 is recorded, and whatever the base call returned is passed
 * back unchanged.
 */
package com.zentarix.client.parsing;

import android.os.Parcelable;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Парсер ответа на запрос "регистрация нового пользователя"
 */
public final class SignUpResponseParser extends JSONResponseHandler
{
    private class SignUpResponseJsonKey
    {
        public static final String jkUserId = "id";
        public static final String jkLogin = "login";
    }

    @Override
    public Parcelable handleResponse(String httpResponse)
    {
        Parcelable ret = super.handleResponse(httpResponse);

        // A non-null mCachedError means the base call already failed, so its result is returned
        // without reading any fields.
        if (mCachedError == null)
        {
            try
            {
                JSONObject jroot = mRootObj.getJSONObject("response");
                Integer userId = jroot.getInt(SignUpResponseJsonKey.jkUserId);
                String login = jroot.getString(SignUpResponseJsonKey.jkLogin);
                ret = new UserInfo(userId, login);
            }
            catch (JSONException ex)
            {
                // Only JSONException is caught here; ret keeps the base call's value, so callers
                // must check mCachedError rather than rely on a null result.
                mCachedError = new ErrorDescription(ErrorDescription.ErrorType.ERR_REPLY, -3, null, null, ex.getLocalizedMessage());
            }
        }
        return ret;
    }
}
