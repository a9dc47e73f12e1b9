package com.evvonia.messangi.android.sdk.beacons;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Class for MessangiBeacon Management
 * This class is based on using android Shared Preferences component
 *
 * @see SharedPreferences
 */
class BeaconLocalStoragePF {

    /**
     * One store per workspace public key. All instances share a single "BEACONS" preferences file,
     * separated by key prefix.
     */
    private static Map<String, BeaconLocalStoragePF> map = new ArrayMap<>();
    private final SharedPreferences storage;
    private final Workspace workspace;

    /**
     * Get access to the singleton instance of the BeaconLocalStoragePF that is related with the default Workspace
     *
     * @return the singleton instance of BeaconLocalStoragePF related with the default workspace
     * @see Workspace
     */
    public static BeaconLocalStoragePF getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    /**
     * Get access to the singleton instance of the BeaconLocalStoragePF that is related with the given Workspace
     *
     * @param workspace The requested Workspace
     * @return the singleton instance of BeaconLocalStoragePF related with the given Workspace
     */

    public static BeaconLocalStoragePF getInstances(Workspace workspace) {
        BeaconLocalStoragePF self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new BeaconLocalStoragePF(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private BeaconLocalStoragePF(Workspace workspace) {
        MessangiApp app = MessangiApp.getInstance();
        Context context = app.getApplicationContext();
        this.storage = context.getSharedPreferences("BEACONS", Context.MODE_PRIVATE);
        this.workspace = workspace;
    }

    /**
     * Add or Update a Beacon in the database
     *
     * @param beacon The MessangiBeacon
     * @see MessangiBeacon
     */
    public void add(MessangiBeacon beacon) {
        // Key is "<publicKey>_<regionId>". A beacon with the same region id overwrites the
        // previous entry.
        final String id = workspace.getPublicKey() +"_"+beacon.getRegionId();
        storage.edit().putString(id,beacon.toJSON()).apply();
    }

    /**
     * Add or Update a List of Beacons in the database
     *
     * @param beacons The List of beacons to insert
     * @see MessangiBeacon#toJSON()
     */
    public void add(List<MessangiBeacon> beacons){
        // A single editor, so the whole batch is applied together.
        SharedPreferences.Editor edit = storage.edit();
        for (MessangiBeacon beacon:beacons) {
            final String id = workspace.getPublicKey() +"_"+beacon.getRegionId();
            edit.putString(id,beacon.toJSON());
        }
        edit.apply();
    }

    /**
     * Provide a list of Local Stored Beacons
     *
     * @return The List of local stored &#64;see MessangiBeacon
     */
    public List<MessangiBeacon> list() {

        // Only this workspace's keys are read from the shared file.
        final Set<String> ids = storage.getAll().keySet();
        final List<MessangiBeacon> result = new ArrayList<>(ids.size());
        for (String beaconId: ids) {
            if (!beaconId.startsWith(workspace.getPublicKey() + "_")) continue;
            try {
                MessangiBeacon beacon = MessangiBeacon.fromJson(storage.getString(beaconId,null));
                result.add(beacon);
            }catch (Exception e){
                // Unreadable entries are logged and skipped, so the result can be shorter than the
                // key count.
                MessangiLog.error(e.getLocalizedMessage(),e);
            }

        }
        return result;

    }

    /**
     * Get a MessangiBeacon from the Local Storage or null if it is not found
     *
     * @param beaconId The Identifier associated to the Beacon
     * @return The Messanagi Beacon associated to the Id, otherwise null
     */
    public MessangiBeacon get(String beaconId) {
        final String id = workspace.getPublicKey() +"_"+beaconId;
        MessangiBeacon result;
        if (!storage.contains(id)) return null;
        try {
            result = MessangiBeacon.fromJson(storage.getString(id,null));
            return result;
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(),e);
        }
        return null;
    }

    /**
     * Delete a specific Beacon from the LocalStorage
     *
     * @param beaconId The associated BeaconId
     */
    public void delete(String beaconId) {
        final String id = workspace.getPublicKey() +"_"+beaconId;
        storage.edit().remove(id).apply();
    }

    /**
     * Clear the entire Application Shared Preferences for Beacons
     * @see SharedPreferences.Editor#clear()
     */
    public void clear() {
        // Clears the whole shared file, including entries of every other workspace.
        storage.edit().clear().apply();
    }

}
