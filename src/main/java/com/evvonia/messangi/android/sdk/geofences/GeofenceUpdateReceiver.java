/*
 * Applies geofence create, update and delete commands that arrive as broadcasts. onReceive first
 * checks that the intent has an action and a publicKey extra, and that the key matches a
 * subscribed workspace. It reports each failed check as a crash event to the default analytics
 * instance. It then routes the action to that workspace's GeofenceController. Create and update
 * parse a colon-separated geofenceInfo extra into a MessangiGeofence and add it, while delete
 * removes a geofence by geofenceId.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

public class GeofenceUpdateReceiver extends BroadcastReceiver {

    public GeofenceUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            analytics.crashEvent(new NullPointerException("GeofenceUpdateReceiver: No Action Received"));
            return;
        }
        if (!intent.hasExtra("publicKey")) {
            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            analytics.crashEvent(new NullPointerException("GeofenceUpdateReceiver: No ClientId in Extras"));
            return;
        }
        String clientId = intent.getStringExtra("publicKey");
        // The publicKey extra serves as the client id. A key that no subscribed workspace has
        // stops processing before any action is examined, unknown actions included.
        Workspace workspace = MessangiApp.getInstance().findSubscribedWorkspace(clientId);
        if (workspace == null) {
            MessangiAnalytics analytics = MessangiAnalytics.getInstances();
            analytics.crashEvent(new Exception("GeofenceUpdateReceiver: ClientId: " + clientId + " not are register"));
            return;
        }
        GeofenceController manager = GeofenceController.getInstances(workspace);

        switch (intent.getAction()) {
            // Create and update share one path: both build a full geofence and pass it to
            // addGeofence.
            case "com.evvonia.messangi.android.sdk.CRT_REGION":
            case "com.evvonia.messangi.android.sdk.UPDT_REGION":
                String geofenceInfo = intent.getStringExtra("geofenceInfo");
                if (geofenceInfo == null) {
                    MessangiAnalytics.getInstances().crashEvent(new NullPointerException("GeofenceUpdateReceiver: No geofenceInfo in Extras"));
                    return;
                }
                // id:latitude:longitude:radius:eventType:name
                String[] geofenceData = geofenceInfo.split(":");
                // Splitting on ':' must give at least six fields, and any extra fields are
                // ignored, so a name that contains a colon keeps only the text before it. For
                // example, "g7:10.5:-66.9:200:T:Shop" gives id g7, latitude 10.5, longitude -66.9,
                // radius 200, event type T and name Shop.
                if (geofenceData.length < 6) {
                    MessangiAnalytics.getInstances().crashEvent(new IllegalArgumentException("GeofenceUpdateReceiver: Invalid geofenceInfo"));
                    return;
                }
                MessangiGeofence geofence = new MessangiGeofence(
                        geofenceData[0],
                        geofenceData[1],
                        geofenceData[2],
                        geofenceData[3],
                        geofenceData[4],
                        geofenceData[5],
                        clientId);
                // Both fine and coarse location must be granted before addGeofence is called. If
                // either is missing, the command is dropped with no analytics report.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    try {
                        manager.addGeofence(geofence, null);
                    } catch (Exception e) {
                        // Failures from addGeofence are logged and swallowed, so onReceive still
                        // returns normally.
                        MessangiLog.error(e.getLocalizedMessage(), e);
                    }
                } else {
                    return;
                }
                break;
            case "com.evvonia.messangi.android.sdk.DLT_REGION":
                // Delete reads only the geofenceId extra and passes it to removeGeofence with a
                // null second argument, as addGeofence is called above.
                String geofenceId = intent.getStringExtra("geofenceId");
                manager.removeGeofence(geofenceId, null);
                break;

            default:
                // Any other action is reported as a crash event and changes nothing.
                MessangiAnalytics analytics = MessangiAnalytics.getInstances();
                analytics.crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
        }
    }
}
