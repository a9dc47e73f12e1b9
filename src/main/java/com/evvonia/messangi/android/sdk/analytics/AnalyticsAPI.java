/*
 * Builds one GET request per analytics event and sends it on a background thread. It also provides
 * the public-IP lookup used by the periodic refresh. logEvent reads the endpoint through setting
 * and joins device, app, client key, location, user, the stored IP address, a version and campaign
 * fields into a query string. It then hands the escaped URL to httpRequest on a shared thread
 * pool, so the caller never waits for the network. getPublicIp reads one line from a configurable
 * endpoint, and ReloadPublicIP saves that line under the "IP_ADDRESS" key that logEvent reads.
 */
package com.evvonia.messangi.android.sdk.analytics;

import android.location.Location;

import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.R;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for logging events to the analytics backend.
 */
class AnalyticsAPI {

    private static final String TAG = "AnalyticsAPI";
    private final static AnalyticsAPI ourInstance = new AnalyticsAPI();
    private final static MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * Cached pool shared by every logEvent call: idle threads are reused and new ones are created
     * while all are busy, so a burst of events is sent concurrently instead of queued.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool();

    public static AnalyticsAPI getInstance() {
        return ourInstance;
    }

    private AnalyticsAPI() {
    }

    public static void logEvent(String eventType, String extraInfo, String campaignName,
                                Workspace workspace) {

        Preferences storage = Preferences.getInstance(MessangiApp.getInstance().getApplicationContext());
        MessangiOptions options = MessangiApp.getInstance().getOptions();

        String timeStamp = Util.generateTimeStamp();
        // Required parameters come first. Example: eventType "INIT" gives the endpoint followed by
        // "?deviceid=<id>&app=<name>&platform=ANDROID&eventtype=INIT&timestamp=<t>".
        String url = setting(Preferences.ANALYTICS_URL, R.string.analytics_url) + "?deviceid=" + instanceId.getDeviceID().trim() + "&app="
                + options.getAppName() + "&platform=ANDROID" + "&eventtype=" + eventType + "&timestamp=" + timeStamp;
        // The client key comes from the given workspace, or from the app-wide options when the
        // workspace is null.
        if (workspace != null) {
            url += "&client=" + workspace.getPublicKey();
        } else {
            url += "&client=" + options.getPublicKey();
        }

        // Each optional parameter has its own try block, so a failed location lookup or encoding
        // is logged and skipped without losing the event or the parameters after it.
        try {
            Location cur = MessangiLocationManager.getInstance().getLastKnownLocation();
            if (cur != null) {
                url += "&latitude=" + cur.getLatitude() + "&longitude=" + cur.getLongitude();
            }
        } catch (Exception e) {
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        try {
            String mobile = instanceId.getUserID();
            // A null or empty user ID adds no mobile parameter; a present one is trimmed before
            // UTF-8 encoding.
            if (mobile != null && mobile.length() > 0) {
                url += "&mobile=" + URLEncoder.encode(mobile.trim(), "UTF-8");
            }
        } catch (Exception e) {
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        try {
            if (extraInfo != null && extraInfo.length() > 0) {
                url += "&extrainfo=" + URLEncoder.encode(extraInfo, "UTF-8");
            }
        } catch (Exception e) {
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        try {

            // The address saved by the public-IP refresh; an empty string leaves the address
            // parameter out.
            String address = storage.getString("IP_ADDRESS");
            if (!address.equalsIgnoreCase("")) {
                url += "&address=" + URLEncoder.encode(address, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        try {
            String version = "5.0.3";
            url += "&version=" + URLEncoder.encode(version, "UTF-8");
        } catch (Exception e) {
            // If encoding fails, a fixed fallback value is appended instead, so the version
            // parameter is present in both branches.
            url += "&version=" + ("5" + "E");
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        try {
            if (campaignName != null && campaignName.length() > 0) {
                url += "&campaign_name=" + URLEncoder.encode(campaignName, "UTF-8");
            }
        } catch (Exception e) {
            MessangiLog.error("AnalyticsError", e.getMessage(), e);
        }

        // Escaping runs once over the whole URL after every parameter is appended; the final copy
        // exists because the anonymous Callable can only capture effectively final locals.
        final String finalUrl = Util.escapeUrl(url);
        // The returned Task is discarded, so the request's result is never observed here;
        // httpRequest catches and logs its own failures.
        Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                httpRequest(finalUrl);
                return true;
            }
        });
    }

    /**
     * Returns only the first line of the response, or null when the body is empty; IOException
     * propagates to the caller.
     */
    public static String getPublicIp() throws IOException {
        URL publicIpUrl = new URL(setting(Preferences.PUBLIC_IP_URL, R.string.public_ip_url));
        URLConnection connection = publicIpUrl.openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine = in.readLine();
        in.close();
        return inputLine;
    }

    /** A stored setting wins over the resource default, so a run can point these at its own server. */
    private static String setting(String key, int defaultRes) {
        android.content.Context context = MessangiApp.getInstance().getApplicationContext();
        return Preferences.getInstance(context).getString(key, context.getString(defaultRes));
    }

    /**
     * Sends a GET with caching off and XML headers, joining the response lines without their line
     * breaks. Any failure, including a non-HTTPS URL failing the cast, is logged and yields an
     * empty string.
     */
    private static String httpRequest(String sUrl) {
        // The URL's hash code serves as an ID that pairs this log line with the status line
        // written after the response.
        MessangiLog.debug("HTTP_REQUEST", "ID:" + sUrl.hashCode() + "; URL: " + sUrl);

        StringBuilder outputXml = new StringBuilder();
        try {
            URL url = new URL(sUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("Content-type", "text/xml");
            urlConnection.setRequestProperty("accept", "text/xml");


            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            String decodedString;
            while ((decodedString = in.readLine()) != null) {
                outputXml.append(decodedString);
            }
            in.close();
            urlConnection.disconnect();
            MessangiLog.debug("HTTP_REQUEST", "ID:" + sUrl.hashCode() + "; STATUS: " + urlConnection.getResponseCode());
            return outputXml.toString();
        } catch (Exception e) {
            MessangiLog.error("HTTP_REQUEST", "ERROR: " + e.getMessage(), e);
            return "";
        }
    }

}
