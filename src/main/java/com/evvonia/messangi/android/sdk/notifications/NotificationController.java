/*
 * Coordinates a workspace's notifications between the server API, the local SharedPreferences
 * store and the push event dispatch. A message can come from a broadcast, a geo-push match or a
 * pending-messages fetch. If its status is DELETED it is removed locally; otherwise it is stored,
 * and applyStoredLimit then trims the oldest entries. Only processNotifications fires the push
 * event itself; geo-push callers fire it on success. Instances are cached per workspace public
 * key.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

class NotificationController {

    /**
     * Keyed by workspace public key. The options passed on the first lookup fix maxStoredMessages
     * for that workspace, and later calls with other options get the existing instance unchanged.
     */
    private static Map<String, NotificationController> map = new ArrayMap<>();
    private static Preferences storage;

    private final Workspace workspace;
    private final NotificationAPI api;
    private final NotificationLocalStoragePF database;
    private final MessangiAnalytics analytics;
    private final int maxStoredMessages;

    public static NotificationController getInstances() {
        return NotificationController.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static NotificationController getInstances(Workspace workspaces) {
        // Reads the limit from preferences or resources on every call, but the value only takes
        // effect when the instance is first created.
        return NotificationController.getInstances(workspaces, NotificationOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    public static NotificationController getInstances(Workspace workspace, NotificationOptions options) {
        NotificationController self = map.get(workspace.getPublicKey());
        if (self == null) {
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new NotificationController(workspace, options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private NotificationController(Workspace workspace, NotificationOptions options) {
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.api = NotificationAPI.getInstances(workspace);
        this.database = NotificationLocalStoragePF.getInstances(workspace);
        this.workspace = workspace;
        this.maxStoredMessages = options.getMaxStoredMessages();
    }

    // DatabaseFileSystem.storeMessage's rule: with a positive limit the oldest stored messages go
    // first until the count is within it; 0 means no limit.
    private void applyStoredLimit() {
        if (maxStoredMessages <= 0) return;
        // list() builds a new list, so sorting and indexing it leaves the store untouched until
        // delete is called.
        List<MessangiNotification> stored = database.list();
        if (stored.size() <= maxStoredMessages) return;
        // Sorts ascending by message date with null dates first, so undated messages are the first
        // to be removed.
        stored.sort(Comparator.comparing(MessangiNotification::getMessageDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Example: with a limit of 3 and 5 stored, the first 5 - 3 = 2 entries are deleted after
        // sorting. The bound uses the size of the local list, which the deletes do not change.
        for (int i = 0; i < stored.size() - maxStoredMessages; i++)
            database.delete(stored.get(i).getId());
    }

    public Task<MessangiNotification> onGeoPush(String id, @NonNull String lat, @NonNull String lon, @NonNull String radius) {
        // Check if geoPush is in range
        final Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
        if (location != null) {
            // The Location's provider name is just the id; only the coordinates matter for the
            // distance.
            Location geoPushLoc = new Location(id);
            // The coordinate and radius strings are parsed here, so non-numeric or null values
            // throw from this method instead of failing the returned Task.
            geoPushLoc.setLatitude(Double.parseDouble(lat));
            geoPushLoc.setLongitude(Double.parseDouble(lon));
            float distance = Util.distanceBetween(location, geoPushLoc);
            // A point exactly on the radius counts as inside.
            if (distance <= Float.parseFloat(radius)) {
                // The fetched message is stored and the limit applied in a success listener;
                // firing the push event is left to the caller.
                return api.fetchMessage(id).addOnSuccessListener(messageVO -> {
                    if (messageVO != null) {
                        database.add(messageVO);
                        applyStoredLimit();
                    }
                });
            }
        } else {
            // With no last known location the Task fails, so callers see this through a failure
            // listener.
            return Tasks.forException(new NullPointerException("Location not available"));
        }
        // Outside the radius the Task succeeds with null, which callers have to treat as no
        // message.
        return Tasks.forResult(null);
    }

    public void processNotifications(@NonNull MessangiNotification message) {
        // A DELETED status removes the stored copy by id and fires no event; any other status is
        // stored, trimmed and announced.
        if (message.getStatus().equals("DELETED")) {
            database.delete(message.getId());
        } else {
            database.add(message);
            applyStoredLimit();
            MessangiNotificationManager.getInstances(workspace).firePushNotificationEvent(message);
        }
    }

    @NonNull
    public List<MessangiNotification> getStoredNotifications() {
        return database.list();
    }

    public void deleteNotification(String notificationId) {
        database.delete(notificationId);
    }

    public void clearNotifications() {
        database.clear();
    }

    public Task<Boolean> sendResponse(@NonNull String text) {
        return api.sendResponse(text);
    }

    @NonNull
    public Task<List<MessangiNotification>> fetchPendingNotifications() {
        // Stores or deletes each fetched message but fires no push events; the limit is applied
        // once after the whole batch, not per message.
        return api.fetchPendingMessages().addOnSuccessListener(messages -> {
            for (MessangiNotification message : messages) {
                if (message.getStatus().equals("DELETED")) {
                    database.delete(message.getId());
                } else {
                    database.add(message);
                }
            }
            applyStoredLimit();
        });
    }

}
