/*
 * Exposes the firmware updater through the FirmwareUpdater interface. updateFirmware hands off to
 * DeviceFirmwareUpdater and re-types each EstimoteException as a DeviceConnectionException.
 * checkFirmware repeats the same cloud version comparison without downloading or uploading
 * anything. Both methods return immediately and report through their callbacks.
 */
package com.estimote.sdk.connection.internal.dfu;

import android.content.Context;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.FirmwareUpdater;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.L;

/**
 * Adapter object to obey interface of {@link FirmwareUpdater}
 */
public class DeviceFirmwareUpdaterAdapter implements FirmwareUpdater {

    private final Context context;

    public DeviceFirmwareUpdaterAdapter(Context context) {
        // Not checked for null here; a null context only fails when updateFirmware constructs
        // DeviceFirmwareUpdater.
        this.context = context;
    }

    @Override
    public void updateFirmware(ConfigurableDevice device,
                               DeviceFirmware currentDeviceFirmware,
                               final DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback) {

        // A new updater is built on every call, with success and progress passed through
        // unchanged.
        DeviceFirmwareUpdater deviceDfu =
                new DeviceFirmwareUpdater(context, currentDeviceFirmware, device, new DeviceFirmwareUpdater.Callback() {
                    @Override
                    public void onSuccess() {
                        firmwareUpdateStatusCallback.onSuccess();
                    }

                    @Override
                    public void onProgress(float progress, String logMessage) {
                        firmwareUpdateStatusCallback.onProgress(progress, logMessage);
                    }

                    @Override
                    public void onFailure(EstimoteException e) {
                        firmwareUpdateStatusCallback.onFailure(new DeviceConnectionException(e));
                    }
                });
        deviceDfu.start();
    }

    @Override
    public void checkFirmware(DeviceId deviceId,
                              final DeviceFirmware currentDeviceFirmware,
                              final DeviceConnection.CheckFirmwareCallback callback) {

        // Unlike DeviceFirmwareUpdater, the override flag is not consulted, so matching versions
        // are always reported as up to date.
        InternalEstimoteCloud.getInstance().getFirmwareV2(deviceId, new CloudCallback<DeviceFirmware>() {
            @Override
            public void success(DeviceFirmware firmware) {

                if (firmware == null) {

                    // A null result from the cloud is reported as an error, not as up to date.
                    callback.onError(new DeviceConnectionException("Not found firmware for hardware: " + currentDeviceFirmware.hardware));

                } else {

                    // Same case-insensitive rule as the updater: any difference in application or
                    // bootloader version, in either direction, means the device needs an update.
                    boolean appUpdate = !firmware.application.equalsIgnoreCase(currentDeviceFirmware.application);
                    boolean btUpdate = !firmware.bootloader.equalsIgnoreCase(currentDeviceFirmware.bootloader);

                    L.d("checkIfUpdateIsNeeded() -> Application needs update = " + appUpdate + ", BOOTLOADER = " + btUpdate);

                    if (appUpdate || btUpdate) {
                        // Both branches pass the cloud's firmware record, not the device's.
                        callback.onDeviceNeedsUpdate(firmware);
                    } else {
                        callback.onDeviceUpToDate(firmware);
                    }
                }
            }

            @Override
            public void failure(EstimoteServerException exception) {
                L.e("Could not check firmware status", exception);
                callback.onError(new DeviceConnectionException("Could not check firmware status", exception));
            }
        });
    }
}
