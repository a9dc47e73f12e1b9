/*
 * Full connection sequence: cloud verification, then the inherited Bluetooth connection and
 * protocol detection, then authentication, a version check and cloud settings sync, ending in
 * onConnectingCompleted. Each stage starts from the success callback of the one before, and any
 * failure goes to callback.onError and ends the chain. deviceModel, set by verification, feeds
 * later stages, and protocolBundle, set when Bluetooth connects, supplies the authenticator,
 * setting descriptors and cloud sync engine. A mesh firmware propagate command can be sent
 * alongside when the device runs a newer version than the cloud lists, without delaying or
 * affecting the main chain.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.content.Context;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRockDevice;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.common.exceptions.DeviceAuthenticationException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.UnsupportedSettingException;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

class FullConnectionStrategy extends BasicConnectionStrategy {

    /**
     * Set on successful verification, before Bluetooth starts; the version check reads its
     * firmwareVersion and the sync reads its identifier.
     */
    protected Device deviceModel;

    protected ProtocolSelector.ProtocolBundle protocolBundle;

    protected final DeviceVerifier deviceVerifier;

    protected final DeviceConnectionInternal connectionInternal;


    public FullConnectionStrategy(Context context, ConfigurableDevice device, ProtocolSelector selector,
                                  BlueRockDevice blueDevice, DeviceVerifier deviceVerifier, DeviceConnectionInternal connectionInternal) {
        super(context, device, selector, blueDevice);
        this.deviceVerifier = deviceVerifier;
        this.connectionInternal = connectionInternal;
    }

    @Override
    public void connect() {
        L.d("Verifying device");
        // The callback must be registered before connect: the null check in the base connect runs
        // only after verification, and the failure path below uses callback directly.
        deviceVerifier.verify(configurableDevice.type, configurableDevice.deviceId, new CloudCallback<Device>() {
            @Override
            public void success(Device device) {
                deviceModel = device;
                // Runs the base connect on the handler's thread, whatever thread the cloud
                // callback uses.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FullConnectionStrategy.super.connect();
                    }
                });
            }

            @Override
            public void failure(EstimoteCloudException e) {
                callback.onError(DeviceConnectionException.fromCloudException(configurableDevice.deviceId, e));
            }
        });
    }

    @Override
    protected void onBluetoothConnected(ProtocolSelector.ProtocolBundle bundle) {
        protocolBundle = bundle;
        // The client hears about the Bluetooth link before authentication; onConnectingCompleted
        // comes only after the sync succeeds.
        callback.onBluetoothConnected(blueRock, protocolBundle);
        authenticateDevice(deviceModel);
    }

    private void authenticateDevice(final Device device) {
        L.d("Authenticating device");
        // Protocols without an authenticator skip straight to the version check.
        if (protocolBundle.authenticator != null) {
            protocolBundle.authenticator.authenticate(connectionInternal, new DeviceAuthenticator.AuthCallback() {
                @Override
                public void onSuccess() {
                    checkDeviceVersion(device);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onError(new DeviceAuthenticationException(exception));
                }
            });
        } else {
            checkDeviceVersion(device);
        }
    }

    private void checkDeviceVersion(final Device device) {
        L.d("Checking device version and available settings");
        connectionInternal.readSetting(SettingId.APPLICATION_VERSION, new SettingCallback<Version>() {
            @Override
            public void onSuccess(Version value) {
                // Descriptors for the reported version are installed before the mesh and sync
                // steps, which read and write settings through connectionInternal.
                connectionInternal.setPropertyDescriptors(protocolBundle.getDescriptorsForVersion(value));
                // Only a device version that orders after the cloud's firmwareVersion starts the
                // mesh update; equal or older versions skip it.
                if (value.compareTo(Version.fromString(device.status.firmwareVersion)) > 0) {
                    triggerMeshFirmwareUpdate(connectionInternal);
                }
                // Runs straight away without waiting for the mesh command, whose result is only
                // logged.
                synchroniseDeviceSettingsWithCloud();
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onError(exception);
            }
        });
    }

    private void synchroniseDeviceSettingsWithCloud() {
        L.d("Synchronizing device with cloud...");
        // The cloud copy of the settings is fetched by the verified model's identifier, then
        // written to the device.
        protocolBundle.cloudSyncEngine.getDeviceSettings(deviceModel.identifier, new SettingCallback<Device>() {
            @Override
            public void onSuccess(Device value) {
                protocolBundle.cloudSyncEngine.saveSettingsToDevice(connectionInternal, value, new SettingCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        L.d("Device synchronized!");
                        // Status is pushed before completion is reported to the client.
                        protocolBundle.cloudSyncEngine.updateStatus(connectionInternal);
                        callback.onConnectingCompleted();
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onError(exception);
                    }
                });
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onError(exception);
            }
        });
    }

    /**
     * Fire-and-forget: no outcome of this method reaches the connection callback.
     */
    private void triggerMeshFirmwareUpdate(final DeviceConnectionInternal dci) {
        dci.readSetting(SettingId.MESH_FIRMWARE_SYNC_ENABLE, new SettingCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // The propagate command is written only when the device reports mesh firmware sync
                // as enabled.
                if (value) {
                    dci.writeSetting(SettingId.MESH_FIRMWARE_PROPAGATE_CMD, true, new SettingCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean value) {
                            L.d("Sent mesh firmware propagate command.");
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            L.e("Failed to send mesh_firmware_propagate_cmd: " + exception.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                // Devices that lack the setting fail with UnsupportedSettingException, which is
                // ignored without logging.
                if (!(exception instanceof UnsupportedSettingException))
                    L.e("Failed to send mesh_firmware_propagate_cmd: " + exception.getMessage());
            }
        });
    }
}
