/*
 * Static helpers used around the SDK. They escape URLs, make millisecond timestamps, build an
 * HMAC-SHA256 signature written as lowercase hex, and apply a Base64 variant whose '+', '/' and
 * '=' are swapped for other characters. httpRequest makes a blocking HTTPS call and returns the
 * whole response body. It escapes the URL itself, so callers pass it unescaped, and it reports a
 * failure by logging it and returning an empty string instead of throwing.
 */
package com.evvonia.messangi.android.sdk.commons;

import android.location.Location;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class Util {

    private static final String ALGORITHM = "HMACSHA256";
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Only commas, spaces and underscores are replaced; for example "a b,c_d" becomes
     * "a%20b%2Cc%5Fd". Existing percent signs are untouched, so an already escaped URL comes back
     * unchanged.
     */
    public static String escapeUrl(String url) {
        //Percent-encoding characters that are not allowed in the url
        url = url.replace(",", "%2C");
        url = url.replace(" ", "%20");
        url = url.replace("_", "%5F");
        return url;
    }

    /**
     * Returns the current epoch time in milliseconds as a decimal string.
     */
    public static String generateTimeStamp() {
        // Get an instance of the Calendar.
        Calendar calendar = Calendar.getInstance();
        long milliSeconds = calendar.getTimeInMillis();
        return milliSeconds + "";
    }

    /**
     * On any exception it logs the error and returns stringToSign unchanged instead of a
     * signature. The key is turned into bytes with the platform default charset, while the message
     * uses UTF-8.
     */
    public static String generateSignature(String stringToSign, String key) {
        String theAnswer = stringToSign;
        try {
            SecretKey signingKey = new SecretKeySpec(key.getBytes(), ALGORITHM);

            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(stringToSign.getBytes(CHARSET_NAME));

            char[] hexadecimals = new char[rawHmac.length * 2];
            for (int i = 0; i < rawHmac.length; ++i) {
                for (int j = 0; j < 2; ++j) {
                    // j = 0 takes the high nibble and j = 1 the low one; the & 0x0F also clears
                    // the sign bits that >> copies in from a negative byte. For example, byte 0xAB
                    // gives 10 and then 11.
                    int byteValue = rawHmac[i] >> (4 - 4 * j) & 0x0F;
                    // Values 0–9 add '0'. Values 10–15 add 'W' (87), so 10 becomes 'a' (97) and 15
                    // becomes 'f', which gives lowercase hex and a 64-character result for the
                    // 32-byte HMAC.
                    hexadecimals[i * 2 + j] = (char) (byteValue + (byteValue < 10 ? '0' : 'W'));
                }
            }
            theAnswer = new String(hexadecimals);

        } catch (Exception e) {
            MessangiLog.error("ERROR: " + e.getMessage(), e);
        }
        return theAnswer;
    }

    public static float distanceBetween(Location locationA, Location locationB) {
        return locationA.distanceTo(locationB);
    }

    /**
     * Standard Base64 with '+'→'-', '/'→'_' and '='→'*', and with the line breaks from
     * Base64.DEFAULT removed. For example, "hi" encodes to "aGk=", which is returned as "aGk*".
     */
    public static String safeBase64Encode(String stringToEncode) throws UnsupportedEncodingException {
        byte[] data = stringToEncode.getBytes(CHARSET_NAME);
        String base64String = Base64.encodeToString(data, Base64.DEFAULT);
        return base64String.replace("+", "-").replace("/", "_").replace("=", "*").replace("\n", "");
    }

    public static String safeBase64Encode(String stringToEncode, String charset) throws UnsupportedEncodingException {
        byte[] data = stringToEncode.getBytes(charset);
        String base64String = Base64.encodeToString(data, Base64.DEFAULT);
        return base64String.replace("+", "-").replace("/", "_").replace("=", "*").replace("\n", "");
    }

    /**
     * Undoes the character swaps of safeBase64Encode before decoding, so "aGk*" decodes back to
     * "hi".
     */
    public static String safeBase64Decode(String stringToDecode) throws UnsupportedEncodingException {
        stringToDecode = stringToDecode.replace("-", "+").replace("_", "/").replace("*", "=");
        byte[] data = Base64.decode(stringToDecode, Base64.DEFAULT);
        return new String(data, CHARSET_NAME);
    }

    public static String safeBase64Decode(String stringToDecode, String charset) throws UnsupportedEncodingException {
        stringToDecode = stringToDecode.replace("-", "+").replace("_", "/").replace("*", "=");
        byte[] data = Base64.decode(stringToDecode, Base64.DEFAULT);
        return new String(data, charset);
    }

    /**
     * Shorthand for a GET request.
     */
    public static String httpRequest(String sUrl) {
        return httpRequest(HttpMethod.GET, sUrl);
    }

    /**
     * The connection is cast to HttpsURLConnection, so only https URLs work; any other scheme
     * fails the cast, is caught, and yields "".
     */
    public static String httpRequest(HttpMethod method, String sUrl) {
        sUrl = escapeUrl(sUrl);
        // The URL's hash code acts as an ID that ties this log line to the status line logged
        // after the response.
        MessangiLog.debug("HTTP_REQUEST", "ID:" + sUrl.hashCode() + "; Method: " + method + " URL: " + sUrl);
        StringBuilder outputXml = new StringBuilder();
        try {
            URL url = new URL(sUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod(String.valueOf(method));
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-type", "text/xml");
            conn.setRequestProperty("accept", "text/xml");

            // Lines are appended without their line breaks, so multi-line XML comes back as a
            // single line. An error status makes getInputStream throw, which ends in the catch
            // below.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                outputXml.append(line);
            }
            in.close();
            conn.disconnect();

            MessangiLog.debug("HTTP_REQUEST", "ID:" + sUrl.hashCode() + "; STATUS: " + conn.getResponseCode());
            return outputXml.toString();
        } catch (Exception e) {
            // Every failure ends here and becomes the empty string; callers must treat "" as "no
            // response".
            MessangiLog.error("HTTP_REQUEST", "ERROR: " + e.getMessage(), e);
        }
        return "";
    }

}
