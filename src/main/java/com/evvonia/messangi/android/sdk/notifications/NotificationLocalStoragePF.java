/*
 * Persists notifications as JSON strings in a single private SharedPreferences file shared by
 * every workspace. Entries are separated by a key prefix made of the workspace public key plus an
 * underscore. Writes go through apply, so the in-memory preferences change at once while the disk
 * write happens in the background. Reads scan or look up prefixed keys and rebuild
 * MessangiNotification objects from JSON. Instances are cached per public key.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class NotificationLocalStoragePF {

    private static Map<String, NotificationLocalStoragePF> map = new ArrayMap<>();
    private final SharedPreferences storage;
    private final Workspace workspace;

    public static NotificationLocalStoragePF getInstances() {
        return NotificationLocalStoragePF.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static NotificationLocalStoragePF getInstances(Workspace workspace) {
        NotificationLocalStoragePF self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new NotificationLocalStoragePF(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private NotificationLocalStoragePF(Workspace workspace) {
        this.storage = MessangiApp.getInstance().getApplicationContext().getSharedPreferences("MESSAGES", Context.MODE_PRIVATE);
        this.workspace = workspace;
    }

    public void add(@NonNull MessangiNotification notification) {
        // The key is publicKey_id, so adding a notification with an existing id overwrites the
        // earlier entry.
        final String id = workspace.getPublicKey() + "_" + notification.getId();
        storage.edit().putString(id, notification.toJSON()).apply();
    }

    public void add(@NonNull List<MessangiNotification> notifications) {
        // All notifications share one editor and one apply, so the batch is written together.
        SharedPreferences.Editor edit = storage.edit();
        for (MessangiNotification notification : notifications) {
            final String id = workspace.getPublicKey() + "_" + notification.getId();
            edit.putString(id, notification.toJSON());
        }
        edit.apply();
    }

    @NonNull
    public List<MessangiNotification> list() {
        // getAll covers every workspace's entries; the prefix check below keeps only this
        // workspace's.
        Set<String> ids = storage.getAll().keySet();
        // Sized for every key in the file; the result may hold fewer.
        List<MessangiNotification> result = new ArrayList<>(ids.size());
        for (String beaconId : ids) {
            if (!beaconId.startsWith(workspace.getPublicKey() + "_")) continue;
            try {
                MessangiNotification notification = MessangiNotification.fromJson(storage.getString(beaconId, null));
                result.add(notification);
            } catch (Exception e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }
        return result;
    }

    @Nullable
    public MessangiNotification get(@NonNull String notificationId) {
        final String id = workspace.getPublicKey() + "_" + notificationId;
        // Returns null both when the key is absent and when its JSON cannot be parsed.
        if (!storage.contains(id)) return null;
        try {
            return MessangiNotification.fromJson(storage.getString(id, null));
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    public void delete(@NonNull String notificationId) {
        final String id = workspace.getPublicKey() + "_" + notificationId;
        // Removing a key that is not present changes nothing.
        storage.edit().remove(id).apply();
    }

    public void clear() {
        SharedPreferences.Editor edit = storage.edit();
        // Keys of other workspaces are left untouched, and the removals are batched into one
        // apply.
        for (String id : storage.getAll().keySet())
            if (id.startsWith(workspace.getPublicKey() + "_")) edit.remove(id);
        edit.apply();
    }

}
