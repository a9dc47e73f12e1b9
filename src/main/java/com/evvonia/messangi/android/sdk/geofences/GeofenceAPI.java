/*
 * Builds signed request URLs for the geofence server endpoints and runs each HTTP call on a shared
 * cached thread pool, returning a Play services Task. One instance exists per workspace public key
 * and holds that workspace's keys, while the app name and host are read from the app options on
 * every call. Both methods sign an unsigned path with the workspace private key, append the
 * signature as the last path segment, and log any failure together with the full URL.
 */
package com.evvonia.messangi.android.sdk.geofences;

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
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class GeofenceAPI {

    private static final String TAG = "GeofenceAPI";
    //region STATIC METHODs
    private static Map<String, GeofenceAPI> map = new ArrayMap<>();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * Threads are created as requests need them and reused when idle, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static GeofenceAPI getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static GeofenceAPI getInstances(Workspace workspaces) {
        GeofenceAPI self;
        self = map.get(workspaces.getPublicKey());
        // A second call with the same public key returns the first instance, even when a different
        // Workspace object is passed.
        if (self == null) {
            self = new GeofenceAPI(workspaces);
            map.put(workspaces.getPublicKey(), self);
        }
        return self;
    }
    //endregion

    //region PRIVATE FIELDs
    private final Workspace workspace;
    private final MessangiApp app;
    //endregion

    private GeofenceAPI(Workspace workspace) {
        this.workspace = workspace;
        this.app = MessangiApp.getInstance();
    }

    public Task<List<MessangiGeofence>> getGeofences() {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Example: app name "demo", public key "pk" and timestamp "t" give "demo/pk/t", which is
        // signed and then reused unchanged in the final URL.
        String url_unsigned = options.getAppName() + "/" + workspace.getPublicKey() + "/" + timeStamp;
        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        // The host is joined to the endpoint name with no separator, so any slash between them
        // must come from the host value.
        final String finalUrl = options.getHost() + "getGeoFences" + "/" + url_unsigned + "/" + signature;
        // The network call and the XML parsing both run on the executor; the returned Task
        // completes with the parsed list or with the exception thrown by either step.
        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(finalUrl);
            return MessangiGeofence.parse(xmlResponse);
        }).addOnFailureListener(task -> MessangiLog.error(TAG, "Fail Fetching Geofences - " +
                "FAIL URL:" + finalUrl, task));
    }

    public Task<Boolean> notifyRegionEvent(final String regionId, final String
            eventType, final double lat, final double lon) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();

        // Segment order is part of what gets signed; lat and lon are written in Java's default
        // double form, so 10.5 becomes "10.5".
        String url_unsigned = regionId +
                "/" + instanceId.getDeviceID() +
                "/" + eventType +
                "/" + timeStamp +
                "/" + lat +
                "/" + lon +
                "/" + "GEOFENCE" +
                "/" + options.getAppName() +
                "/" + "ANDROID" +
                "/" + workspace.getPublicKey() +
                "/" + timeStamp;
        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String finalUrl = options.getHost() + "notifyRegionEvent" + "/" + url_unsigned + "/"
                + signature;
        return Tasks.call(executor, new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(finalUrl);
                // Any response that contains the text "true" anywhere counts as success; a
                // response without it yields false rather than a failed Task.
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MessangiLog.error(TAG, "Fail Notify Geofences " +
                        "Event- FAIL URL:" + finalUrl, e);
            }
        });
    }
}
