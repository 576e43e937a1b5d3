/*
 * Builds one POST that uploads recorded audio to a camera's talk endpoint. The raw bytes from
 * KEY_SOUND_RECORDED become a binary body labelled "audio/L16", while sample format, rate and
 * channel count travel as string params beside the camera identity. As in the other services, a
 * local camera is addressed directly at ip:port with its password as the session id and server
 * "1", and a remote one through the streaming API path.
 */
package com.zentarix.client.services;

import android.os.Bundle;

import com.zentarix.client.networking.NetworkRequest;
import com.zentarix.client.networking.NetworkRequest.RequestCategory;
import com.zentarix.client.networking.RESTServiceRequest;
import com.zentarix.client.networking.RESTServiceRequest.HttpProtocolMethod;
import com.zentarix.client.parsing.EmptyResponseParser;
import com.zentarix.client.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PushToTalkService extends RequestService
{
    public static final String KEY_SERVER_ID = "server";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_CAMERA_ID = "camera";
    public static final String KEY_SAMPLE_FORMAT = "sampleFormat";
    public static final String KEY_SAMPLE_RATE = "sampleRate";
    public static final String KEY_CHANNELS = "channels";
    public static final String KEY_LOCAL_CAMERA_PASSWORD = "localCameraPassword";
    public static final String KEY_SOUND_RECORDED = "soundRecordedForPushToTalk";
    public static final String KEY_CAMERA_IS_LOCAL = "cameraIsLocal";
    public static final String KEY_LOCAL_CAMERA_IP = "localCameraIp";
    public static final String KEY_LOCAL_CAMERA_PORT = "localCameraPort";

    public static final String URL = "/talk";

    private final Logger mLog = Logger.getLogger(PushToTalkService.class);

    @Override
    protected List<NetworkRequest> makeRequest(Bundle params)
    {
        List<NetworkRequest> res = new ArrayList<NetworkRequest>();
        if (params != null)
        {
            String camera = String.valueOf(params.getInt(KEY_CAMERA_ID));
            boolean isLocal =  params.getBoolean(KEY_CAMERA_IS_LOCAL);

            // The three format values arrive as strings from the caller and are passed through
            // unchanged; nothing here checks them against the audio bytes.
            final byte [] data = params.getByteArray(KEY_SOUND_RECORDED);
            String sampleFormat = params.getString(KEY_SAMPLE_FORMAT);
            String sampleRate = params.getString(KEY_SAMPLE_RATE);
            String channels = params.getString(KEY_CHANNELS);

            // data is dereferenced here, so the Bundle must hold a byte array under
            // KEY_SOUND_RECORDED before this service runs.
            mLog.debug("sending record with params " + data.length + " " + sampleFormat + " " + sampleRate + " " + channels);
            RESTServiceRequest req = null;
            if (isLocal)
            {
                final String ip = params.getString(KEY_LOCAL_CAMERA_IP);
                final int port = params.getInt(KEY_LOCAL_CAMERA_PORT);
                final String password = params.getString(KEY_LOCAL_CAMERA_PASSWORD);


                mLog.debug("LOCAL PushToTalk REQUEST: " + ip + " " + port);

                req = new RESTServiceRequest(RequestCategory.RC_DIRECT_URL, HttpProtocolMethod.HTTP_POST
                        , ip + ":" + String.valueOf(port) + URL);

                req.paramAdd(KEY_SESSION_ID, password);
                req.paramAdd(KEY_SERVER_ID, "1");
                req.paramAdd(KEY_CAMERA_ID, String.valueOf(camera));
            }
            else
            {
                String session = params.getString(KEY_SESSION_ID);
                String server = params.getString(KEY_SERVER_ID);

                req = new RESTServiceRequest(RequestCategory.RC_STREAMING_API, HttpProtocolMethod.HTTP_POST
                        , URL);
                req.paramAdd(KEY_SESSION_ID, session);
                req.paramAdd(KEY_SERVER_ID, server);
                req.paramAdd(KEY_CAMERA_ID, camera);
            }

            // Added after the branch so local and remote uploads describe the audio the same way.
            req.paramAdd(KEY_SAMPLE_FORMAT, sampleFormat);
            req.paramAdd(KEY_SAMPLE_RATE, sampleRate);
            req.paramAdd(KEY_CHANNELS, channels);

            // The bytes are sent as given, and the content type stays "audio/L16" whatever
            // sampleFormat says.
            req.setBodyBinary(data, "audio/L16");

            req.setForceParamsInQueryString(true);
            req.setResponseHandler(new EmptyResponseParser());
            res.add(req);
        }
        // Empty only when params is null; otherwise it holds the one upload request.
        return res;
    }
}
