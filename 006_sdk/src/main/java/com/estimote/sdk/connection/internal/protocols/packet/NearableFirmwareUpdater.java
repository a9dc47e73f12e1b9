/*
 * Fulfils the FirmwareUpdater contract for nearables without updating or checking anything: both
 * operations report an "Unsupported" DeviceConnectionException straight to the given callback,
 * without contacting the device or the cloud.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import android.content.Context;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.FirmwareUpdater;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;

public class NearableFirmwareUpdater implements FirmwareUpdater {

    private Context context;

    public NearableFirmwareUpdater(Context context) {
        this.context = context;
    }

    @Override
    public void updateFirmware(ConfigurableDevice device, final DeviceFirmware deviceFirmware,
                               final DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback) {
        // The failure is delivered synchronously, before updateFirmware returns, so callers must
        // not expect the callback to run later.
        firmwareUpdateStatusCallback.onFailure(new DeviceConnectionException("Unsupported"));
    }

    @Override
    public void checkFirmware(final DeviceId deviceId, final DeviceFirmware currentDeviceFirmware,
                              final DeviceConnection.CheckFirmwareCallback checkFirmwareCallback) {
        // The check callback's error method is onError rather than onFailure, and it is likewise
        // called on the caller's thread.
        checkFirmwareCallback.onError(new DeviceConnectionException("Unsupported"));
    }

}
