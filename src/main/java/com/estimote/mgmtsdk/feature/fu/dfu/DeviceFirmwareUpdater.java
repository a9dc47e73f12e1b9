/*
 * Runs one firmware update of a connected device. It asks the cloud for the device's latest
 * firmware and compares its application and bootloader versions with the device's current ones. It
 * then downloads the package and pushes the changed parts through the DFU service. When both parts
 * change, the bootloader goes first, and the connection is reauthorized before the application
 * upload. Each step feeds reportProgress, which merges fixed step markers with scaled DFU
 * percentages into one rising 0..1 value shared by all the callbacks.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionCallback;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuBaseService;
import com.estimote.mgmtsdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuServiceInitiator;

import java.io.File;

class DeviceFirmwareUpdater {

    private final Context context;
    private final DeviceConnectionInternal connection;
    private final Callback callback;
    private final DeviceFirmware currentDeviceFirmware;
    /**
     * Runs the download manager and receives DFU results, so those callbacks run on this handler's
     * thread.
     */
    private final Handler mainThreadHandler;

    /**
     * Divisor for raw DFU percentages, chosen once the download finishes: 2.5 when both parts are
     * uploaded, 1.1 when only one is, so the phases plus the markers add up to 100.
     */
    private float mainProgressScaler = 1.0f;
    /**
     * Points from each phase; infoProgress holds a fixed marker (2, 5, 8, 10, 20) set as each step
     * begins.
     */
    private int bootloaderProgress = 0;
    private int appProgress = 0;
    private int infoProgress = 0;
    /**
     * Highest fraction reported so far; listeners only ever see increasing values.
     */
    private float mainProgress = 0;

    public DeviceFirmwareUpdater(Context context,
                                 DeviceFirmware currentDeviceFirmware,
                                 DeviceConnectionInternal connection,
                                 Callback callback) {
        this.context = Preconditions.checkNotNull(context, "context == null");
        this.connection = Preconditions.checkNotNull(connection, "connection == null");
        this.callback = Preconditions.checkNotNull(callback, "callback == null");
        this.currentDeviceFirmware = Preconditions.checkNotNull(currentDeviceFirmware, "currentDeviceFirmware == null");
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so the constructing thread needs a Looper.
        this.mainThreadHandler = new Handler();
    }

    /**
     * Returns at once; the run continues through cloud, download and DFU callbacks and ends in
     * onSuccess or onFailure on the callback.
     */
    public void start() {
        checkIfUpdateIsNeeded();
    }

    private void checkIfUpdateIsNeeded() {
        infoProgress = 2;
        reportProgress(0.02f, "Checking firmware status in Estimote Cloud");

        InternalEstimoteCloud.getInstance()
                .getFirmwareV2(connection.getDevice().deviceId, new CloudCallback<DeviceFirmware>() {
                    @Override
                    public void success(DeviceFirmware firmware) {
                        infoProgress = 5;
                        reportProgress(0.05f, "Checking if device needs update");

                        // check if file is not null, current firmware changed - downloadFirmware
                        if (firmware == null) {
                            callback.onFailure(new EstimoteException("Not found firmware for hardware: " + currentDeviceFirmware.hardware));
                        } else {

                            L.v("Current device firmware: app= " + currentDeviceFirmware.application + " bl= " + currentDeviceFirmware.bootloader);
                            L.v("Downloaded firmware: app= " + firmware.application + " bl= " + firmware.bootloader);
                            // The cloud application version is compared with the device's software
                            // field, and the bootloader with its bootloader; both comparisons
                            // ignore case, and a difference marks that part for upload.
                            boolean appUpdate = !firmware.application.equalsIgnoreCase(currentDeviceFirmware.software);
                            boolean btUpdate = !firmware.bootloader.equalsIgnoreCase(currentDeviceFirmware.bootloader);

                            // No part differs: with the override flag set, both parts are
                            // reinstalled; otherwise the run succeeds without downloading.
                            if (!appUpdate && !btUpdate) {
                                if (Flags.ENABLE_FIRMWARE_OVERRIDE.isSet(context)) {
                                    downloadFirmware(firmware.url, true, true);
                                } else {
                                    callback.onSuccess();
                                }
                            } else {
                                downloadFirmware(firmware.url, appUpdate, btUpdate);
                            }
                        }
                    }

                    @Override
                    public void failure(EstimoteCloudException exception) {
                        L.e("Could not fetch firmwares in Estimote Cloud", exception);
                        callback.onFailure(new EstimoteException("Could not check firmwares in Estimote Cloud", exception));
                    }
                });
    }

    /**
     * Posting creates and starts FirmwareDownloadManager on the handler's thread; the returned
     * files decide the upload order.
     */
    private void downloadFirmware(final String firmwareUrl, final boolean appUpdate, final boolean btUpdate) {
        infoProgress = 8;
        reportProgress(0.08f, "Downloading firmware for device");

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FirmwareDownloadManager fdm = new FirmwareDownloadManager(
                        context, firmwareUrl, new FirmwareDownloadManager.FirmwareDownloadManagerCallback() {
                    @Override
                    public void onSuccess(File bootloaderFile, File appFile) {
                        // Example: with both parts, a finished bootloader gives 100/2.5 = 40
                        // points, the application another 40, plus marker 20, making 100; with one
                        // part, (int)(100/1.1) = 90 plus marker 10 makes 100.
                        if (btUpdate && appUpdate) {
                            mainProgressScaler = 2.5f;
                        } else {
                            mainProgressScaler = 1.1f;
                        }

                        infoProgress = 10;
                        reportProgress(0.1f, "Starting upload");
                        // The bootloader goes first only if it changed and the package held a
                        // bootloader file; otherwise only the application file is sent, and a null
                        // file fails the check in updateDevice.
                        if (btUpdate && bootloaderFile != null) {
                            updateDevice(bootloaderFile, createBootloaderUpdateCallback(appUpdate, appFile, bootloaderFile));
                        } else {
                            updateDevice(appFile, createAppUpdateCallback(appFile));
                        }
                    }

                    @Override
                    public void onFailure(EstimoteException e) {
                        L.e("Could not download firmwares for this device", e);
                        callback.onFailure(new EstimoteException("Could not download firmwares for this device", e));
                    }
                });
                fdm.start();
            }
        });
    }

    /**
     * The callback parameter shadows the field here; it gets this DFU run's events, while the
     * anonymous callbacks below report to the field.
     */
    private void updateDevice(File firmware, DfuServiceCallbackReceiver.Callback callback) {
        Preconditions.checkNotNull(firmware);

        // DFU addresses the device by its MAC address in standard string form and sends the file
        // at this path as a zip.
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(connection.getDevice().macAddress.toStandardString());
        dfuServiceInitiator.setZip(firmware.getPath());
        dfuServiceInitiator.start(context, DfuBaseService.class, new DfuServiceCallbackReceiver(mainThreadHandler, callback));
    }

    private DfuServiceCallbackReceiver.Callback createAppUpdateCallback(final File appFile) {
        return new DfuServiceCallbackReceiver.Callback() {
            @Override
            public void onError(String msg) {
                callback.onFailure(new EstimoteException(msg));
            }

            @Override
            public void onProgress(int progress) {
                // In a two-part update bootloaderProgress stays in the sum, so application
                // progress starts at (40 + 0 + 20)/100 = 0.60.
                reportProgress(increaseProgressAndGet(progress, false), "Uploading firmware");
            }

            @Override
            public void onFinished() {
                // Forces full progress unless 1.0 was already reported by the last percentage.
                reportProgress(1.0f, "Upload finished");
                callback.onSuccess();
            }

            @Override
            public void onAuthNeeded() {
                L.d("Firmware updater -  onAuthNeeded()");
                callback.onFailure(new EstimoteException("DFU gatt error 133"));
            }
        };
    }

    private DfuServiceCallbackReceiver.Callback createBootloaderUpdateCallback(final boolean appUpdate,
                                                                               final File appFile,
                                                                               final File bootloaderFile) {

        return new DfuServiceCallbackReceiver.Callback() {
            @Override
            public void onError(String msg) {
                callback.onFailure(new EstimoteException(msg));
            }

            @Override
            public void onProgress(int progress) {
                reportProgress(increaseProgressAndGet(progress, true), "Uploading bootloader");
            }

            @Override
            public void onFinished() {
                // A pending application upload must wait for reauthorization; infoProgress becomes
                // 20, which the application phase's sums build on.
                if (appUpdate) {
                    infoProgress = 20;
                    reportProgress(0.50f, "Reconnecting to device after bootloader update");

                    connection.reauthorizeDevice(new DeviceConnectionCallback() {
                        @Override
                        public void onConnected() {
                            L.d("Successfully reauthorized");
                            updateDevice(appFile, createAppUpdateCallback(appFile));
                        }

                        @Override
                        public void onDisconnected() {
                            L.d("Disconnected - Device disconnected while trying to reconnect in DFU mode");
                            callback.onFailure(new EstimoteException("Device disconnected while trying to reconnect in DFU mode"));
                        }

                        @Override
                        public void onConnectionFailed(DeviceConnectionException exception) {
                            L.d("Connection failed: " + exception);
                            callback.onFailure(new EstimoteException(exception.getMessage()));
                        }
                    });
                } else {
                    reportProgress(1.0f, "Upload finished");
                    callback.onSuccess();
                }
            }

            @Override
            public void onAuthNeeded() {
                L.d("Firmware updater -  onAuthNeeded()");
                callback.onFailure(new EstimoteException("DFU gatt error 133"));
            }
        };
    }

    /**
     * Example, two-part update: bootloader at 50% gives (int)(50/2.5) = 20 points, plus
     * infoProgress 10, returning 0.30; each phase overwrites only its own share.
     */
    protected float increaseProgressAndGet(int progress, boolean bootloader) {
        if (bootloader) {
            bootloaderProgress = (int) (progress / mainProgressScaler);
        } else {
            appProgress = (int) (progress / mainProgressScaler);
        }
        return (bootloaderProgress + appProgress + infoProgress) / (100f);
    }

    /**
     * Values not above the last report are dropped without notice, e.g. the 0.50 reconnect step
     * once the bootloader phase has reached 0.50.
     */
    protected void reportProgress(float progress, String message) {
        if (progress > mainProgress) {
            mainProgress = progress;
            callback.onProgress(progress, message);
        }
    }

    /**
     * Listener for the whole run; onProgress receives a fraction from 0 to 1 and a step
     * description.
     */
    public interface Callback {

        void onSuccess();

        void onProgress(float percentage, String message);

        void onFailure(EstimoteException e);

    }

}
