/*
 * Implements FirmwareUpdater using BeaconOta and the cloud firmware list. updateFirmware runs a
 * full BeaconOta update for the connection's device MAC and forwards its callbacks, wrapping
 * failures in DeviceConnectionException. checkFirmware only queries the cloud and compares
 * versions; it does not connect to the beacon.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.content.Context;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.fu.FirmwareUpdater;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.List;

public class BeaconOtaAdapter implements FirmwareUpdater {

    private final Context context;

    public BeaconOtaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void updateFirmware(DeviceConnectionInternal connection, DeviceFirmware currentFirmware, final DeviceConnection.FirmwareUpdateCallback firmwareUpdateStatusCallback) {
        // The decision to update is made inside BeaconOta from the cloud list and the beacon
        // itself, not from currentFirmware.
        new BeaconOta(context, connection.getDevice().macAddress, new BeaconOta.Callback() {
            @Override
            public void onSuccess() {
                firmwareUpdateStatusCallback.onSuccess();
            }

            @Override
            public void onProgress(float progress, String status) {
                firmwareUpdateStatusCallback.onProgress(progress, status);
            }

            @Override
            public void onFailure(EstimoteException exception) {
                // Failures reach the caller as DeviceConnectionException, with the BeaconOta
                // exception inside.
                firmwareUpdateStatusCallback.onFailure(new DeviceConnectionException(exception));
            }
        }).start();
    }

    @Override
    public void checkFirmware(DeviceId deviceId, final DeviceFirmware currentFirmware, final DeviceConnection.CheckFirmwareCallback checkFirmwareCallback) {
        // The device id bytes are read as a MAC address so the same cloud lookup as BeaconOta can
        // be used.
        InternalEstimoteCloud.getInstance().getFirmwareV1(MacAddress.fromBytes(deviceId.toBytes()), new CloudCallback<List<Firmware>>() {
            @Override
            public void success(List<Firmware> firmwares) {
                // A null or empty list is reported as an error, not as up to date.
                if (null == firmwares || firmwares.size() == 0) {
                    checkFirmwareCallback.onError(new DeviceConnectionException("Could not find firmware for your device"));
                    return;
                }

                // Picks the first entry with the same hardware string; with no match, this also
                // ends in the same error.
                Firmware firmware = findLatestFirmware(currentFirmware.hardware, firmwares);
                if (null == firmware) {
                    checkFirmwareCallback.onError(new DeviceConnectionException("Could not find firmware for your device"));
                    return;
                }

                Version cloudSoftware = Version.fromString(firmware.software);
                Version beaconSoftware = Version.fromString(currentFirmware.software);

                // A cloud version equal to or older than the beacon's counts as up to date, and
                // only a strictly newer one reports that an update is needed. Both results carry
                // the cloud's software and hardware strings and an empty third field.
                if (cloudSoftware.compareTo(beaconSoftware) <= 0) {
                    checkFirmwareCallback.onDeviceUpToDate(new DeviceFirmware(firmware.software, firmware.hardware, ""));
                } else {
                    checkFirmwareCallback.onDeviceNeedsUpdate(new DeviceFirmware(firmware.software, firmware.hardware, ""));
                }

            }

            @Override
            public void failure(EstimoteCloudException e) {
                checkFirmwareCallback.onError(new DeviceConnectionException("Could not check firmware status", e));
            }
        });
    }

    /**
     * Returns the first entry whose hardware equals hardwareVersion, in list order, skipping
     * entries with null hardware; software versions are not compared here, and no match returns
     * null.
     */
    private Firmware findLatestFirmware(String hardwareVersion, List<Firmware> firmwares) {
        for (Firmware firmware : firmwares) {
            if (null != firmware.hardware && firmware.hardware.equals(hardwareVersion)) {
                return firmware;
            }
        }

        return null;
    }
}
