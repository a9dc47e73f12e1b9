/*
 * Keeps a per-workspace set of geofences registered with Play services geofencing and records them
 * in two places: the workspace-prefixed local store, and a "MonitoringGeofences" preferences file
 * for those the system accepted. Adds and removes are staged in the to-add and to-remove lists and
 * sent to the GeofencingClient. Only the success callback updates the in-memory monitored list and
 * its preferences, and then it tells the listener. Fetching pulls the server list through
 * GeofenceAPI, stores it and passes it to the add path. The add, restart and fetch entry points
 * refuse to run while options are disabled, the remove paths do not check that flag, and every
 * call on one instance shares the same staging lists.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.EventType;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

class GeofenceController {

    /**
     * Listener obtains GeofenceAPI monitoring status updates
     */
    public interface GeofenceControllerListener {
        /**
         * Called after a successful add or remove has been written to the monitoring preferences;
         * a successful restart does not call it.
         */
        void monitoringGeofencesReady();

        /**
         * Receives the message of the Play services failure for an add, restart or remove.
         */
        void onError(String error);
    }

    /**
     * Shared by all instances and set by the first getInstances call that creates a controller, so
     * setEnable can rely on it being present.
     */
    private static Preferences storage;
    /**
     * Preferences file "MonitoringGeofences" holds one JSON entry, keyed by id, for each geofence
     * the system accepted; initialize reloads it into messangiGeofences.
     */
    private final SharedPreferences prefs;
    private final String TAG = "GeofenceController";
    /**
     * Per-workspace instance cache keyed by public key; entries are never removed.
     */
    private static Map<String, GeofenceController> map = new ArrayMap<>();


    public static GeofenceController getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static GeofenceController getInstances(Workspace workspaces) {
        // Options are read on every call but are only used when no controller exists yet for this
        // key; an existing instance keeps its own options.
        return getInstances(workspaces, GeofenceOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    public static GeofenceController getInstances(Workspace workspace, GeofenceOptions options) {
        GeofenceController self = map.get(workspace.getPublicKey());
        if (self == null) {
            if (storage == null) {
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }
            self = new GeofenceController(workspace, options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    //----------------------------------------------------------------------------------------------------
    //region PRIVATE FIELDs
    //----------------------------------------------------------------------------------------------------
    //Private Fields
    private final Workspace workspace;
    private final GeofencingClient geofencingClient;
    private final GeofenceLocalStoragePF database;
    private final GeofenceAPI api;
    private final MessangiAnalytics analytics;
    private GeofenceOptions options;
    //endregion

    //Geofences currently monitored
    private List<MessangiGeofence> messangiGeofences = new ArrayList<>();
    //Geofences A remover del sistema
    private List<MessangiGeofence> messangiGeofencesToRemove = new ArrayList<>();
    //Geofences a Registrar

    private List<MessangiGeofence> messangiGeofencesToAdd = new ArrayList<>();
    /**
     * Holds the same geofences as messangiGeofencesToAdd, as Geofence objects, in the same order.
     * Both lists are cleared at the start of every add. The success callback works on a copy of
     * the pending list taken when its request was made.
     */
    private List<Geofence> geofencesToAdd = new ArrayList<>();


    //region GEOFENCE INITIALIZERS
    private void initialize() {
        // While disabled nothing is loaded, so the in-memory lists keep whatever they held before.
        // Re-enabling clears the lists before reloading from preferences, which prevents duplicate
        // entries.
        if (options.isEnable()) {
            messangiGeofences.clear();
            messangiGeofencesToRemove.clear();
            loadGeofences();
        }

    }

    private GeofenceController(Workspace workspace, GeofenceOptions options) {
        this.workspace = workspace;
        // Store, API and analytics come from their own per-workspace caches, so this controller
        // shares them with any other caller of the same workspace.
        this.database = GeofenceLocalStoragePF.getInstances(workspace);
        this.api = GeofenceAPI.getInstances(workspace);
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.options = options;
        MessangiApp app = MessangiApp.getInstance();
        Context context = app.getApplicationContext();
        prefs = context.getSharedPreferences("MonitoringGeofences", Context.MODE_PRIVATE);
        geofencingClient = LocationServices.getGeofencingClient(context);
        // Runs last because loadGeofences needs prefs and options, which are set above.
        initialize();
    }
    //endregion

    //region Fetch Geofences
    public Task<List<MessangiGeofence>> fetchGeofences() {
        // Returns a failed Task instead of throwing, so callers see the disabled state through
        // their failure listener.
        if (!options.isEnable()) {
            return Tasks.forException(new SecurityException("This Workspace has Disable Geofence" +
                    " Capabilities, if you want use it, enable first"));
        }
        return api
                .getGeofences()
                .addOnSuccessListener(new OnSuccessListener<List<MessangiGeofence>>() {
                    @Override
                    public void onSuccess(List<MessangiGeofence> messangiGeofences) {
                        // Success listeners added without an executor run on the main thread, so
                        // the store and the staging lists are touched there. Server results are
                        // written to the store before registration is attempted.
                        database.add(messangiGeofences);
                        try {
                            // No listener is passed, so the result of registration shows only in
                            // logs and analytics; the returned Task still succeeds with the
                            // fetched list either way.
                            addGeofence(messangiGeofences, null);
                        } catch (SecurityException e) {
                            MessangiLog.error(e.getLocalizedMessage(), e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MessangiLog.error(e.getLocalizedMessage(), e);
                    }
                });
    }
    //endregion

    public List<MessangiGeofence> getGeofences() {
        // Reads the workspace's local store, not the monitored list, so the result includes
        // geofences that were saved before the system accepted them.
        return database.list();
    }

    public void setEnable(boolean enable) {
        // Options are rebuilt rather than changed in place, and the flag is persisted under
        // "geofenceEnable", the key GeofenceOptions.fromResource reads on the next start.
        options = GeofenceOptions.newBuilder(options)
                .setEnable(enable)
                .build();
        storage.saveValue("geofenceEnable", enable);
        // Disabling does not unregister any geofence; it only blocks later add, restart and fetch
        // calls.
        this.initialize();
    }

    //region RESTART GEOFENCES
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void restartGeofences(GeofenceControllerListener listener)
            throws IllegalStateException, SecurityException {
        if (!options.isEnable()) {
            throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
        }

        // An empty monitored list means there is nothing to re-register, and the listener is not
        // called in that case.
        if (messangiGeofences.isEmpty()) return;
        restartMonitoringGeofences(listener);

    }
    //endregion

    //region ADD GEOFENCE
    //region add Geofence(MessangiGeoFence)
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void addGeofence(MessangiGeofence geofence, GeofenceControllerListener listener)
            throws IllegalStateException, SecurityException {
        if (!options.isEnable()) {
            throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
        }
        // Both staging lists are cleared so the new request carries only this call's geofence; an
        // earlier request that is still pending keeps its own snapshot.
        messangiGeofencesToAdd.clear();
        geofencesToAdd.clear();

        boolean add = true;
        //Buscamos existencia para validar si se actualiza
        if (messangiGeofences.contains(geofence)) {
            add = false;
            int pos = messangiGeofences.indexOf(geofence);
            MessangiGeofence geofenceLocal = messangiGeofences.get(pos);
            if (geofence.getLatitude() != geofenceLocal.getLatitude()
                    || geofence.getLongitude() != geofenceLocal.getLongitude()
                    || geofence.getRadius() != geofenceLocal.getRadius()
                    || !geofence.getName().equals(geofenceLocal.getName())
                    || !geofence.getEventType().equals(geofenceLocal.getEventType())
                    ) {
                add = true;
            }
        }

        // An unchanged geofence ends here, with no system call and no listener callback.
        if (add) {
            // The local store is written before the system request, so it keeps the geofence even
            // if registration fails.
            database.add(geofence);
            messangiGeofencesToAdd.add(geofence);
            geofencesToAdd.add(geofence.toGeofence());
            addMonitoringGeofences(listener);

        }
    }
    //endregion

    //region add Geofence(List<MessangiGeoFence>)
    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void addGeofence(List<MessangiGeofence> geofences, GeofenceControllerListener listener)
            throws IllegalStateException, SecurityException {
        if (!options.isEnable()) {
            throw new SecurityException("This Workspace has Disable Geofence Capabilities, if you want use it, enable first");
        }
        messangiGeofencesToAdd.clear();
        geofencesToAdd.clear();
        // Each geofence is checked against the monitored list as in the single-item version;
        // unchanged ones are skipped and the rest go into one request.
        for (MessangiGeofence geofence : geofences) {
            boolean add = true;
            //Buscamos existencia para validar si se actualiza
            if (messangiGeofences.contains(geofence)) {
                add = false;
                int pos = messangiGeofences.indexOf(geofence);
                MessangiGeofence geofenceLocal = messangiGeofences.get(pos);
                if (geofence.getLatitude() != geofenceLocal.getLatitude()
                        || geofence.getLongitude() != geofenceLocal.getLongitude()
                        || geofence.getRadius() != geofenceLocal.getRadius()
                        || !geofence.getName().equals(geofenceLocal.getName())
                        || !geofence.getEventType().equals(geofenceLocal.getEventType())
                        ) {
                    add = true;
                }
            }

            if (add) {
                database.add(geofence);
                messangiGeofencesToAdd.add(geofence);
                geofencesToAdd.add(geofence.toGeofence());
            }

        }
        // When the list is empty or every geofence is unchanged, no request is made and the
        // listener is not called.
        if (messangiGeofencesToAdd.isEmpty()) return;
        addMonitoringGeofences(listener);
    }
    //endregion
    //endregion

    //region REMOVE GEOFENCE
    //region remove geofence(messangigeofence)
    public void removeGeofence(
            MessangiGeofence geofenceToRemove, GeofenceControllerListener listener)
            throws IllegalStateException {
        // The store entry is deleted at once; the monitored list and its preferences change only
        // after the system confirms the removal.
        messangiGeofencesToRemove.clear();
        messangiGeofencesToRemove.add(geofenceToRemove);
        database.delete(geofenceToRemove.getGeoFenceId());
        stopMonitoringGeofences(listener);
    }
    //endregion

    //region remove geofence(geoid)
    public void removeGeofence(String geofenceId, GeofenceControllerListener listener)
            throws IllegalStateException {
        messangiGeofencesToRemove.clear();
        // The id is looked up in the workspace store; an unknown id does nothing and the listener
        // is not called.
        MessangiGeofence ge = database.get(geofenceId);
        if (ge != null) {
            database.delete(geofenceId);
            messangiGeofencesToRemove.add(ge);
            stopMonitoringGeofences(listener);
        }
    }
    //endregion

    //region remove geofences(List)
    public void removeGeofences(
            List<MessangiGeofence> GeofencesToRemove, GeofenceControllerListener listener)
            throws IllegalStateException {
        messangiGeofencesToRemove.clear();
        messangiGeofencesToRemove.addAll(GeofencesToRemove);
        for(MessangiGeofence ge:GeofencesToRemove){
            database.delete(ge.getGeoFenceId());
        }
        // An empty list produces no system call and no callback.
        stopMonitoringGeofences(listener);
    }
    //endregion

    //region remove all geofences
    public void removeAllGeofences(GeofenceControllerListener listener)
            throws IllegalStateException {
        messangiGeofencesToRemove.clear();
        // Takes every geofence currently monitored; the store is then cleared in full before the
        // system removal completes.
        messangiGeofencesToRemove.addAll(messangiGeofences);
        database.clear();
        stopMonitoringGeofences(listener);
    }
    //endregion
    //endregion

    //------------------------------------------------------------------------------------------------------
    //region PRIVATE METHODS
    //------------------------------------------------------------------------------------------------------
    //region rapid access auxiliar methods
    private void loadGeofences() {
        // Every key in the file is read as a JSON string; an entry that fails to parse is printed
        // and skipped, so one bad entry does not stop the load.
        Map<String, ?> GeoFences = prefs.getAll();

        // Iteramos
        for (Map.Entry<String, ?> entry : GeoFences.entrySet()) {
            String GeoEntry = prefs.getString(entry.getKey(), null);
            MessangiGeofence mg;
            try {
                mg = MessangiGeofence.fromJSON(GeoEntry);
                messangiGeofences.add(mg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private GeofencingRequest getAddGeofencingRequest() {
        // Copies the staging list so later clears cannot change the request being built. The
        // SYNC_GEOFENCE event's extra lists the request ids, so ids "a" and "b" give
        // "geofenceIds:a:b".
        ArrayList<Geofence> toAdd = new ArrayList<>(geofencesToAdd);
        StringBuilder extra = new StringBuilder("geofenceIds");
        for (Geofence g : toAdd) {
            extra.append(":").append(g.getRequestId());
        }
        analytics.logEvent(EventType.SYNC_GEOFENCE, extra.toString(), null);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a geofence the device is already inside reports an enter
        // transition as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(toAdd);
        return builder.build();
    }

    private GeofencingRequest getRestartGeofencingRequest() {
        // Builds the request from the full monitored list rather than the staging list, and logs
        // the same style of event.
        List<Geofence> geofencesToAdd = new ArrayList<>();
        StringBuilder extra = new StringBuilder("geofenceIds");
        for (MessangiGeofence mg : messangiGeofences) {
            Geofence geofence = mg.toGeofence();
            geofencesToAdd.add(geofence);
            extra.append(":").append(geofence.getRequestId());
        }
        analytics.logEvent(EventType.SYNC_GEOFENCE, extra.toString(), null);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofencesToAdd);
        return builder.build();
    }

    private void saveGeofence(List<MessangiGeofence> toAdd, @Nullable final GeofenceControllerListener listener) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < toAdd.size(); i++) {
            MessangiGeofence g = toAdd.get(i);
            // Upsert by equals: a new geofence is appended, and an equal one replaces the old
            // entry at the same position, keeping list order. Its JSON is written under getId(),
            // overwriting any earlier entry with that key.
            int pos = messangiGeofences.indexOf(g);
            if (pos == -1) {
                messangiGeofences.add(g);
            } else {
                messangiGeofences.set(pos, g);
            }
            MessangiLog.debug("GeofenceController", (pos == -1 ? "Create" : "Update") +
                    " Geofence :" + g.toString());
            String json = g.toJSON();
            editor.putString(g.getId(), json);
        }
        // apply writes asynchronously, and the listener is told once after all geofences are
        // handled, not once per item.
        editor.apply();

        if (listener != null) {
            listener.monitoringGeofencesReady();
        }
    }

    private void removeSavedGeofences(List<MessangiGeofence> toRemove, @Nullable final GeofenceControllerListener listener) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < toRemove.size(); i++) {
            MessangiGeofence g = toRemove.get(i);
            int pos = messangiGeofences.indexOf(g);
            MessangiLog.debug("GeofenceController", "Delete Geofence :" + g.toString());
            editor.remove(g.getId());
            // The geofence may not be in the monitored list
            if (pos != -1) {
                messangiGeofences.remove(pos);
            }
        }
        editor.apply();
        if (listener != null) {
            listener.monitoringGeofencesReady();
        }
    }
    //endregion

    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    private void addMonitoringGeofences(@Nullable final GeofenceControllerListener listener)
            throws SecurityException {
        Context context = MessangiApp.getInstance().getApplicationContext();
        // Only fine location is checked here; without it a SecurityException reaches the caller
        // before any system request is made.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                    new Throwable("No permission granted: ACCESS_FINE_LOCATION"));
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // Request code 0 with the same service intent yields the same PendingIntent for add and
        // restart, and FLAG_UPDATE_CURRENT keeps that single instance, so all transitions are
        // delivered to GeofenceTransitionsIntentService.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The snapshot is taken before the asynchronous call because a later add clears
        // messangiGeofencesToAdd before this callback may run; the success callback saves exactly
        // these geofences.
        final List<MessangiGeofence> pending = new ArrayList<>(messangiGeofencesToAdd);
        geofencingClient.addGeofences(getAddGeofencingRequest(), pendingIntent).addOnSuccessListener
                (new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        saveGeofence(pending, listener);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure nothing is written to the monitoring preferences, but the store
                // already holds the geofences the caller wrote.
                analytics.crashEvent("Add Geofence failed", e);
                if (listener != null) {
                    listener.onError(e.getLocalizedMessage());
                }
            }
        });
    }

    @RequiresPermission(allOf = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    private void restartMonitoringGeofences(@Nullable final GeofenceControllerListener listener)
            throws SecurityException {
        Context context = MessangiApp.getInstance().getApplicationContext();
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(
                    new Throwable("No permission granted: ACCESS_FINE_LOCATION"));
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent
                .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // On success only a debug line is logged, and the monitored list and preferences are left
        // as they are, since they already hold these geofences.
        geofencingClient.addGeofences(getRestartGeofencingRequest(), pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MessangiLog.debug("Restarted Monitoring Geofences");
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                analytics.crashEvent("Restart Monitoring failed", e);
                if (listener != null) {
                    listener.onError(e.getLocalizedMessage());
                }
            }
        });
    }

    private void stopMonitoringGeofences(@Nullable final GeofenceControllerListener listener) {

        // Snapshot of the staging list, taken for the same reason as in addMonitoringGeofences;
        // removal is requested by getId(), the key used in the monitoring preferences.
        final List<MessangiGeofence> pending = new ArrayList<>(messangiGeofencesToRemove);
        List<String> removeIds = new ArrayList<>();
        for (MessangiGeofence g : messangiGeofencesToRemove) {
            removeIds.add(g.getId());
        }

        // An empty staging list changes nothing and never calls the listener.
        if (removeIds.size() > 0) {
            geofencingClient.removeGeofences(removeIds).addOnSuccessListener(new
                    OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void task) {
                    removeSavedGeofences(pending, listener);
                }
            }).addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            analytics.crashEvent("Removing geofence failed", e);
                            if (listener != null) {
                                // Passes getMessage here, while the add and restart paths pass the
                                // localized message.
                                listener.onError(e.getMessage());
                            }
                        }
                    });
        }
    }
    //endregion

}
