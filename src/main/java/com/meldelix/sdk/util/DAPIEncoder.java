/*
 * Builds the payload, SHA-1 signature and request URL for calls to the API. Payload JSON is
 * assembled by hand: argument and us are escaped with JSONObject.quote, while the other fields are
 * placed between quotes without escaping. A signature is the lowercase hex SHA-1 of the call
 * fields joined with ":" and ending in the API version. encode combines these into
 * base?p=<URL-encoded payload>[&s=<sig>]&v=1.1, and encodeMultiCall joins several requests into
 * one calls array.
 */
package com.meldelix.sdk.util;

import android.text.TextUtils;

import com.meldelix.sdk.svcs.DAPIRequest;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

public class DAPIEncoder {

    private static final String TAG = DAPIEncoder.class.getSimpleName();
    /**
     * Base URL used when the caller of encode does not give one.
     */
    public static final String DAPI_BASE_URL = "https://api.gameco.example/";
    /**
     * This version string ends every signature input and is also sent as the v query parameter.
     */
    public static final String DAPI_VERSION = "1.1";

    /**
     * Action name for a batched call; its argument would be the text produced by encodeMultiCall.
     */
    public static final String DAPI_BATCH_CALL = "batch.multiCall";

    /**
     * The private constructor keeps this class static-only.
     */
    private DAPIEncoder() {
    }

    /**
     * Only al and us are escaped; the other values are inserted raw, so they must not contain
     * quotes or backslashes if the result is to stay valid JSON.
     */
    public static String encodePayload(String action, String argument, String id, String ai, String sn, String us, String u) throws Exception {
        StringBuilder payload = new StringBuilder("{");
        payload.append("\"a\":\"").append(action).append("\",");
        payload.append("\"al\":").append(JSONObject.quote(argument)).append(",");
        payload.append("\"id\":\"").append(id).append("\",");
        payload.append("\"ai\":\"").append(ai).append("\",");
        payload.append("\"sn\":\"").append(sn).append("\",");
        payload.append("\"us\":").append(JSONObject.quote(us)).append(",");
        payload.append("\"u\":\"").append(u).append("\"");
        payload.append("}");

        return payload.toString();
    }

    /**
     * The same layout without the us and u fields, ending after sn.
     */
    public static String encodePayload(String action, String argument, String id, String ai, String sn) throws Exception {
        StringBuilder payload = new StringBuilder("{");
        payload.append("\"a\":\"").append(action).append("\",");
        payload.append("\"al\":").append(JSONObject.quote(argument)).append(",");
        payload.append("\"id\":\"").append(id).append("\",");
        payload.append("\"ai\":\"").append(ai).append("\",");
        payload.append("\"sn\":\"").append(sn).append("\"");
        payload.append("}");

        return payload.toString();
    }

    /**
     * With action "a", argument "[]", id "1", ai "A", sn "S" and no sc, the hashed text is
     * "a:[]:1:A:S:1.1".
     */
    public static String encodeSignature(String action, String argument, String id, String ai, String sn, String sc) throws Exception {
        StringBuilder strToEncode = new StringBuilder();

        strToEncode.append(action).append(":");
        strToEncode.append(argument).append(":");
        strToEncode.append(id).append(":");
        strToEncode.append(ai).append(":");
        strToEncode.append(sn).append(":");
        // A null or empty sc is left out completely, so no empty field or extra ":" is added.
        if (!TextUtils.isEmpty(sc)) {
            strToEncode.append(sc).append(":");
        }
        strToEncode.append(DAPIEncoder.DAPI_VERSION);

        // Perform sha1 encoding
        String sig = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            // getBytes uses the platform's default charset, so non-ASCII fields hash according to
            // that encoding.
            sha.update(strToEncode.toString().getBytes());
            byte[] mdbytes = sha.digest();

            // convert the bytes to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mdbytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes "ff", and
                // a one-digit result such as "a" is padded to "0a", giving 40 hex characters.
                String tmp = Integer.toHexString(0xFF & mdbytes[i]);
                if (tmp.length() < 2) {
                    sb.append("0");
                }
                sb.append(tmp);
            }

