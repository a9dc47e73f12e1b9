/*
 * Handles geofence transitions the same way as GeofenceReceiver, but as an IntentService, so each
 * intent is processed on the service's worker thread, one at a time. onHandleIntent turns the
 * intent into a GeofencingEvent and looks up each triggering geofence through getGeofence. For
 * enter or exit transitions it then stamps the item, notifies that workspace's GeofenceAPI and
 * logs analytics events. Unlike the receiver, it drops an event with an error without logging its
 * code.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.EventType;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.Calendar;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing the transition type and geofence
 * id(s) that triggered the transition. Reports enter and exit events to the server and to analytics.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * The canonical class name is passed to the IntentService constructor, which uses it to name
     * the worker thread.
     */
    protected static final String TAG = GeofenceTransitionsIntentService.class.getCanonicalName();

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    /**
     * Only delegates to the superclass, which sets up the worker thread; per-intent work belongs
     * in onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Scans the subscribed workspaces in order, then each one's geofence list, comparing ids
     * without regard to case. Returns the first matching workspace and geofence pair, or null,
     * which makes the caller skip that geofence.
     */
    private Pair<Workspace, MessangiGeofence> getGeofence(String geofenceID) {
        List<Workspace> workspaces = MessangiApp.getInstance().getSubscribedWorkspaces();
        for (Workspace wk : workspaces) {
            MessangiGeofenceManager manager = MessangiGeofenceManager.getInstances(wk);
            List<MessangiGeofence> geofencesList = manager.getGeofences();
            for (MessangiGeofence geofencevo : geofencesList) {
                if (geofencevo.getId().equalsIgnoreCase(geofenceID)) {
                    return new Pair<>(wk, geofencevo);
                }
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MessangiLog.debug("GeoFence Received");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Error events are discarded here; no status code is logged or reported.
        if (geofencingEvent.hasError()) {
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        Location location = geofencingEvent.getTriggeringLocation();

        // Each triggering geofence is resolved and reported on its own, and all of them share the
        // same transition type and location.
        for (Geofence geofence : triggeringGeofences) {

            Pair<Workspace, MessangiGeofence> p = getGeofence(geofence.getRequestId());
            if (p != null) {
                GeofenceAPI api = GeofenceAPI.getInstances(p.first);
                MessangiAnalytics analytics = MessangiAnalytics.getInstances(p.first);
                MessangiGeofence item = p.second;

                long triggerGeofenceTime, createGeofenceTime;
                // One timestamp per geofence serves both the elapsed debug values and the new
                // enter or exit time, so the two agree. For example, a last exit time of 250,000
                // and now = 900,000 logs elapsedSinceExit: 650000.
                long now = Calendar.getInstance().getTimeInMillis();

                createGeofenceTime = item.getCreationTime();
                triggerGeofenceTime = item.getLastEnterTime();
                long elapsedSinceCreation = now - createGeofenceTime;
                long elapsedSinceEnter = now - triggerGeofenceTime;
                long elapsedSinceExit = now - item.getLastExitTime();

                MessangiLog.debug("elapsedSinceCreation: " + elapsedSinceCreation);
                MessangiLog.debug("elapsedSinceEnter: " + elapsedSinceEnter);
                MessangiLog.debug("elapsedSinceExit: " + elapsedSinceExit);

                // Transitions other than enter and exit fall through both branches and produce
                // only the debug log above.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // The enter time is stored on the item before the region report and the
                    // analytics events, so the steps run in this order: stamp, notify, log.
                    item.setLastEnterTime(now);
                    api.notifyRegionEvent(item.getGeoFenceId(), "ENTER", location.getLatitude(), location.getLongitude());

                    analytics.logEvent(EventType.GEOFENCE_ENTER, item.getGeoFenceId(), item.getName());

                    // The extra-info string lists bearing, accuracy, speed and altitude in that
                    // order, each as its value or null, joined without separators; for example
                    // "Bearing: nullAccuracy: 5.0Speed: 1.2Altitude: null".
                    String extraInfo = "";
                    if (location.hasBearing()) {
                        extraInfo += "Bearing: " + location.getBearing();
                    }else {
                        extraInfo += "Bearing: null";
                    }
                    if (location.hasAccuracy()) {
                        extraInfo += "Accuracy: " + location.getAccuracy();
                    }else {
                        extraInfo += "Accuracy: null";
                    }
                    if (location.hasSpeed()) {
                        extraInfo += "Speed: " + location.getSpeed();
                    }else {
                        extraInfo += "Speed: null";
                    }
                    if (location.hasAltitude()) {
                        extraInfo += "Altitude: " + location.getAltitude();
                    }else {
                        extraInfo += "Altitude: null";
                    }
                    analytics.logEvent(EventType.GEOFENCE_ENTER_EXTRA_INFO, extraInfo, item.getName());
                }

                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // The exit branch repeats the enter steps with the exit time, the EXIT label
                    // and the exit event types.
                    item.setLastExitTime(now);
                    api.notifyRegionEvent(item.getGeoFenceId(), "EXIT", location.getLatitude(), location.getLongitude());

                    analytics.logEvent(EventType.GEOFENCE_EXIT, item.getGeoFenceId(), item.getName());

                    String extraInfo = "";
                    if (location.hasBearing()) {
                        extraInfo += "Bearing: " + location.getBearing();
                    }else {
                        extraInfo += "Bearing: null";
                    }
                    if (location.hasAccuracy()) {
                        extraInfo += "Accuracy: " + location.getAccuracy();
                    }else {
                        extraInfo += "Accuracy: null";
                    }
                    if (location.hasSpeed()) {
                        extraInfo += "Speed: " + location.getSpeed();
                    }else {
                        extraInfo += "Speed: null";
                    }
                    if (location.hasAltitude()) {
                        extraInfo += "Altitude: " + location.getAltitude();
                    }else {
                        extraInfo += "Altitude: null";
                    }
                    analytics.logEvent(EventType.GEOFENCE_EXIT_EXTRA_INFO, extraInfo, item.getName());
                }
            }
        }
    }

}
