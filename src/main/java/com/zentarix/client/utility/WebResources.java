/*
 * Builds web page URLs. Each URL joins the server web prefix, a path taken from a string resource,
 * and redirector query parameters. The parameters are filled from a format resource using the
 * language code and URL-encoded JSON with client details. A session id is added only when the path
 * names one of a fixed set of targets. The public getters each just pick the resource and forward
 * any event and id arguments.
 */
package com.zentarix.client.utility;

import android.content.Context;

import com.zentarix.client.ZentaRixApplication;
import com.zentarix.client.model.ApiServerUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.obratec.camera.R;

public class WebResources {

    /**
     * Values callers pass as sourceEvent to the URL getters.
     */
    public static final String CAMERA_ADD_CLOUD_RECORDING_EVENT = "camera-add-cloud-recording";
    public static final String CAMERA_CLOUD_RECORDING_MANAGE_EVENT = "camera-cloud-recording-manage";
    public static final String VIDEO_RECORDING_PROPOSAL_EVENT = "event-video-recording-proposal";

    private static final Logger mLog = Logger.getLogger(WebResources.class);

    public static String getCloudArchiveUrl(Context context, String sourceEvent, String serverId, String cameraId) {
        return makeUrl(context, R.string.cloudArchiveUrl, sourceEvent, serverId, cameraId);
    }

    public static String getForgotPasswordUrl(Context context) {
        return makeUrl(context, R.string.forgotPasswordUrl);
    }

    public static String getTosUrl(Context context) {
        return makeUrl(context, R.string.tosUrl);
    }

    public static String getPrivacyUrl(Context context) {
        return makeUrl(context, R.string.privacyUrl);
    }

    public static String getTariffUrl(Context context, String sourceEvent, String serverId, String cameraId) {
        return makeUrl(context, R.string.tariffUrl, sourceEvent, serverId, cameraId);
    }

    public static String getPayUrl(Context context) {
        return makeUrl(context, R.string.payUrl);
    }

    public static String getAdvancedTariffProposalUrl(Context context, String sourceEvent, String serverId, String cameraId) {
        return makeUrl(context, R.string.advancedTariffProposalUrl, sourceEvent, serverId, cameraId);
    }

    public static String getTrialProposalUrl(Context context) {
        return makeUrl(context, R.string.trialProposalUrl);
    }

    public static String getFaqUrl(Context context) {
        return makeUrl(context, R.string.faqUrl);
    }

    public static String getThirdPartyUrl(Context context) {
        return makeUrl(context, R.string.thirdPartyUrl);
    }

    /**
     * Convenience form for pages that take no source event, server or camera.
     */
    public static String makeUrl(Context context, int urlStringId) {
        return makeUrl(context, urlStringId, null, null, null);
    }

    public static String makeUrl(Context context, int urlStringId, String sourceEvent) {
        return makeUrl(context, urlStringId, sourceEvent, null, null);
    }

    public static String makeUrl(Context context, int urlStringId, String sourceEvent, String serverId, String cameraId) {
        // The session check runs on the joined prefix and path, so a target in either part counts.
        String knownPart = ApiServerUrls.getWebUrlPrefix() + context.getResources().getString(urlStringId);
        boolean requireSessionParam = requireSessionParam(knownPart);
        return knownPart + getRedirectorParameters(context, sourceEvent, serverId, cameraId, requireSessionParam);
    }

    private static boolean requireSessionParam(String knownPart) {
        boolean result = false;

        // Uses plain substring matching, so a path containing "target=payment" also matches
        // "target=pay".
        final String[] requireSessionParamsTargets = {"target=my-tariff", "target=pay", "target=insight-info"};
        for (String param: requireSessionParamsTargets) {
            final boolean containsTarget = knownPart.contains(param);
            result = result || containsTarget;
            if (result)
                break;
        }

        return result;
    }

    /**
     * The format resource must take its arguments in this order: language code first, then the
     * encoded extra data.
     */
    public static String getRedirectorParameters(Context context, String sourceEvent, String serverId, String cameraId, boolean requireSessionParam) {
        return String.format(context.getString(R.string.redirectorUrlParamsFormat), Utils.getLanguageCode(), getUrlExtraData(sourceEvent, serverId, cameraId, requireSessionParam));
    }

    /**
     * Produces URL-encoded JSON of the form {"session":...,
     * "src":{"client":{"type":"android","platform":"android","version":...}}}. The session key
     * appears only when required and the session id is neither null nor empty.
     */
    public static String getUrlExtraData(String sourceEvent, String serverId, String cameraId, boolean requireSessionParam) {
        String extraDataString = "";
        JSONObject extraData = new JSONObject();
        try {
            if (requireSessionParam) {
                String sessionId = ZentaRixApplication.sessionId();
                if (sessionId != null && !sessionId.equals(""))
                    extraData.put("session", sessionId);
            }

            JSONObject src  = new JSONObject();
            JSONObject client = new JSONObject();
            client.put("type", "android");
            client.put("platform", "android");
            client.put("version", ZentaRixApplication.getVersion());
            src.put("client", client);
            extraData.put("src", src);

            // Form-style UTF-8 encoding, so the JSON can sit inside a query parameter; spaces
            // become "+".
            extraDataString = URLEncoder.encode(extraData.toString(), "UTF-8");
            mLog.debug("Extra data: " + extraDataString);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If building or encoding fails, the empty string is returned, because the result is
        // assigned only after encoding succeeds.
        return extraDataString;
    }
}
