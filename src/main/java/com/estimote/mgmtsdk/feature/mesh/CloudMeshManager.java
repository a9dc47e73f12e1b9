/*
 * Implements MeshManager by forwarding each call to InternalEstimoteCloud and adapting the
 * replies. Each MeshInfo that comes back is wrapped in a Mesh, and a cloud error is passed to
 * onError unchanged. The only state is the cloud client supplied at construction, and every result
 * is delivered asynchronously through the caller's MeshCallback.
 */
package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.LinkedList;
import java.util.List;

class CloudMeshManager implements MeshManager {

    private final InternalEstimoteCloud internalEstimoteCloud;

    /**
     * A null client is rejected here, so the later calls can use it without checking.
     */
    CloudMeshManager(InternalEstimoteCloud internalEstimoteCloud) {
        Preconditions.checkNotNull(internalEstimoteCloud);

        this.internalEstimoteCloud = internalEstimoteCloud;
    }

    @Override
    public void createMesh(final List<DeviceId> devices, final String meshName, Device.Settings settingsToShare, final MeshManager.MeshCallback<Mesh> callbackForCreate) {

        // Meshes made here are always of type MeshType.STANDARD, and settingsToShare is passed
        // through as given.
        internalEstimoteCloud.createMeshNetwork(devices, meshName, settingsToShare, MeshType.STANDARD, new CloudCallback<MeshInfo>() {

            @Override
            public void success(MeshInfo m) {
                callbackForCreate.onSuccess(new Mesh(m));
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callbackForCreate.onError(serverException);
            }
        });
    }

    @Override
    public void removeMesh(Integer meshId, final MeshManager.MeshCallback<Boolean> callbackForRemove) {
        // The id is sent as a string; a null Integer becomes the text "null" through
        // String.valueOf(Object).
        internalEstimoteCloud.deleteMeshNetwork(String.valueOf(meshId), new CloudCallback<MeshInfo>() {

            @Override
            public void success(MeshInfo m) {
                // The returned MeshInfo is ignored; a successful delete is reported simply as
                // true.
                callbackForRemove.onSuccess(true);
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callbackForRemove.onError(serverException);
            }
        });
    }

    @Override
    public void fetchMeshList(final MeshManager.MeshCallback<List<Mesh>> callback) {
        internalEstimoteCloud.fetchAllMeshNetworks(new CloudCallback<List<MeshInfo>>() {

            @Override
            public void success(List<MeshInfo> meshes) {

                // Keeps the cloud's order, one Mesh per MeshInfo; an empty reply gives an empty
                // list.
                List<Mesh> meshList = new LinkedList<>();

                for (MeshInfo m : meshes) {
                    meshList.add(new Mesh(m));
                }

                callback.onSuccess(meshList);
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callback.onError(serverException);
            }
        });
    }

    @Override
    public void fetchMeshDetails(Integer meshId, final MeshManager.MeshCallback<Mesh> callback) {
        // Unlike removeMesh, the id is passed here as an Integer.
        internalEstimoteCloud.fetchMeshNetworkWithId(meshId, new CloudCallback<MeshInfo>() {

            @Override
            public void success(MeshInfo mesh) {
                callback.onSuccess(new Mesh(mesh));
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callback.onError(serverException);
            }
        });
    }
}
