/*
 * Keeps one MessangiGeofenceManager per workspace, cached by the workspace's public key, and
 * forwards enable, list, restart and sync requests to that workspace's GeofenceController.
 * getInstances creates the entry on the first request for a key and returns the cached one
 * afterwards, so callers for the same workspace share one instance.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.Manifest;
import android.support.annotation.RequiresPermission;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.List;
import java.util.Map;

public class MessangiGeofenceManager {

    private static final String TAG = "MessangiGeofenceManager";

    private final Workspace workspace;
    private final MessangiAnalytics analytics;

    private static Preferences storage;
    private static Map<String, MessangiGeofenceManager> map = new ArrayMap<>();

    /**
     * Without an argument, the default workspace from MessangiApp is used.
     */
    public static MessangiGeofenceManager getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }


    public static MessangiGeofenceManager getInstances(Workspace workspace) {
        MessangiGeofenceManager self = map.get(workspace.getPublicKey());
        if (self == null) {
            // The shared Preferences instance is created once, from the application context, when
            // the first manager for any workspace is built.
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new MessangiGeofenceManager(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }


    private final GeofenceController controller;

    private MessangiGeofenceManager(Workspace workspace) {
        super();

        this.workspace = workspace;
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.controller = GeofenceController.getInstances(workspace);
    }

    public void setEnable(boolean enable) {
        this.controller.setEnable(enable);
    }

    public List<MessangiGeofence> getGeofences() {
        return this.controller.getGeofences();
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void restartGeofences() throws IllegalStateException, SecurityException {
        try {
            this.controller.restartGeofences(null);
        } catch (SecurityException e) {
            MessangiLog.warning(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the controller's fetch task with a failure listener that logs a warning; callers can
     * still attach their own listeners and will see the failure.
     */
    public Task<List<MessangiGeofence>> synchronize() {
        return this.controller.fetchGeofences()
                .addOnFailureListener(e -> MessangiLog.warning(e.getLocalizedMessage()));
    }

}
