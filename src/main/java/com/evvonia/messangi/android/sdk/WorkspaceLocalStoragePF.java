/*
 * Persists workspaces in a private SharedPreferences file, one entry per workspace keyed by its
 * public key and holding its toJSON text. Adding a workspace whose public key is already stored
 * replaces that entry. Reads rebuild entries with fromJSON, so every returned workspace has
 * subscribed set to true. Entries that fail to parse are logged and left out of list, and get
 * returns null for them.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

class WorkspaceLocalStoragePF {
    private static WorkspaceLocalStoragePF self;
    private final SharedPreferences storage;

    public static WorkspaceLocalStoragePF getInstances(){
        if(self == null){
            self = new WorkspaceLocalStoragePF();
        }
        return self;
    }

    private WorkspaceLocalStoragePF(){
        // Needs MessangiApp.getInstance() to provide an application at first use; the file name
        // selects which stored entries are seen.
        storage = MessangiApp.getInstance().getApplicationContext().getSharedPreferences("SUBSCRIBEDWORSPACES", Context.MODE_PRIVATE);
    }

    public void add(Workspace workspace) {
        storage.edit().putString(workspace.getPublicKey(), workspace.toJSON()).apply();
    }

    public void add(List<Workspace> workspaces) {
        SharedPreferences.Editor edit = storage.edit();
        for (Workspace workspace : workspaces) {
            edit.putString(workspace.getPublicKey(), workspace.toJSON());
        }
        // One apply covers the whole batch and is written asynchronously.
        edit.apply();
    }

    public List<Workspace> list() {
       Set<String> ids = storage.getAll().keySet();
        List<Workspace> result = new ArrayList<>(ids.size());
        for (String workspaceId: ids) {
            try {
                Workspace workspace = Workspace.fromJSON(storage.getString(workspaceId, null));
                result.add(workspace);
            } catch (Exception e) {
                MessangiLog.error(e.getLocalizedMessage(), e);
            }
        }

        return result;
    }

    public Workspace get(String clientId) {
        if (!storage.contains(clientId)) return null;
        try {
            return Workspace.fromJSON(storage.getString(clientId, null));
        } catch (JSONException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
            return null;
        }
    }


    public void delete(String clientId) {
        storage.edit().remove(clientId).apply();
    }

    public void clear(){
        storage.edit().clear().apply();
    }

}
