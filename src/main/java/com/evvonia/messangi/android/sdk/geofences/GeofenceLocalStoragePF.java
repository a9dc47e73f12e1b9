/*
 * Persists geofences as JSON in one "GEOFENCES" preferences file that all workspaces share, and
 * separates them by prefixing each key with the workspace public key and "_". One instance exists
 * per public key. The add, get and delete methods build the key from a bare id, while list walks
 * every key and keeps those with this workspace's prefix.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

class GeofenceLocalStoragePF {

    //region STATIC FIELDs
    private final SharedPreferences storage;

    public static GeofenceLocalStoragePF getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static GeofenceLocalStoragePF getInstances(Workspace workspaces) {
        GeofenceLocalStoragePF self;
        self = map.get(workspaces.getPublicKey());
        if (self == null) {
            self = new GeofenceLocalStoragePF(workspaces);
            map.put(workspaces.getPublicKey(), self);
        }
        return self;
    }
    //endregion

    //region PRIVATE FIELDs
    private final Workspace workspace;
    /**
     * Instance cache keyed by public key; entries are never removed.
     */
    private static Map<String, GeofenceLocalStoragePF> map = new ArrayMap<>();

    private GeofenceLocalStoragePF(Workspace workspace){
        this.workspace = workspace;
        MessangiApp app = MessangiApp.getInstance();
        Context c = app.getApplicationContext();
        storage = c.getSharedPreferences("GEOFENCES", Context.MODE_PRIVATE);
    }
    //endregion

    //region OBJECT
    public void add(MessangiGeofence geofence){
        // The key is the public key, an underscore and the region id, so public key "pk" and
        // region "r1" give "pk_r1". Saving an existing region id overwrites its entry.
        String id = workspace.getPublicKey() + "_" + geofence.getRegionId();
        storage.edit().putString(id, geofence.toJSON()).apply();
    }

    public void add(List<MessangiGeofence> geofences){
        // One editor is used for the whole list, so all entries are written with a single apply.
        SharedPreferences.Editor edit = storage.edit();
        for(MessangiGeofence m : geofences){
            String id = workspace.getPublicKey() + "_" + m.getRegionId();
            edit.putString(id, m.toJSON());
        }
        edit.apply();
    }

    /**
     * Returns the entries with this workspace's prefix. Entries that fail to parse are logged and
     * skipped.
     */
    public List<MessangiGeofence> list(){
        Set<String> ids = storage.getAll().keySet();
        List<MessangiGeofence> result = new ArrayList<>(ids.size());
        for(String id : ids){
            // Keys from other workspaces are skipped; the result follows the order of the key set
            // from getAll, not the order of insertion.
            if (!id.startsWith(workspace.getPublicKey() + "_")) continue;
            try {
                MessangiGeofence geofence = MessangiGeofence.fromJSON
                        (storage.getString(id, null));
                result.add(geofence);
            } catch (Exception e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }
        return result;
    }

    public MessangiGeofence get(String id){
        // Callers pass the bare id and the prefix is added here. A missing key returns null
        // without parsing, and a parse failure is logged and also returns null.
        id = workspace.getPublicKey() + "_" + id;
        if (!storage.contains(id)) return null;
        try {
            return MessangiGeofence.fromJSON(storage.getString(id, null));
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    public void delete(String geofenceId){
        String id = workspace.getPublicKey() + "_" + geofenceId;
        storage.edit().remove(id).apply();
    }

    public void clear(){
        storage.edit().clear().apply();
    }
    //endregion
}
