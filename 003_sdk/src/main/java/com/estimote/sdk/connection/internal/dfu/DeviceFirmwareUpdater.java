/*
 * Runs an over-the-air firmware update for a connected device. It asks the cloud for the device's
 * firmware and compares its application and bootloader versions with those the device reports.
 * When either differs, it downloads the package and flashes it through the Nordic DFU service.
 * Every step is asynchronous: the cloud callback starts a download on the handler's thread, then
 * one or two DFU runs whose callbacks report to the single Callback. When both parts change, the
 * bootloader is flashed first, the device is reauthorized, and only then the application; the
 * progress fields are shared across both runs.
 */
package com.estimote.sdk.connection.internal.dfu;

import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuBaseService;
import com.estimote.sdk.repackaged.dfu_v0_6_1.no.nordicsemi.android.dfu.DfuServiceInitiator;

import java.io.File;

public class DeviceFirmwareUpdater {

  /**
   * Receives every outcome of an update; the progress passed to onProgress is a fraction, where a
   * full DFU run scaled by 1 reports 1.0.
   */
  public interface Callback {
    void onSuccess();
    void onProgress(float progress, String message);
    void onFailure(EstimoteException exception);
  }

  private final Context context;
  private final DeviceConnectionInternal connection;
  private final Callback callback;
  private final Handler mainThreadHandler;

  /**
   * Versions the device currently runs, compared against the cloud record to decide which parts
   * need flashing.
   */
  private final DeviceFirmware currentDeviceFirmware;

  // Used to increase update progress correctly:
  // When bootloader and app need to be downloaded then progress should be increased for both up to 50%
  // In other case only 1 update should not exceed 100%
  private int mainProgressScaler = 1;
  /**
   * Last scaled percentage of each DFU run; they are summed, so the app run's share adds on top of
   * the finished bootloader share.
   */
  private int bootloaderProgress = 0;
  private int appProgress = 0;

