/*
 * Holds the process-wide configuration (application context, options and local workspace storage)
 * and coordinates the request layer with the per-workspace geofence, beacon and notification
 * managers. initialize, or the public constructor, stores the new object in a static field, and
 * getInstance throws until that has happened. The local store is the source of subscribed
 * workspaces: join and leave update it after a positive server reply, and syncSubscribedWorkspaces
 * refreshes it and then resyncs each workspace's managers. Pending messages are not returned
 * directly; each one is handed to NotificationUpdateReceiver as a broadcast.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;
import com.evvonia.messangi.android.sdk.notifications.NotificationUpdateReceiver;

import java.util.ArrayList;
import java.util.List;

public class MessangiApp {

    private final Context applicationContext;
    private final MessangiOptions options;
    /**
     * Written by every constructor call, so the most recently built object wins; the write is
     * unsynchronized.
     */
    private static MessangiApp ourInstance;
    private final WorkspaceLocalStoragePF database;

    public static MessangiApp getInstance() {
        if(ourInstance == null)
            throw new IllegalStateException("MessangiApp is not initialized in this process. " +
                    "Make sure to call MessangiApp.initializeApp(Context) first."
            );
        return ourInstance;
    }

    public static MessangiApp initialize(Context applicationContext){
        // Options come from the app's resources; use the two-argument overload to supply them in
        // code.
        return initialize(applicationContext, MessangiOptions.fromResource(applicationContext));
    }

    /**
     * Only the context is null-checked; null options are accepted and only fail later when read.
     */
    public static MessangiApp initialize(Context applicationContext, MessangiOptions options){
        if(applicationContext == null)
            throw new NullPointerException("Application Context cannot be null.");
        return new MessangiApp(applicationContext, options);
    }

    /**
     * Also registers this object as the singleton, so calling the constructor directly has the
     * same effect as initialize.
     */
    public MessangiApp(Context applicationContext, MessangiOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
        ourInstance = this;
        database = WorkspaceLocalStoragePF.getInstances();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public MessangiOptions getOptions() {
        return options;
    }

    /**
     * getUnreadMessages is started but not awaited, so the restarts below run while that request
     * is still in flight. A SecurityException from one workspace is logged and the loop moves on
     * to the next.
     */
    public void synchronize(){
        getUnreadMessages();
        for(Workspace wk : getSubscribedWorkspaces())
            try {
                MessangiGeofenceManager.getInstances(wk).restartGeofences();
                MessangiBeaconManager.getInstance(wk).restartBeacons();
            }catch (SecurityException e)
            {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }

    }

    public Task<List<Workspace>> getAvailableWorkspaces(){
        return MessangiAPI.fetchAvailableWorkspaces();
    }

    /**
     * On success, the fetched list is stored, each workspace's geofences and beacons are resynced,
     * and pending messages are fetched. The listener is registered without an executor, so Play
     * services runs it on the main thread.
     */
    public Task<List<Workspace>> syncSubscribedWorkspaces(){
        return MessangiAPI.fetchSubscribedWorkspaces()
                .addOnSuccessListener(workspaces ->
                {
                    database.add(workspaces);
                    for(Workspace wk : workspaces) {
                        MessangiGeofenceManager.getInstances(wk).synchronize();
                        MessangiBeaconManager.getInstance(wk).synchronize();
                    }
                    getUnreadMessages();
                });
    }

    public List<Workspace> getSubscribedWorkspaces()
    {
        return database.list();
    }

    /**
     * Searches only local storage and never contacts the server; it may return null, as
     * getWorkspace's check shows.
     */
    public Workspace findSubscribedWorkspace(String clientId){
        return database.get(clientId);
    }

    /**
     * Local storage first; on a miss, every available workspace is fetched and matched on public
     * key ignoring case, so "AbC" matches a stored "abc".
     */
    public Task<Workspace> getWorkspace(String clientId){
        Workspace resp = database.get(clientId);
        if(resp!=null)
            return Tasks.forResult(resp);
        else
            return MessangiAPI.fetchAvailableWorkspaces()
                    .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e))
                    .continueWithTask(task ->
                    {
                        if(task.isSuccessful() && task.getResult()!=null)
                        {
                            for(Workspace wk : task.getResult())
                                if(wk.publicKey.equalsIgnoreCase(clientId))
                                    return Tasks.forResult(wk);
                        }
                        // Reached when the fetch failed, returned null or had no match; all three
                        // cases become the same failed task.
                        return Tasks.forException(new Exception("No workspace with publicKey: " + clientId + "Available"));
                    });
    }

    /**
     * The workspace is stored only when the server reply contains "true"; a false reply leaves
     * local storage unchanged.
     */
    public Task<Boolean> joinToWorkspace(Workspace workspace)
    {
        return MessangiAPI.subscribeToWorkspace(workspace)
                .addOnSuccessListener(valid -> {
                    if(valid)
                        database.add(workspace);
                });
    }

    public Task<Boolean> leaveFromWorkspace(Workspace workspace)
    {
        return MessangiAPI.unsubscribeFromWorkspace(workspace)
                .addOnSuccessListener(valid -> {
                    // Deletes by public key, so it removes whichever stored workspace has that
                    // key.
                    if(valid)
                        database.delete(workspace.getPublicKey());
                });
    }

    /**
     * Returns the subscribed workspace matching the configured public key, or a new one
     * built from the configured keys and callback URL.
     * @return Default Workspace
     */
    @NonNull
    public Workspace getDefaultWorkspace(){
        String defaultClientID = options.getPublicKey();
        for(Workspace wk : getSubscribedWorkspaces())
            if(wk.publicKey.equalsIgnoreCase(defaultClientID))
                return wk;
        // The fallback is built from the configured keys and is not saved, so each call that falls
        // through returns a new object.
        return new Workspace(options.getPublicKey(), options.getPrivateKey(), options.getCallbackUrl());
    }

    public List<MessangiGeofence> getAllStoredGeofences(){
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiGeofence> geofences = new ArrayList<>();
        for(Workspace wk : workspaces)
            geofences.addAll(MessangiGeofenceManager.getInstances(wk).getGeofences());
        return geofences;
    }

    public List<MessangiBeacon> getAllStoredBeacons() {
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiBeacon> beacons = new ArrayList<>();
        for(Workspace wk : workspaces)
            beacons.addAll(MessangiBeaconManager.getInstance(wk).getBeacons());
        return beacons;
    }

    public Task<List<MessangiNotification>> getUnreadMessages(){
        return MessangiAPI.fetchPendingMessages()
                .addOnSuccessListener(messages ->
                {
                    for (MessangiNotification message : messages)
                    {
                        // The receiver is addressed by class and the notification travels as JSON
                        // with its workspace public key, so the broadcast stays inside this app.
                        Intent intent = new Intent(getApplicationContext(), NotificationUpdateReceiver.class);
                        intent.setAction("com.evvonia.messangi.android.sdk.FETCH_MESSAGE");
                        intent.putExtra("publicKey", message.getPublicKey());
                        intent.putExtra("notification_json", message.toJSON());
                        getApplicationContext().sendBroadcast(intent);
                    }
                })
                .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e));
    }

    /**
     * Aggregates only workspaces in local storage; nothing is fetched from the server.
     */
    public List<MessangiNotification> getAllStoredNotifications(){
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessangiNotification> messages = new ArrayList<>();
        for(Workspace wk : workspaces)
            messages.addAll(MessangiNotificationManager.getInstances(wk).getNotifications());
        return messages;
    }

}
