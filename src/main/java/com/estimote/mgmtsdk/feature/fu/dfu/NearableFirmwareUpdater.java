/*
 * Implements the firmware updater contract by rejecting both operations: each call at once passes
 * a DeviceConnectionException with the message "Unsupported" to the callback it was given, and
 * ignores the connection, device id and firmware data.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.fu.FirmwareUpdater;

/**
 * Firmware updater that reports firmware update and check as unsupported.
 */
public class NearableFirmwareUpdater implements FirmwareUpdater {
    /**
     * Reports failure through onFailure before returning, so callers get no progress events.
     */
    @Override
    public void updateFirmware(final DeviceConnectionInternal connection,
            DeviceFirmware firmwareMetadata,
            DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback) {

        firmwareUpdateStatusCallback.onFailure(new DeviceConnectionException("Unsupported"));
    }

    /**
     * The check result goes through onError, so no firmware version is ever reported.
     */
    @Override
    public void checkFirmware(DeviceId deviceId,
            DeviceFirmware deviceVersion,
            DeviceConnection.CheckFirmwareCallback checkFirmwareCallback) {

        checkFirmwareCallback.onError(new DeviceConnectionException("Unsupported"));
    }
}
