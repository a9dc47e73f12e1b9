/*
 * Declares the two firmware operations on a device: uploading firmware over an open connection
 * with status reported through a callback, and only checking whether the firmware is current.
 */
package com.estimote.mgmtsdk.feature.fu;

import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;

public interface FirmwareUpdater {
    void updateFirmware(DeviceConnectionInternal connection,
                        DeviceFirmware currentDeviceFirmware,
                        DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback);

    /**
     * Takes a device id instead of a connection; the implementation shown answers it from a cloud
     * lookup alone.
     */
    void checkFirmware(DeviceId deviceId,
                       DeviceFirmware currentDeviceFirmware,
                       DeviceConnection.CheckFirmwareCallback callback);
}
