/*
 * Read-only connection sequence: the inherited Bluetooth connection and protocol detection, then a
 * read of the application version to install setting descriptors, then onConnectingCompleted.
 * There is no cloud verification, authentication or cloud sync, and connect is used as inherited.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.content.Context;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRockDevice;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

class NoAuthorisationConnectionStrategy extends BasicConnectionStrategy {

    private ProtocolSelector.ProtocolBundle protocolBundle;
    private final DeviceConnectionInternal connectionInternal;

    public NoAuthorisationConnectionStrategy(Context context, ConfigurableDevice device, ProtocolSelector selector,
                                  BlueRockDevice blueDevice, DeviceConnectionInternal connectionInternal) {
        super(context, device, selector, blueDevice);
        this.connectionInternal = connectionInternal;
    }

    @Override
    void onBluetoothConnected(ProtocolSelector.ProtocolBundle protocolBundle) {
        // Kept so the version callback can pick descriptors from the detected protocol.
        this.protocolBundle = protocolBundle;
        // The client hears about the Bluetooth link before the version read; completion is
        // reported only after it succeeds.
        callback.onBluetoothConnected(blueRock, protocolBundle);
        checkDeviceVersion();
    }

    private void checkDeviceVersion() {
        L.d("Checking device version and available settings");
        connectionInternal.readSetting(SettingId.APPLICATION_VERSION, new SettingCallback<Version>() {
            @Override
            public void onSuccess(Version value) {
                // Descriptors are installed before completion, so the client's first setting calls
                // use those for the reported version.
                connectionInternal.setPropertyDescriptors(protocolBundle.getDescriptorsForVersion(value));
                callback.onConnectingCompleted();
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onError(exception);
            }
        });
    }
}
