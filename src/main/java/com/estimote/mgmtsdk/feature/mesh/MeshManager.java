/*
 * Declares cloud mesh operations (create, delete, list, fetch one) that report their results
 * asynchronously through MeshCallback.
 */
package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.List;

public interface MeshManager {


    void createMesh(List<DeviceId> devices, String meshName, Device.Settings settingsToShare, MeshCallback<Mesh> callbackForCreate);

    void removeMesh(Integer meshId, MeshCallback<Boolean> callbackForRemove);

    void fetchMeshList(MeshCallback<List<Mesh>> callback);

    void fetchMeshDetails(Integer meshId, MeshCallback<Mesh> callback);

    /**
     * Receives either the operation's result or an EstimoteException.
     */
    public static interface MeshCallback<T> {
        void onSuccess(T t);

        void onError(EstimoteException e);
    }
}
