package com.evvonia.messangi.android.sdk.beacons;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class Is used to Connect to HTTP API
 *
 *
 * @see com.evvonia.messangi.android.sdk.commons.Util#httpRequest(String)
 * @see com.evvonia.messangi.android.sdk.commons.MessangiLog
 * @see MessangiInstanceId
 * @see Task
 */
class BeaconAPI {
    /**
     * One pool is shared by every workspace's instance; it creates threads as needed, so
     * concurrent requests never wait on each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final String TAG = "BeaconAPI";
    /**
     * Cached instances are keyed by workspace public key. The map is not synchronized, so
     * concurrent first calls for one key can each build an instance.
     */
    private static Map<String, BeaconAPI> map = new ArrayMap<>();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    private final MessangiApp app;
    private final Workspace workspace;


    /**
     * Get or Create The singleton instance of BeaconAPI associate to the default Workspace
     *
     * @return the singleton instance of BeaconAPI
     */
    public static BeaconAPI getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    /**
     * Get or Create The singleton instance of BeaconAPI associate to the given Workspace
     *
     * @param workspaces A Specific app workspace
     * @return the singleton instance of BeaconAPI
     */
    public static BeaconAPI getInstances(Workspace workspaces) {
        // Lookup is by public key, so two Workspace objects with the same key share one instance.
        BeaconAPI self = map.get(workspaces.getPublicKey());
        if (self == null) {
            self = new BeaconAPI(workspaces);
            map.put(workspaces.getPublicKey(), self);
        }
        return self;
    }

    private BeaconAPI(Workspace workspace) {
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    /**
     * Fetch the Beacons/Geofences of this Workspace from the external API
     *
     * @return A List of Beacons
     * @see com.evvonia.messangi.android.sdk.entities.MessangiBeacon
     */
    protected Task<List<MessangiBeacon>> getBeacons() {

        final MessangiOptions options = app.getOptions();
        final String timeStamp = Util.generateTimeStamp();
        // The signed part runs app name, public key, timestamp; the host and endpoint name are
        // prepended only after signing, so they are not covered by the signature.
        final String url_unsigned = options.getAppName() + "/" +
                workspace.getPublicKey() + "/" + timeStamp;
        // The signature is computed from the unsigned path and this workspace's private key, then
        // appended as the last path segment.
        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String url = options.getHost() + "getBeacons" + "/" + url_unsigned + "/" + signature;

        // Escaping happens after signing, so the signature covers the unescaped text.
        final String finalUrl = Util.escapeUrl(url);
        // The HTTP call and parsing run on the shared pool. Any exception thrown there fails the
        // returned Task, and the listener below logs it.
        return Tasks.call(executor, new Callable<List<MessangiBeacon>>() {
            @Override
            public List<MessangiBeacon> call() throws Exception {

                String xmlResponse = Util.httpRequest(finalUrl);
                return MessangiBeacon.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // This log text is shared with notifyRegionEvent, so the URL is what tells the two
                // failures apart.
                MessangiLog.error(TAG, "Fail Fetching Pending Message - FAIL URL:" + finalUrl, exception);
            }
        });
    }


    /**
     * Notify Region Event
     *
     * @param regionId   a String Identifier for the Beacon/Geofence
     * @param eventType  a String indicating the ENTER/EXIT Transition
     * @param lat        Latitude Coordinate
     * @param lon        Longitude Coordinate
     * @param beaconType the type of the Beacon/Geofence as String
     * @return True is the Server Update the Device Status, otherwise false
     */
    protected Task<Boolean> notifyRegionEvent(
            String regionId,
            String eventType,
            double lat,
            double lon,
            String beaconType) {

        final MessangiOptions options = app.getOptions();
        final String timeStamp = Util.generateTimeStamp();
        // The timestamp appears twice in the signed path, once after the event type and again at
        // the end. Doubles are appended with Java's default formatting, e.g. -1.0 when no location
        // is known.
        final String url_unsigned = regionId
                + "/" + instanceId.getDeviceID()
                + "/" + eventType
                + "/" + timeStamp
                + "/" + lat
                + "/" + lon
                + "/" + beaconType
                + "/" + options.getAppName()
                + "/" + "ANDROID"
                + "/" + workspace.getPublicKey()
                + "/" + timeStamp;

        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String finalUrl =
                options.getHost() + "notifyRegionEvent" + "/" + url_unsigned
                        + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                String xmlResponse = Util.httpRequest(finalUrl);
                // Success is any response body containing the text "true" anywhere, not a parsed
                // XML value.
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                MessangiLog.error(TAG, "Fail Fetching Pending Message - FAIL URL:" + finalUrl, exception);
            }
        });

    }
}
