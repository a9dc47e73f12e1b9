/*
 * Wraps one MeshInfo from the cloud, exposing its name, id and device list and letting a caller
 * add or remove a single device. A membership change first asks the cloud to update the mesh. If
 * the reply lists the device among its successes, the change then calls syncSettings on the
 * caller's open DeviceConnection to push the new settings to the device, and only then reports.
 * meshObject is set only in the constructor, so the getters return the state the mesh had when
 * this object was built.
 */
package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;

import java.util.LinkedList;
import java.util.List;

public class Mesh {

    private MeshInfo meshObject;

    public Mesh(MeshInfo mesh) {
        this.meshObject = mesh;
    }

    /**
     * Both checks run before any network call, so a null or closed connection fails at once and
     * the callback is never invoked.
     */
    public void addDevice(final DeviceId deviceId, final DeviceConnection connection, final MeshManager.MeshCallback<Boolean> callback) {

        Preconditions.checkNotNull(connection, "Connection object must not be null");
        Preconditions.checkArgument(connection.isConnected(), "Connection to device must be established before adding it to mesh.");

        final List<DeviceId> devicesToAdd = new LinkedList<>();
        devicesToAdd.add(deviceId);

        InternalEstimoteCloud.getInstance().addDevicesToMesh(devicesToAdd, meshObject.meshIdentifier, new CloudCallback<MeshResponse>() {

            @Override
            public void success(MeshResponse meshResponse) {

                // A null successes list, or one without this device, counts as a failed add.
                if (meshResponse.successes != null && meshResponse.successes.contains(deviceId)) {

                    connection.syncSettings(new DeviceConnection.SyncSettingsCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(DeviceConnectionException e) {
                            // The DeviceConnectionException from the sync is replaced by a generic
                            // message and is not passed on.
                            callback.onError(new EstimoteException("Unable to sync device after adding it to mesh."));
                        }
                    });
                } else {
                    callback.onError(new EstimoteException("Unable to add device to mesh."));
                }
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callback.onError(serverException);
            }
        });
    }


    /**
     * Uses the same checks and sync step as addDevice, but reports an unlisted device differently.
     */
    public void removeDevice(final DeviceId deviceId, final DeviceConnection connection, final MeshManager.MeshCallback<Boolean> callback) {

        Preconditions.checkNotNull(connection, "Connection object must not be null");
        Preconditions.checkArgument(connection.isConnected(), "Connection to device must be established before removing it from mesh.");

        final List<DeviceId> devicesToRemove = new LinkedList<>();
        devicesToRemove.add(deviceId);

        InternalEstimoteCloud.getInstance().removeDevicesFromMesh(devicesToRemove, meshObject.meshIdentifier, new CloudCallback<MeshResponse>() {
            @Override
            public void success(MeshResponse meshResponse) {

                if (meshResponse.successes != null && meshResponse.successes.contains(deviceId)) {

                    connection.syncSettings(new DeviceConnection.SyncSettingsCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onError(DeviceConnectionException e) {
                            callback.onError(new EstimoteException("Unable to sync device after removing it from mesh."));
                        }
                    });
                } else {
                    // Unlike addDevice, a device missing from successes is reported as
                    // onSuccess(false) rather than an error, and no sync is done.
                    callback.onSuccess(false);
                }
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
                callback.onError(serverException);
            }
        });
    }

    public String getName() {
        return meshObject.name;
    }

    public Integer getId() {
        return meshObject.meshIdentifier;
    }

    /**
     * Returns the MeshInfo's own list rather than a copy made here.
     */
    public List<DeviceId> getDevices() {
        return meshObject.devices;
    }
}
