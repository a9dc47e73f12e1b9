/*
 * Handles notification broadcasts for a subscribed workspace. It first requires an action, a
 * publicKey extra and a workspace subscribed under that key. Each missing piece is reported
 * through MessangiAnalytics crashEvent and stops handling. The action then selects one of two
 * paths through the workspace's NotificationController: processing a notification sent as JSON, or
 * checking a geo-push against the device location.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import org.json.JSONException;

public class NotificationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("NotificationUpdateReceiver: No Action Received"));
            return;
        }
        // The publicKey extra picks the workspace whose controller, store and keys are used.
        if (!intent.hasExtra("publicKey")) {
            MessangiAnalytics.getInstances().crashEvent(new NullPointerException("NotificationUpdateReceiver: No ClientId in Extras"));
            return;
        }

        String clientId = intent.getStringExtra("publicKey");
        Workspace workspace = MessangiApp.getInstance().findSubscribedWorkspace(clientId);
        if (workspace == null) {
            MessangiAnalytics.getInstances().crashEvent(new Exception("NotificationUpdateReceiver: ClientId: " + clientId + " not are register"));
            return;
        }

        NotificationController controller = NotificationController.getInstances(workspace);
        switch (intent.getAction()) {
            case "com.evvonia.messangi.android.sdk.FETCH_MESSAGE":
                // The full notification arrives in this extra as JSON; a parse failure is only
                // logged and nothing is stored.
                String json = intent.getStringExtra("notification_json");
                try {
                    controller.processNotifications(MessangiNotification.fromJson(json));
                } catch (JSONException e) {
                    MessangiLog.error(e.getLocalizedMessage(), e);
                }
                break;
            // Both spellings of the geo-push action take the same path.
            case "com.evvonia.messangi.android.sdk.GEOPUSH":
            case "com.evvonia.messangi.android.sdk.GEO_PUSH":
                String geopushId = intent.getStringExtra("geopushId");
                String latitude = intent.getStringExtra("latitude");
                String longitude = intent.getStringExtra("longitude");
                String radius = intent.getStringExtra("radius");

                // A null result means the device was outside the radius. When a message is found,
                // onGeoPush has already stored it and the push event fires here. A missing
                // location reaches crashEvent through the failure listener.
                controller.onGeoPush(geopushId, latitude, longitude, radius).addOnSuccessListener(messageVO -> {
                    if (messageVO != null) {
                        MessangiNotificationManager.getInstances(workspace).firePushNotificationEvent(messageVO);
                    }
                }).addOnFailureListener(e -> MessangiAnalytics.getInstances(workspace).crashEvent(e));
                break;
            default:
                // Any other action is reported rather than silently ignored.
                MessangiAnalytics.getInstances().crashEvent(new Exception("Action: " + intent.getAction() + " not allowed"));
                break;
        }
    }

}
