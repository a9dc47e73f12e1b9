/*
 * Runs a beacon firmware update as a chain of asynchronous steps, each started from the callback
 * of the step before: fetch the cloud firmware list for the MAC address, check on the beacon
 * whether an update is needed, download both hex images, flush the bootloader image when required,
 * flush the app image, then restore saved properties. Most steps are posted to a Handler bound to
 * the thread that built the object, so that thread needs a Looper. The update check stores the
 * bootloader flag, app version and properties in fields that later steps read. Each step reports a
 * progress fraction, and the chain ends in onSuccess or onFailure.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.MacAddress;
import org.apache.maven.artifact.versioning.ComparableVersion;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * For more info see {@link BeaconOta#start()}.
 */
public class BeaconOta {

  /**
   * Used only on the bootloader path; postDelayed waits 12 seconds on the handler's thread without
   * blocking it.
   */
  private static final long     BOOTLOADER_RECONNECT_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(12);

  private final Context         context;
  private final Handler         mainThreadHandler;
  private final MacAddress      macAddress;
  private final Callback        callback;

  // tracks update progress
  private boolean               bootloaderUpdateNeeded;
  /**
   * Set only in onUpdateNeeded and read by startWithEraseAndReboot, so it is non-null before any
   * flush starts.
   */
  private String                appVersion;
  /**
   * Null means nothing to restore, and success is reported right after the app flush; otherwise
   * restoreBeaconSettings runs last.
   */
  private HashMap<UUID, Object> propsToRestore;

