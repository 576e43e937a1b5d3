/*
 * Parses a referrer string into a server id, camera id, camera name and frame size. The string is
 * optionally URL-decoded and split into &-separated parameters. The first parameter whose name
 * starts with utm_content is Base64-decoded as UTF-8 into a second &-separated list, whose keys
 * fill the public fields. Bad encodings, a missing or empty utm_content and non-numeric numbers
 * are thrown as IllegalArgumentException. A key that is absent leaves its field at the default
 * null or 0.
 */
package com.zentarix.client.ivideontv;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ZentarixTvReferrer {

    private static final String ENCODING = "UTF-8";

    public String serverId;
    public int cameraId;
    public String cameraName;
    public int width, height;

    /**
     * With this private, instances from outside the class can only come from the parsing
     * constructor.
     */
    private ZentarixTvReferrer() {
        // nop
    }

    public ZentarixTvReferrer(String referrerString, boolean useURLDecode) throws IllegalArgumentException {
        String urlDecodedReferrer;
        if (useURLDecode) {
            try {
                urlDecodedReferrer = URLDecoder.decode(referrerString, ENCODING);
            }
            catch(UnsupportedEncodingException e) {
                throw new IllegalArgumentException("referrer is in unsupported encoding");
            }
        }
        else {
            urlDecodedReferrer = referrerString;
        }

        String utmPar = null;
        // Names are matched by a case-insensitive prefix test. A parameter without '=' makes
        // indexOf return -1, so the whole parameter becomes the value: a bare "utm_content" yields
        // "utm_content".
        for (String p : urlDecodedReferrer.split("&")) {
            if (p.toLowerCase().startsWith("utm_content")) {
                int j = p.indexOf("=");
                utmPar = p.substring(j + 1);
                break;
            }
        }

        if (utmPar == null || utmPar.length() <= 0) {
            throw new IllegalArgumentException("missing or empty utm_content in referrer");
        }

        byte[] utmParDecodedBytes = Base64.decode(utmPar, Base64.DEFAULT);
        String utmParDecoded;
        try {
            utmParDecoded = new String(utmParDecodedBytes, ENCODING);
        }
        catch(UnsupportedEncodingException e) {
            throw new IllegalArgumentException("utm_content in referer is in unsupported encoding");
        }

        // Keys are tested by case-insensitive prefix in the order below. A repeated key overwrites
        // the earlier value, and an entry matching no key is ignored.
        for (String kv : utmParDecoded.split("&")) {

            int i = kv.indexOf("=");

            String value = kv.substring(i + 1);

            if (kv.toLowerCase().startsWith("serverid")) {
                serverId = value;
            } else if (kv.toLowerCase().startsWith("cameraid")) {
                try {
                    // A non-numeric id, width or height is rethrown as IllegalArgumentException
                    // naming the bad value.
                    cameraId = Integer.parseInt(value);
                }
                catch(NumberFormatException e) {
                    throw new IllegalArgumentException("illegal cameraId: " + value);
                }
            } else if (kv.toLowerCase().startsWith("cameraname")) {
                try {
                    // The camera name is URL-encoded inside the decoded payload, so it is decoded
                    // again on its own, which turns '+' into spaces.
                    cameraName = URLDecoder.decode(value, ENCODING);
                }
                catch(UnsupportedEncodingException e) {
                    throw new IllegalArgumentException("cameraname is in unsupported encoding");
                }
            } else if (kv.toLowerCase().startsWith("width")) {
                try {
                    width = Integer.parseInt(value);
                }
                catch(NumberFormatException e) {
                    throw new IllegalArgumentException("illegal width: " + value);
                }
            } else if (kv.toLowerCase().startsWith("height")) {
                try {
                    height = Integer.parseInt(value);
                }
                catch(NumberFormatException e) {
                    throw new IllegalArgumentException("illegal height: " + value);
                }
            }
        }
    }
}
