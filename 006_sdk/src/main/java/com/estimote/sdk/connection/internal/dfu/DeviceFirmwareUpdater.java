/*
 * Runs a firmware update for one device in three asynchronous stages. First it asks the cloud for
 * the firmware assigned to the device. If the application or bootloader version differs from the
 * device's, it downloads and trims the package, then uploads it over Bluetooth DFU. Each stage
 * starts the next from inside its own callback, so start() returns at once and results reach the
 * caller only through Callback. Progress is 0 during the check and download, then the DFU
 * percentage divided by 100 during upload.
 */
package com.estimote.sdk.connection.internal.dfu;

import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuBaseService;
import com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuServiceInitiator;

import java.io.File;

import static com.estimote.sdk.internal.Preconditions.checkNotNull;

/**
 * Takes care of checking firmware compatibility with device, downloading appropriate firmware from Estimote Cloud and
 * uploading it to device over wireless DFU.
 */
public class DeviceFirmwareUpdater {

    /**
     * Versions reported by the device itself; they are compared against the cloud's firmware to
     * decide which parts to update.
     */
    private final DeviceFirmware currentDeviceFirmware;
    private final ConfigurableDevice device;
    private final Context context;
    private final Callback callback;
    private final Handler mainThreadHandler;

    public DeviceFirmwareUpdater(Context context,
                                 DeviceFirmware currentDeviceFirmware,
                                 ConfigurableDevice device,
                                 Callback callback) {

        this.context = checkNotNull(context, "context == null");
        this.device = checkNotNull(device, "deviceId == null");
        this.callback = checkNotNull(callback, "callback == null");
        this.currentDeviceFirmware = checkNotNull(currentDeviceFirmware, "currentDeviceFirmware == null");
        // Binds to the Looper of the constructing thread, so the object must be created on a
        // thread that has one; downloadFirmware posts its work there.
        this.mainThreadHandler = new Handler();
    }

    /**
     * Returns before any work finishes; the outcome arrives only through the callback.
     */
    public void start() {
        checkIfUpdateIsNeeded();
    }

    private void checkIfUpdateIsNeeded() {

        callback.onProgress(0.0f, "Checking firmware status in Estimote Cloud");
        L.d("Fetching available firmwares in Estimote Cloud");

        InternalEstimoteCloud.getInstance().getFirmwareV2(device.deviceId, new CloudCallback<DeviceFirmware>() {

            @Override
            public void success(final DeviceFirmware firmware) {

                callback.onProgress(0.0f, "Checking if device needs update");
                L.v("checkIfUpdateIsNeeded() -> downloaded firmware: " + firmware);

                if (firmware == null) {

                    callback.onFailure(new EstimoteException("Not found firmware for hardware: " + currentDeviceFirmware.hardware));

                } else {

                    // Versions are compared as strings ignoring case, so any difference counts as
                    // an update, whether the cloud version is newer or older. Example: cloud
                    // application 4.9.4 and bootloader 2.0 against device 4.9.4 and 1.0 gives
                    // appUpdate false and btUpdate true, so only bootloader files are kept from
                    // the package.
                    boolean appUpdate = !firmware.application.equalsIgnoreCase(currentDeviceFirmware.application);
                    boolean btUpdate = !firmware.bootloader.equalsIgnoreCase(currentDeviceFirmware.bootloader);

                    if (appUpdate || btUpdate) {
                        //If new application and/or bootloader version is available in cloud
                        //Download the new bootloader and/or application files
                        downloadFirmware(firmware.url, appUpdate, btUpdate);
                    } else {
                        // Reached only when both versions match; with the override flag set, the
                        // application files are downloaded and uploaded again anyway, otherwise
                        // the updater finishes without touching the device.
                        if (Flags.ENABLE_FIRMWARE_OVERRIDE.isSet(context)) {

                            //Force update of application firmware, even if device has newest version
                            downloadFirmware(firmware.url, true, false);
                        } else {
                            //No update needed
                            callback.onSuccess();
                        }
                    }
                }
            }

            @Override
            public void failure(EstimoteServerException exception) {
                L.e("Could not fetch firmwares in Estimote Cloud", exception);
                // Wraps the server exception so the caller always receives an EstimoteException.
                callback.onFailure(new EstimoteException("Could not check firmwares in Estimote Cloud", exception));
            }
        });
    }

    private void downloadFirmware(String firmwareUrl, final boolean appUpdate, final boolean btUpdate) {

        callback.onProgress(0.0f, "Downloading firmware for device");
        // The download manager is created and started on the handler's thread rather than on the
        // thread of the cloud callback.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FirmwareDownloadManager fdm =
                        new FirmwareDownloadManager(context, firmwareUrl, new FirmwareDownloadManager.FirmwareDownloadManagerCallback() {
                            @Override
                            public void onSuccess(File firmwareFile) {
                                updateDevice(firmwareFile);
                            }

                            @Override
                            public void onFailure(EstimoteException e) {
                                L.e("Could not download firmwares for this device", e);
                                callback.onFailure(new EstimoteException("Could not download firmwares for this device", e));
                            }
                        });

                //Select which of the application and/or bootloader files are taken from the firmware package
                fdm.setApplicationNeedsUpdate(appUpdate);
                // The flags must be set before start(), because the tar-to-zip conversion reads
                // them to pick which entries to keep.
                fdm.setBootloaderNeedsUpdate(btUpdate);
                fdm.start();
            }
        });
    }

    private void updateDevice(File firmwareFile) {
        // Stops with an exception before any DFU work if the download produced no file.
        checkNotNull(firmwareFile);

        L.v("Starting device update");

        // DFU targets the device by its MAC address and takes the package as a path to a zip file.
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(device.macAddress.toStandardString());
        dfuServiceInitiator.setZip(firmwareFile.getPath());
        // The receiver's handler uses the main looper, so DFU results are delivered on the main
        // thread whichever thread called updateDevice.
        dfuServiceInitiator.start(context, DfuBaseService.class, new DfuServiceCallbackReceiver(new Handler(context.getMainLooper()), new DfuServiceCallbackReceiver.Callback() {
            @Override
            public void onError(String msg) {
                L.v(" RECEIVED DFU onError() : " + msg);
                callback.onFailure(new EstimoteException(msg));
            }

            @Override
            public void onProgress(int progress) {
                L.v(" RECEIVED DFU onProgress() : " + progress + "%");
                // Converts the service's whole percent to the 0..1 range the Callback documents,
                // e.g. 42 becomes 0.42.
                callback.onProgress(((float) progress / 100), "Uploading new firmware");
            }

            @Override
            public void onFinished() {
                L.v(" RECEIVED DFU onFinished()");
                callback.onSuccess();
            }
        }));
    }

    /**
     * Callback with firmware update status.
     */
    public interface Callback {
        /**
         * Firmware update finished or was not needed.
         */
        void onSuccess();

        /**
         * Update progress
         * @param progress progress from 0 to 1.
         */
        void onProgress(float progress, String logMessage);

        /**
         * Firmware update failed.
         */
        void onFailure(EstimoteException e);
    }
}
