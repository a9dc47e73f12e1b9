/*
 * Handles broadcasts that create, update or delete one beacon region of a workspace. Each intent
 * is checked in turn: first for an action, then for a publicKey extra that names a subscribed
 * workspace. Only then is it dispatched by action to that workspace's BeaconController. A failed
 * check records a crash event through analytics and stops. Create and update take a
 * colon-separated beaconInfo string; delete takes a beaconId.
 */
package com.evvonia.messangi.android.sdk.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

/**
 * Adds, updates or deletes one beacon region of a subscribed workspace from a push
 * (MessangiEventManager's CRT_BEACON, UPDT_BEACON and DLT_BEACON); the sibling of GeofenceUpdateReceiver.
 */
public class BeaconUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first because a switch on a null String throws NullPointerException.
        if (intent.getAction() == null) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("BeaconUpdaterReceiver: No Action Received"));
            return;
        }
        String clientId = intent.getStringExtra("publicKey");
        // A missing publicKey is treated like an unknown workspace and is never passed to the
        // lookup.
        Workspace workspace = clientId == null ? null : MessangiApp.getInstance().findSubscribedWorkspace(clientId);
        if (workspace == null) {
            MessangiAnalytics.getInstances().crashEvent(new Exception("BeaconUpdaterReceiver: ClientId: " + clientId + " not are register"));
            return;
        }
        BeaconController controller = BeaconController.getInstances(workspace);

        switch (intent.getAction()) {
            case "com.evvonia.messangi.android.sdk.CRT_BEACON":
            case "com.evvonia.messangi.android.sdk.UPDT_BEACON":
                // regionId:uuid:major:minor:manufacturer:distance:eventType:name
                String beaconInfo = intent.getStringExtra("beaconInfo");
                // Needs at least eight colon-separated fields. For example,
                // "r1:id:1:2:m:5:ENTER:Door" splits into 8 and passes; anything shorter is
                // reported and ignored.
                if (beaconInfo == null || beaconInfo.split(":").length < 8) {
                    MessangiAnalytics.getInstances(workspace).crashEvent(new IllegalArgumentException("BeaconUpdaterReceiver: Invalid beaconInfo"));
                    return;
                }
                // An update replaces the region stored under its id, so its new values reach the monitor.
                MessangiBeacon old = intent.getAction().endsWith("UPDT_BEACON") ? controller.getBeacon(beaconInfo.split(":")[0]) : null;
                if (old != null)
                    controller.deleteBeacon(old);
                controller.addBeacon(beaconInfo);
                break;
            case "com.evvonia.messangi.android.sdk.DLT_BEACON":
                // When the lookup finds no beacon, the event is reported and nothing is deleted.
                MessangiBeacon beacon = controller.getBeacon(intent.getStringExtra("beaconId"));
                if (beacon == null) {
                    MessangiAnalytics.getInstances(workspace).crashEvent(new IllegalArgumentException("BeaconUpdaterReceiver: Unknown beaconId"));
                    return;
                }
                controller.deleteBeacon(beacon);
                break;
            default:
                // Unknown actions are only reported, through the analytics instance that has no
                // workspace.
                MessangiAnalytics.getInstances().crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
        }
    }
}
