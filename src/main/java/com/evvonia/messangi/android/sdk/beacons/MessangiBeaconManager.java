package com.evvonia.messangi.android.sdk.beacons;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.List;
import java.util.Map;

/**
 * Public face of the package-private BeaconController for one workspace, the way
 * MessangiGeofenceManager fronts GeofenceController.
 */
public class MessangiBeaconManager {

    /**
     * Keyed by workspace public key. Entries are never removed, so each workspace keeps one
     * manager for the life of the process.
     */
    private static Map<String, MessangiBeaconManager> map = new ArrayMap<>();

    private final BeaconController controller;

    public static MessangiBeaconManager getInstance(Workspace workspace) {
        MessangiBeaconManager self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new MessangiBeaconManager(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private MessangiBeaconManager(Workspace workspace) {
        this.controller = BeaconController.getInstances(workspace);
    }

    /** Monitors every stored beacon region again (once the beacon service is connected). */
    public void restartBeacons() throws SecurityException {
        controller.watchBeacons();
    }

    /** Fetches this workspace's beacon regions from the server, stores and monitors them. */
    public Task<List<MessangiBeacon>> synchronize() {
        // The failure is only logged here. The same task is returned, so callers still see it fail
        // with the original exception.
        return controller.fetchBeacons()
                .addOnFailureListener(e -> MessangiLog.warning(e.getLocalizedMessage()));
    }

    public List<MessangiBeacon> getBeacons() {
        return controller.getBeaconList();
    }
}
