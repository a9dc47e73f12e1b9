/*
 * Runs an over-the-air firmware update for one beacon as a chain of asynchronous steps: fetch the
 * firmware list from Estimote Cloud, check the beacon (rebooting it if an update is needed),
 * download the hex images, optionally flash the rescue image after a 12 s wait, flash the app
 * image, then restore saved properties. Each step's success callback starts the next, and any
 * failure ends the chain through callback.onFailure. Progress is reported as a fraction from 0 to
 * 1. The check step stores bootloaderUpdateNeeded, propsToRestore and appVersion in fields that
 * the later steps read.
 */
package com.estimote.sdk.connection;

import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.connection.internal.ota.DoubleFirmwareFlush;
import com.estimote.sdk.connection.internal.ota.DownloadFirmware;
import com.estimote.sdk.connection.internal.ota.RebootDeviceIfUpdateNeeded;
import com.estimote.sdk.connection.internal.ota.RestoreBeaconProperties;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BeaconOta {

  private final Context context;
  private final MacAddress macAddress;

  /**
   * Wait before connecting for the bootloader flash; only flushBootloaderAndThenApp uses it, via
   * postDelayed.
   */
  private static final long BOOTLOADER_RECONNECT_DELAY_MILLIS =
      TimeUnit.SECONDS.toMillis(12);

  /**
   * Created with new Handler(), so it is bound to the looper of the thread that constructed this
   * object, whatever its name says; every step after the cloud fetch is posted to that thread.
   */
  private final Handler mainThreadHandler;
  private final Callback callback;

  /**
   * Set only in onUpdateNeeded, before the download starts, so updateBeacon and
   * startWithEraseAndReboot see the values from the current check.
   */
  private boolean bootloaderUpdateNeeded;
  /**
   * When null, flushApp reports success straight away; otherwise the properties are written back
   * after flashing.
   */
  private HashMap<UUID, Object> propsToRestore;
  /**
   * Version string of the app on the beacon, read by startWithEraseAndReboot for each flash.
   */
  private String appVersion;

  /**
   * Create new object that will be used to perform update. Updates will be downloaded automatically
   * from Estimote Cloud.
   *
   * @param context The application context.
   * @param macAddress The MAC address of the beacon that needs to be updated.
   * @param callback The callback that will be used for API callbacks.
   */
  public BeaconOta(Context context, MacAddress macAddress, Callback callback) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");

    // Android's Handler() needs a Looper on the constructing thread and throws if there is none.
    mainThreadHandler = new Handler();
  }

  /**
   * Starts update procedure.
   * Callback onSuccess() will be called at the end of whole process.
   */
  public void start() {
    L.v("Starting OTA procedure");
    // Returns at once; completion, progress and errors arrive only through callback.
    fetchFirmwares();
  }

  private void fetchFirmwares() {
    callback.onProgress(0, "Checking firmware status in Estimote Cloud");

    L.d("Fetching available firmwares in Estimote Cloud");
    // Server errors are wrapped in an EstimoteException and end the procedure here.
    InternalEstimoteCloud.getInstance().getFirmwareV1(macAddress, new CloudCallback<List<Firmware>>() {
      @Override
      public void success(List<Firmware> firmwares) {
        checkIfUpdateNeeded(firmwares);
      }

      @Override
      public void failure(EstimoteServerException e) {
        L.e("Could not fetch firmwares in Estimote Cloud", e);
        callback.onFailure(new EstimoteException("Could not check firmwares in Estimote Cloud", e));
      }
    });
  }

  private void checkIfUpdateNeeded(final List<Firmware> firmwares) {
    callback.onProgress(0.1f, "Checking if beacon needs update");

    L.v("Checking if update is needed");

    // Posting moves the device check onto the handler's thread, whatever thread delivered the
    // cloud result.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        new RebootDeviceIfUpdateNeeded(context, macAddress, firmwares,
            new RebootDeviceIfUpdateNeeded.RestartCallback() {

              @Override
              public void onUpdateNeeded(Firmware latestFirmware, boolean needBootloaderUpdate, String currentAppVersion, HashMap<UUID, Object> propsToRestoreAfterUpdate) {
                bootloaderUpdateNeeded = needBootloaderUpdate;
                propsToRestore = propsToRestoreAfterUpdate;
                appVersion = currentAppVersion;
                // The fields are assigned first because the download's callback goes on to
                // updateBeacon, which reads them.
                downloadFirmware(latestFirmware);
              }

              @Override
              public void onUpdateNotNeeded() {
                L.v("Beacon already has newest firmware");
                callback.onSuccess();
              }

              @Override
              public void onFailure(EstimoteException e) {
                L.e("Could not check if beacon needs update", e);
                callback.onFailure(new EstimoteException("Could not check if beacon needs update", e));
              }
            }).start();
      }
    });
  }

  private void downloadFirmware(final Firmware latestFirmware) {
    L.v("Downloading firmwares for a beacon");
    callback.onProgress(0.2f, "Downloading firmware for beacon");
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        new DownloadFirmware(latestFirmware, new DownloadFirmware.FirmwaresCallback() {
          @Override
          public void onSuccess(String rescueFirmwareHex, String firmwareHex) {
            updateBeacon(rescueFirmwareHex, firmwareHex);
          }

          @Override
          public void onFailure(EstimoteException e) {
            L.e("Could not download firmwares for a beacon", e);
            callback.onFailure(new EstimoteException("Could not download firmwares for a beacon", e));
          }
        }).start();
      }
    });
  }

  private void updateBeacon(String rescueFirmwareHex, String firmwareHex) {
    L.v("Starting to update beacon (bootloader update needed: " + bootloaderUpdateNeeded + ")");

    // Chooses the progress layout: with a bootloader update, the bootloader flash covers 0.25 to
    // 0.60 and the app flash covers 0.60 to 0.95. Without one, the app flash alone covers 0.25 to
    // 0.95; for example, inner progress 0.5 gives 0.25 + 0.70 × 0.5 = 0.60.
    if (bootloaderUpdateNeeded) {
      flushBootloaderAndThenApp(rescueFirmwareHex, firmwareHex);
    } else {
      flushApp(firmwareHex, 0.25f, 0.70f);
    }
  }

  private void flushBootloaderAndThenApp(final String rescueFirmwareHex,
                                         final String firmwareHex) {
    L.v("Flushing bootloader (waiting 12s before connection)");
    callback.onProgress(0.25f, "Flushing beacon's bootloader");
    // The rescue image is flashed only after BOOTLOADER_RECONNECT_DELAY_MILLIS has passed, and the
    // app image only after that flash succeeds.
    mainThreadHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        new DoubleFirmwareFlush(context, startWithEraseAndReboot(), macAddress, rescueFirmwareHex, new DoubleFirmwareFlush.Callback() {
          @Override
          public void onSuccess() {
            L.v("Bootloader flushed");
            // Continues at 0.60 with a 0.35 span, so a finished app flash reaches 0.95.
            flushApp(firmwareHex, 0.60f, 0.35f);
          }

          @Override
          public void onProgress(float progress) {
            // Maps inner progress into 0.25 to 0.60; for example, 0.5 gives 0.25 + 0.35 × 0.5 =
            // 0.425.
            callback.onProgress(0.25f + (0.35f * progress), "Flushing bootloader");
          }

          @Override
          public void onFailure(EstimoteException e) {
            L.e("Error while flushing bootloader", e);
            // The flush exception is passed on unwrapped.
            callback.onFailure(e);
          }
        }).start();
      }
    }, BOOTLOADER_RECONNECT_DELAY_MILLIS);
  }

  /**
   * Tells DoubleFirmwareFlush whether to begin with erase and reboot. It is true when appVersion
   * is at least "A2.0" under Maven ComparableVersion ordering, except that "B1.4" always gives
   * false. It is called again for each flash, so both flashes use the appVersion captured during
   * the check.
   */
  private boolean startWithEraseAndReboot() {
    com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion versionApp = new com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion(appVersion);
    com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion versionAppWithOldBootloader = new com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion("A2.0");
    return !appVersion.equals("B1.4") && versionApp.compareTo(versionAppWithOldBootloader) >= 0;
  }

  private void flushApp(final String firmwareHex, final float basePercent, final float percentForUpdate) {
    L.v("Flushing app");
    callback.onProgress(basePercent, "Flushing beacon's firmware");
    // Posted so the flush starts on the handler's thread; for the bootloader path this runs from
    // inside the previous flush's success callback.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        new DoubleFirmwareFlush(context, startWithEraseAndReboot(), macAddress, firmwareHex, new DoubleFirmwareFlush.Callback() {
          @Override
          public void onSuccess() {
                  // Success is reported only after properties are restored when there are any to
                  // restore.
                  if (propsToRestore == null) {
                    callback.onSuccess();
                  } else {
                    restoreBeaconSettings();
                  }
          }

          @Override
          public void onProgress(float progress) {
            // basePercent and percentForUpdate are captured per call, so the same method serves
            // both progress layouts.
            callback.onProgress(basePercent + (percentForUpdate * progress), "Flushing app");
          }

          @Override
          public void onFailure(EstimoteException e) {
            callback.onFailure(e);
          }
        }).start();
      }
    });
  }

  private void restoreBeaconSettings() {
    // Restoring runs as a separate posted step after the app flash has reported success.
    mainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        new RestoreBeaconProperties(context, macAddress, propsToRestore, new RestoreBeaconProperties.Callback() {

          @Override
          public void onSuccess() {
            callback.onSuccess();
          }

          @Override
          public void onFailure(EstimoteException e) {
            callback.onFailure(new EstimoteException("Cloud not restore beacon settings", e));
          }
        }).start();
      }
    });
  }

  /**
   * Simple interface that is used to inform users about state of update.
   */
  public interface Callback {
    /**
     * Will be called when whole update is completed and beacon is updated.
     */
    void onSuccess();

    /**
     * Will be called to inform about progress.
     * @param progress Progress in "percent" value, between 0 (0%) and 1.0 (100%).
     * @param message Text message that tells what is currently happening.
     */
    void onProgress(float progress, String message);

    /**
     * Will be called in case update failed.
     * @param exception Exception that describes what happened.
     */
    void onFailure(EstimoteException exception);
  }
}
