/*
 * Fits the DFU updater to the FirmwareUpdater contract. updateFirmware builds a new
 * DeviceFirmwareUpdater on each call and relays its events, wrapping failures in
 * DeviceConnectionException. checkFirmware repeats the updater's cloud lookup and version
 * comparison without downloading anything. The adapter holds only the Context, so separate calls
 * share no state.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import android.content.Context;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.fu.FirmwareUpdater;

public class DeviceFirmwareUpdaterAdapter implements FirmwareUpdater {

    private final Context context;

    public DeviceFirmwareUpdaterAdapter(Context context) {
        // Stored without a check, but DeviceFirmwareUpdater rejects a null context once an update
        // starts.
        this.context = context;
    }

    @Override
    public void updateFirmware(DeviceConnectionInternal connection,
                               DeviceFirmware currentDeviceFirmware,
                               final DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback) {

        // A new updater per call, so concurrent calls run independently; its Handler binds to the
        // thread calling updateFirmware.
        new DeviceFirmwareUpdater(context, currentDeviceFirmware, connection, new DeviceFirmwareUpdater.Callback() {
            @Override
            public void onSuccess() {
                firmwareUpdateStatusCallback.onSuccess();
            }

            @Override
            public void onProgress(float percentage, String message) {
                firmwareUpdateStatusCallback.onProgress(percentage, message);
            }

            @Override
            public void onFailure(EstimoteException e) {
                // Callers receive the original EstimoteException wrapped as a
                // DeviceConnectionException.
                firmwareUpdateStatusCallback.onFailure(new DeviceConnectionException(e));
            }
        }).start();
    }

    @Override
    public void checkFirmware(DeviceId deviceId,
                              final DeviceFirmware currentDeviceFirmware,
                              final DeviceConnection.CheckFirmwareCallback callback) {
        InternalEstimoteCloud.getInstance()
                .getFirmwareV2(deviceId, new CloudCallback<DeviceFirmware>() {
                    @Override
                    public void success(DeviceFirmware firmware) {
                        // A null cloud result becomes an error naming the device's current
                        // hardware.
                        if (firmware == null) {
                            callback.onError(new DeviceConnectionException("Not found firmware for hardware: " + currentDeviceFirmware.hardware));
                        } else {
                            // Same rule as the updater: the cloud application version against the
                            // device's software field, and the bootloaders, ignoring case. The
                            // override flag is not consulted here, so matching versions always
                            // report up to date.
                            boolean appUpdate = !firmware.application.equalsIgnoreCase(currentDeviceFirmware.software);
                            boolean btUpdate = !firmware.bootloader.equalsIgnoreCase(currentDeviceFirmware.bootloader);
                            L.d("checkIfUpdateIsNeeded() -> Application needs update = " + appUpdate + ", BOOTLOADER = " + btUpdate);

                            if (!appUpdate && !btUpdate) {
                                // Both outcomes pass the cloud firmware, so the caller sees the
                                // target versions.
                                callback.onDeviceUpToDate(firmware);
                            } else {
                                callback.onDeviceNeedsUpdate(firmware);
                            }
                        }
                    }

                    @Override
                    public void failure(EstimoteCloudException exception) {
                        L.e("Could not check firmware status", exception);
                        callback.onError(new DeviceConnectionException("Could not check firmware status", exception));
                    }
                });
    }

}