  /**
   * Run OTA process.
   *
   * For more info see {@link BeaconOta#start()}.
   *
   * @param context  Context is used for connecting to the beacon.
   * @param macAddress Mac address of beacon to update.
   * @param callback Receives progress, success and failure of the update.
   */
  public BeaconOta(Context context, MacAddress macAddress, Callback callback) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");
    // Handler() binds to the Looper of the constructing thread, so every posted step runs there,
    // and building this on a thread without a Looper throws.
    mainThreadHandler = new Handler();
  }

  /**
   * Start BeaconOta process.
   *
   * You will be informed about progress using {@link com.estimote.mgmtsdk.feature.fu.ota.BeaconOta.Callback}.
   * There you will also get information when the update process is finish or when an error occurred.
   */
  public void start() {
    L.v("Starting OTA procedure");
    fetchFirmwares();
  }

  /**
   * Private step methods.
   *
   * They break the update process into smaller parts; their names tell what each step does.
   */

  private void fetchFirmwares() {
    // Progress milestones are 0, 0.1, 0.2 and 0.25, and the flush ranges then end at 0.95;
    // onSuccess is called without reporting 1.0 first.
    callback.onProgress(0.0f, "Checking firmware status in Estimote Cloud");
    L.d("Fetching available firmwares in Estimote Cloud");

    // The firmware list is looked up by MAC address, and cloud errors are wrapped with a step
    // message before reaching the caller.
    InternalEstimoteCloud.getInstance().getFirmwareV1(macAddress, new CloudCallback<List<Firmware>>() {

      @Override
      public void success(List<Firmware> firmwares) {
        checkIfUpdateNeeded(firmwares);
      }

      @Override
      public void failure(EstimoteCloudException cloudException) {
        L.e("Could not fetch firmwares in Estimote Cloud", cloudException);

        callback.onFailure(new EstimoteException("Could not check firmwares in Estimote Cloud", cloudException));
      }
    });
  }

  private void checkIfUpdateNeeded(final List<Firmware> firmwares) {
    callback.onProgress(0.1f, "Checking if beacon needs update");
    L.v("Checking if update is needed");

    // Posting moves the beacon check onto the handler's thread, whichever thread delivered the
    // cloud result.
    mainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        new RebootDeviceIfUpdateNeeded(context, macAddress, firmwares, new RebootDeviceIfUpdateNeeded.RestartCallback() {

          @Override
          public void onUpdateNeeded(Firmware latestFirmware, boolean bootloaderUpdateNeeded, String appVersion, HashMap<UUID, Object> propsToRestore) {
            // These fields must be set before downloadFirmware, because updateBeacon,
            // startWithEraseAndReboot and flushApp read them later.
            BeaconOta.this.bootloaderUpdateNeeded = bootloaderUpdateNeeded;
            BeaconOta.this.propsToRestore = propsToRestore;
            BeaconOta.this.appVersion = appVersion;

            downloadFirmware(latestFirmware);
          }

          @Override
          public void onUpdateNotNeeded() {
            L.v("Beacon already has newest firmware");
            // An up-to-date beacon counts as a finished update, with no download or flush.
            callback.onSuccess();
          }

          @Override
          public void onFailure(EstimoteException exception) {
            L.e("Could not check if beacon needs update", exception);
            callback.onFailure(new EstimoteException("Could not check if beacon needs update", exception));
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
          public void onFailure(EstimoteException exception) {
            L.e("Could not download firmwares for a beacon", exception);
            callback.onFailure(new EstimoteException("Could not download firmwares for a beacon", exception));
          }
        }).start();
      }
    });
  }

  private void updateBeacon(String rescueFirmwareHex, String firmwareHex) {
    L.v("Starting to update beacon (bootloader update needed: " + bootloaderUpdateNeeded + ")");
    // The bootloader flag from the update check picks the path; both paths end at 0.95 progress.
    if (bootloaderUpdateNeeded) {
      flushBootloaderAndThenApp(rescueFirmwareHex, firmwareHex);
    } else {
      // Without a bootloader step the app flush takes the 0.25 to 0.95 range: progress p is
      // reported as 0.25 + 0.7p, so p = 0.5 gives 0.6.
      flushApp(firmwareHex, 0.25f, 0.7f);
    }
  }

  private void flushBootloaderAndThenApp(final String rescueFirmwareHex, final String firmwareHex) {
    L.v("Flushing bootloader (waiting 12s before connection)");
    callback.onProgress(0.25f, "Flushing beacon's bootloader");

    mainThreadHandler.postDelayed(new Runnable() {

      @Override
      public void run() {
        new DoubleFirmwareFlush(context, startWithEraseAndReboot(), macAddress, rescueFirmwareHex, new DoubleFirmwareFlush.Callback() {

          @Override
          public void onSuccess() {
            L.v("Bootloader flushed");
            // The app flush continues where the bootloader range ended: 0.60 + 0.35p, so a
            // finished flush reports 0.95.
            flushApp(firmwareHex, 0.60f, 0.35f);
          }

          @Override
          public void onProgress(float progress) {
            // Maps bootloader progress p into 0.25 to 0.60; for example p = 0.4 gives 0.39.
            callback.onProgress(0.25f + 0.35f * progress, "Flushing bootloader");
          }

          @Override
          public void onFailure(EstimoteException exception) {
            L.e("Error while flushing bootloader", exception);
            // Flush failures are passed on unwrapped, unlike the cloud, check and download steps.
            callback.onFailure(exception);
          }
        }).start();
      }
    }, BOOTLOADER_RECONNECT_DELAY_MILLIS);
  }

  /**
   * Decides whether each flush starts with an erase and reboot: true when ComparableVersion orders
   * appVersion at or after A2.0, except for exactly B1.4, which is false through the equals check.
   * Requires appVersion to be set by onUpdateNeeded, because equals is called on it.
   */
  private boolean startWithEraseAndReboot() {
    ComparableVersion versionApp = new ComparableVersion(appVersion);
    ComparableVersion versionAppWithOldBootloader = new ComparableVersion("A2.0");

    return (!appVersion.equals("B1.4") && versionApp.compareTo(versionAppWithOldBootloader) >= 0);
  }

  /**
   * basePercent is reported at once, then flush progress p is scaled to basePercent +
   * percentForUpdate * p.
   */
  private void flushApp(final String firmwareHex, final float basePercent, final float percentForUpdate) {
    L.v("Flushing app");
    callback.onProgress(basePercent, "Flushing beacon's firmware");

    mainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        new DoubleFirmwareFlush(context, startWithEraseAndReboot(), macAddress, firmwareHex, new DoubleFirmwareFlush.Callback() {

          @Override
          public void onSuccess() {
            // The restore step runs only when the update check returned properties to put back.
            if (propsToRestore == null) {
              callback.onSuccess();
            } else {
              restoreBeaconSettings();
            }
          }

          @Override
          public void onProgress(float progress) {
            callback.onProgress(basePercent + (percentForUpdate * progress), "Flushing app");
          }

          @Override
          public void onFailure(EstimoteException exception) {
            callback.onFailure(exception);
          }
        }).start();
      }
    });
  }

  /**
   * Runs last, on the handler's thread; the beacon is reached again by MAC address, and failures
   * are wrapped with a step message.
   */
  private void restoreBeaconSettings() {
    mainThreadHandler.post(new Runnable() {

      @Override
      public void run() {
        new RestoreBeaconProperties(context, macAddress, propsToRestore, new RestoreBeaconProperties.Callback() {

          @Override
          public void onSuccess() {
            callback.onSuccess();
          }

          @Override
          public void onFailure(EstimoteException exception) {
            callback.onFailure(new EstimoteException("Cloud not restore beacon settings", exception));
          }
        }).start();
      }
    });
  }

  /**
   * For more info see {@link BeaconOta#start()}.
   */
  public interface Callback {

    void onSuccess();

    /**
     * @param status A string describing progress of the update procedure.
     * @param progress A number between 0 and 1.
     */
    void onProgress(float progress, String status);
    /**
     * Receives either a step exception wrapped with a message or, from the flush steps, the
     * exception unchanged.
     */
    void onFailure(EstimoteException exception);
  }
}
