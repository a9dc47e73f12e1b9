package com.evvonia.messangi.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.EventType;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;

/**
 * Answers a server's location request (MessangiEventManager's GET_LOC push): refreshes the last known
 * location and reports it to the workspace's analytics, whose events carry the latitude and longitude.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String clientId = intent.getStringExtra("publicKey");
        // findSubscribedWorkspace is never called with a null key. A missing extra counts as an
        // unknown workspace.
        Workspace workspace = clientId == null ? null : MessangiApp.getInstance().findSubscribedWorkspace(clientId);
        if (!"com.evvonia.messangi.android.sdk.GET_LOC".equals(intent.getAction()) || workspace == null) {
            MessangiAnalytics.getInstances().crashEvent(new Exception("LocationUpdateReceiver: Action: " + intent.getAction() + " ClientId: " + clientId + " not allowed"));
            return;
        }
        // The result is not used. The call stores the newest known location before the event is
        // logged.
        MessangiLocationManager.getInstance().getLastKnownLocation();
        MessangiAnalytics.getInstances(workspace).logEvent(EventType.TRACKING_USER, intent.getStringExtra("requestLocation"), null);
    }
}