            sig = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sig;
    }

    /**
     * Passes a null sc, which yields the signature text without an sc field.
     */
    public static String encodeSignature(String action, String argument, String id, String ai, String sn) throws Exception {
        return DAPIEncoder.encodeSignature(action, argument, id, ai, sn, null);
    }

    /**
     * Request texts are joined with commas and no separator before the first, e.g. two requests
     * give {"calls":[r1,r2]} and an empty list gives {"calls":[]}.
     */
    public static String encodeMultiCall(List<DAPIRequest> requests) {
        StringBuilder al = new StringBuilder("{\"calls\":[");
        boolean isFirst = true;
        for (DAPIRequest req : requests) {
            if (isFirst) {
                isFirst = false;
            } else {
                al.append(",");
            }

            // Each request's toString output is inserted verbatim, so it has to be a valid JSON
            // value itself.
            al.append(req.toString());
        }
        al.append("]}");

        return al.toString();

    }

    /**
     * Uses DAPI_BASE_URL as the base.
     */
    public static String encode(String action, String argument, String id, String ai, String sn, String us, String u, String sc) throws Exception {
        return DAPIEncoder.encode(DAPI_BASE_URL, action, argument, id, ai, sn, us, u, sc);
    }

    /**
     * The result is baseURL followed by "?p=", the URL-encoded payload, "&s=" plus the signature
     * when one is computed, and finally "&v=1.1".
     */
    public static String encode(String baseURL, String action, String argument, String id, String ai, String sn, String us, String u, String sc) throws Exception {
        StringBuilder encodedData = new StringBuilder();

        // Append the base url
        encodedData.append(baseURL);

        // add the payload

        encodedData.append("?p=");

        // Build the json into a string

        StringBuilder payload = new StringBuilder("{");
        payload.append("\"a\":\"").append(action).append("\",");
        payload.append("\"al\":").append(JSONObject.quote(argument)).append(",");
        payload.append("\"id\":\"").append(id).append("\",");
        payload.append("\"ai\":\"").append(ai).append("\",");
        payload.append("\"sn\":\"").append(sn).append("\"");
        // When us is set, the us and u fields are appended to the payload; u is inserted without
        // escaping.
        if (us != null) {
            payload.append(",\"us\":").append(JSONObject.quote(us)).append(",");
            payload.append("\"u\":\"").append(u).append("\"");
        }
        payload.append("}");

        // URL-encode it.
        encodedData.append(URLEncoder.encode(payload.toString(), "UTF-8"));

        // add the signature
        if ((us != null) || (sc != null)) {
            // A signature is added only when us or sc is given; with neither, the URL has just p
            // and v.
            StringBuilder strToEncode = new StringBuilder();

            strToEncode.append(action).append(":");
            strToEncode.append(argument).append(":");
            strToEncode.append(id).append(":");
            strToEncode.append(ai).append(":");
            strToEncode.append(sn).append(":");
            // sc enters the signature text only when us is null, e.g. sc "K" gives
            // "a:al:id:ai:sn:K:1.1", while a non-null us leaves sc out.
            if (us == null) {
                strToEncode.append(sc).append(":");
            }
            strToEncode.append(DAPIEncoder.DAPI_VERSION);

            // Perform sha1 encoding
            String sig = null;
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA1");
                sha.update(strToEncode.toString().getBytes());
                byte[] mdbytes = sha.digest();

                // convert the bytes to hex format
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mdbytes.length; i++) {
                    String tmp = Integer.toHexString(0xFF & mdbytes[i]);
                    if (tmp.length() < 2) {
                        sb.append("0");
                    }
                    sb.append(tmp);
                }

                sig = sb.toString();

                // Append the sig to the url
                if (sig != null) {
                    encodedData.append("&s=").append(sig);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }

        // add the DAPI Version
        encodedData.append("&v=").append(DAPI_VERSION);

        // return the completed url
        return encodedData.toString();
    }
}
