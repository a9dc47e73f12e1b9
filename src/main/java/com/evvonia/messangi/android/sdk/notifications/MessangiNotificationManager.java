/*
 * Keeps one notification manager per workspace, keyed by the workspace's public key, and forwards
 * storage, deletion, replies and sync to a per-workspace controller or to the app. Incoming pushes
 * enter through firePushNotificationEvent. Each is logged as a PUSHRECEIVED analytics event,
 * rebroadcast as JSON to receivers holding the app's pushReceive permission, and then passed to
 * the registered listener. The managers share a static cache and a lazily loaded Preferences
 * instance.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.List;
import java.util.Map;

public class MessangiNotificationManager {

    /**
     * Managers are cached by public key, so two Workspace objects with the same key share one
     * manager.
     */
    private static Map<String, MessangiNotificationManager> map = new ArrayMap<>();
    private static Preferences storage;

    private final NotificationController controller;
    private final MessangiAnalytics analytics;
    private final NotificationAPI api;

    private final Workspace workspace;

    /**
     * Only one listener is held: registering another replaces it, and passing null stops the
     * callbacks.
     */
    private OnNotificationReceiveListener listener;

    public static MessangiNotificationManager getInstances() {
        return MessangiNotificationManager.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static MessangiNotificationManager getInstances(Workspace workspaces) {
        return MessangiNotificationManager.getInstances(workspaces, NotificationOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    /**
     * The options are used only when a manager is first built for a key. Later calls return the
     * cached manager and ignore any new options.
     */
    public static MessangiNotificationManager getInstances(Workspace workspace, NotificationOptions options) {
        MessangiNotificationManager self = map.get(workspace.getPublicKey());
        if (self == null) {
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new MessangiNotificationManager(workspace, options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private MessangiNotificationManager(Workspace workspace, NotificationOptions options) {
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.controller = NotificationController.getInstances(workspace, options);
        this.api = NotificationAPI.getInstances(workspace);
        this.workspace = workspace;
    }

    protected void firePushNotificationEvent(@NonNull MessangiNotification message) {
        analytics.logEvent("PUSHRECEIVED", message.getContent(), message.getTitle());

        // sending push message as a broadcast restricted by the push receive permission
        Intent pushNotification = new Intent("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION");
        pushNotification.putExtra("message", message.toJSON());

        // The permission name is the package name plus ".permission.pushReceive", for example
        // "com.example.app.permission.pushReceive", so only receivers granted it get the message.
        MessangiApp.getInstance().getApplicationContext().sendBroadcast(pushNotification,
                MessangiApp.getInstance().getApplicationContext().getPackageName() + ".permission.pushReceive");

        // The listener runs after the broadcast is sent, on the caller's thread.
        if (listener != null) {
            listener.onNotificationReceive(message);
        }
    }

    public void addOnNotificationReceiveListener(OnNotificationReceiveListener listener) {
        this.listener = listener;
    }

    @NonNull
    public List<MessangiNotification> getNotifications() {
        return controller.getStoredNotifications();
    }

    public void deleteNotification(@NonNull MessangiNotification notification) {
        // Only the notification's id is passed on, so the controller deletes the notification by
        // id.
        controller.deleteNotification(notification.getId());
    }

    public void clearNotifications() {
        controller.clearNotifications();
    }

    public Task<Boolean> sendResponse(@NonNull String text) {
        return controller.sendResponse(text);
    }

    @NonNull
    public Task<List<MessangiNotification>> syncronize() {
        // This does not use this manager's workspace. It returns the app-wide unread-message task.
        return MessangiApp.getInstance().getUnreadMessages();
    }
}