  public DeviceFirmwareUpdater(Context context,
                               DeviceFirmware currentDeviceFirmware,
                               DeviceConnectionInternal connection,
                               Callback callback) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.connection = Preconditions.checkNotNull(connection, "connection == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");
    this.currentDeviceFirmware = Preconditions.checkNotNull(currentDeviceFirmware, "currentDeviceFirmware == null");
    // A Handler built without a Looper binds to the constructing thread's Looper, so the
    // constructor must run on such a thread; downloads and DFU callbacks are dispatched there.
    this.mainThreadHandler = new Handler();
  }

  /**
   * Only entry point; results arrive solely through the callback.
   */
  public void start() {
    checkIfUpdateIsNeeded();
  }

  private void checkIfUpdateIsNeeded() {
    callback.onProgress(0, "Checking firmware status in Estimote Cloud");
    L.d("Fetching available firmwares in Estimote Cloud");

    // The lookup is by device id; a null result from the cloud is reported as a failure naming the
    // hardware.
    InternalEstimoteCloud.getInstance().getFirmwareV2(connection.getDevice().deviceId,
        new CloudCallback<DeviceFirmware>() {
      @Override
      public void success(final DeviceFirmware firmware) {
        callback.onProgress(0, "Checking if device needs update");
        if (firmware == null) {
          callback.onFailure(new EstimoteException("Not found firmware for hardware: "
                                                   + currentDeviceFirmware.hardware));
        } else {
          L.v("checkIfUpdateIsNeeded() -> current device firmware: app= "
              + currentDeviceFirmware.application
              + " bootloader= " + currentDeviceFirmware.bootloader);
          L.v("checkIfUpdateIsNeeded() -> downloaded firmware: app= "
              + firmware.application
              + " bootloader= " + firmware.bootloader);

          // Comparison ignores case, so "A1" and "a1" count as the same version and need no
          // update.
          boolean appUpdate = !firmware.application.equalsIgnoreCase(currentDeviceFirmware.application);
          boolean btUpdate = !firmware.bootloader.equalsIgnoreCase(currentDeviceFirmware.bootloader);

          // Only the parts whose versions differ are flagged for flashing.
          if(appUpdate || btUpdate) {
            downloadFirmware(firmware.url, appUpdate, btUpdate);
          } else {
            // No update needed, but the override flag forces flashing both parts anyway
            if (Flags.ENABLE_FIRMWARE_OVERRIDE.isSet(context)) {
              downloadFirmware(firmware.url, true, true);
            } else {
              callback.onSuccess();
            }
          }
        }
      }

      @Override
      public void failure(EstimoteServerException e) {
        L.e("Could not fetch firmwares in Estimote Cloud", e);
        callback.onFailure(new EstimoteException("Could not check firmwares in Estimote Cloud", e));
      }
    });
  }

  private void downloadFirmware(final String firmwareUrl, final boolean appUpdate, final boolean btUpdate) {
    callback.onProgress(0, "Downloading firmware for device");
    // The download manager is created and started on the handler's thread rather than on the cloud
    // callback's thread.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        final FirmwareDownloadManager fdm = new FirmwareDownloadManager(context, firmwareUrl, new FirmwareDownloadManager.FirmwareDownloadManagerCallback() {
          @Override
          public void onSuccess(File bootloaderFile, final File appFile) {
            // With both parts flashed, each run is halved so their sum tops out at 100 percent; a
            // single run keeps its full range.
            if(btUpdate && appUpdate) {
              mainProgressScaler = 2;
            } else {
              mainProgressScaler = 1;
            }

            // The bootloader goes first only when flagged and actually delivered; otherwise the
            // app file is flashed directly, even if only btUpdate was set.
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
   * The DFU service addresses the device by its MAC address and reads the zip at the file's path;
   * the receiver relays its events through the handler.
   */
  private void updateDevice(File firmware, DfuServiceCallbackReceiver.Callback callback) {
    Preconditions.checkNotNull(firmware);
    final DfuServiceInitiator dfuServiceInitiator =
        new DfuServiceInitiator(connection.getDevice().macAddress.toStandardString());
    dfuServiceInitiator.setZip(firmware.getPath());
    dfuServiceInitiator.start(context, DfuBaseService.class,
        new DfuServiceCallbackReceiver(mainThreadHandler, callback));
  }

  /**
   * Callbacks for the application run; its onFinished ends the whole update with success.
   */
  private DfuServiceCallbackReceiver.Callback createAppUpdateCallback(final File appFile) {
    return new DfuServiceCallbackReceiver.Callback() {
      @Override
      public void onError(String msg) {
        L.v(" RECEIVED DFU APP onError() : " + msg);
        callback.onFailure(new EstimoteException(msg));
      }

      @Override
      public void onProgress(int progress) {
        L.v(" RECEIVED DFU APP onProgress() : " + progress + "%");
        callback.onProgress(increaseProgressAndGet(progress, false), "Uploading firmware");
      }

      @Override
      public void onFinished() {
        L.v(" RECEIVED DFU APP onFinished()");
        callback.onSuccess();
      }

      @Override
      public void onAuthNeeded() {
        L.v(" RECEIVED DFU APP onAuthNeeded()");
        // An auth request from the DFU service is treated as fatal and reported with a fixed
        // message.
        callback.onFailure(new EstimoteException("DFU gatt error 133"));
      }
    };
  }

  /**
   * appUpdate decides whether bootloader completion ends the update or chains the application run.
   */
  private DfuServiceCallbackReceiver.Callback createBootloaderUpdateCallback(final boolean appUpdate, final File appFile, final File bootloaderFile) {
    return new DfuServiceCallbackReceiver.Callback() {
      @Override
      public void onError(String msg) {
        L.v(" RECEIVED DFU BOOTLOADER onError() : " + msg);
        callback.onFailure(new EstimoteException(msg));
      }

      @Override
      public void onProgress(int progress) {
        L.v(" RECEIVED DFU BOOTLOADER onProgress() : " + progress + "%");
        callback.onProgress(increaseProgressAndGet(progress, true), "Uploading bootloader");
      }

      @Override
      public void onFinished() {
        L.v("RECEIVED DFU BOOTLOADER onFinished()");
        if (appUpdate) {
          // The device must be reauthorized after the bootloader flash before the second DFU run;
          // the app is flashed only on onConnected, and a disconnect or connection failure ends
          // the update.
          connection.reauthorizeDevice(new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
              updateDevice(appFile, createAppUpdateCallback(appFile));
            }

            @Override
            public void onDisconnected() {
              callback.onFailure(new EstimoteException("Device disconnected while trying to reconnect in DFU mode"));
            }

            @Override
            public void onConnectionFailed(DeviceConnectionException exception) {
              callback.onFailure(new EstimoteException(exception.getMessage()));
            }
          });
        } else {
          callback.onSuccess();
        }
      }

      @Override
      public void onAuthNeeded() {
        L.v(" RECEIVED DFU APP onAuthNeeded()");
        callback.onFailure(new EstimoteException("DFU gatt error 133"));
      }
    };
  }

  /**
   * Integer-divides the raw percent by the scaler and returns the sum over 100. Example with both
   * parts: bootloader at 100 stores 50, app at 45 stores 22, result 0.72. With only the app: app
   * at 45 gives 0.45.
   */
  private float increaseProgressAndGet(int progress, boolean bootloader) {
    if (bootloader) {
      bootloaderProgress = progress / mainProgressScaler;
    } else {
      appProgress = progress / mainProgressScaler;
    }

    return ((float) (bootloaderProgress + appProgress)) / 100;
  }
}
