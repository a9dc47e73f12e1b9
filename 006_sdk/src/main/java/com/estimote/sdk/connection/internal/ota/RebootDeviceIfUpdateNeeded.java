/*
 * Connects to a beacon, reads its hardware and software version characteristics, and decides
 * whether a firmware update is needed, reporting the result through RestartCallback. When an
 * update is needed it writes a one-byte command to the OTA command characteristic and waits for
 * the device to drop the link. When none is needed it closes the link itself. onDisconnected turns
 * the flags set by checkIfUpdateNeeded into the final callback, which tells a requested reboot
 * apart from a plain close or an unexpected drop. For software versions starting with "A3.1.",
 * seven beacon properties are first overwritten with fixed values, and their earlier values are
 * handed back so the caller can restore them.
 */
package com.estimote.sdk.connection.internal.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.internal.BeaconPropertyConverters;
import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.EstimoteService;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.OtaService;
import com.estimote.sdk.connection.internal.VersionService;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RebootDeviceIfUpdateNeeded {

  /**
   * Used while the device runs its app: a version below this one means the bootloader must be
   * updated too. Versions are compared after dropping the first character, so "A3.1.4" becomes
   * 3.1.4, which is below 3.2.0.
   */
  public static final ComparableVersion OLDEST_APP_WITH_NEW_BOOTLOADER =
      new ComparableVersion("3.2.0");
  /**
   * Used while the device is in bootloader mode: a reported version below this one means the
   * bootloader itself needs updating.
   */
  public static final ComparableVersion NEW_BOOTLOADER_VERSION = new ComparableVersion("2.1.0");

  public interface RestartCallback {
    void onUpdateNeeded(
        Firmware firmware,
        boolean updateBootloader,
        String softwareVersion,
        HashMap<UUID, Object> propsToRestore
    );
    void onUpdateNotNeeded();
    void onFailure(EstimoteException error);
  }

  private final BeaconConnection connection;
  private final List<Firmware> firmwares;
  private final RestartCallback callback;
  private final Handler mainThreadHandler;
  /**
   * Both services are bound to the discovered GATT services in readCharacteristics, and
   * versionService also keeps the values read from the device.
   */
  private VersionService versionService = new VersionService();
  private OtaService otaService = new OtaService();

  /**
   * Set by checkIfUpdateNeeded and passed to onUpdateNeeded once the device disconnects after the
   * reboot command.
   */
  private Firmware latestFirmware;
  /**
   * Assigned only on the "A3.1." path in sendRebootAndErase; on other paths it is still null when
   * passed to onUpdateNeeded.
   */
  private HashMap<UUID, Object> propsToRestore;
  private boolean didSendRebootAndErase = false;
  private boolean didSendDisconnect = false;
  private boolean bootloaderUpdateNeeded = false;
  /**
   * Set by the failure paths that have already called onFailure, so that the later disconnect does
   * not report a second outcome.
   */
  private volatile boolean didReportFailure = false;

  public RebootDeviceIfUpdateNeeded(
      Context context, MacAddress macAddress, List<Firmware> firmwares, RestartCallback callback
  ) {
    // sendDisconnect, sendRebootAndErase and doSendRebootAndErase post their work to this
    // main-thread handler.
    this.mainThreadHandler = new Handler(context.getMainLooper());
    this.firmwares = firmwares;
    this.callback = callback;
    this.connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      @Override public void onAuthorized(BeaconInfo info) {
      }

      @Override public void onConnected(BeaconInfo info) {
        // Version reads start only once the connection reports itself connected, using the
        // BlueRock object taken from that connection.
        readCharacteristics(Hacks.extractBlueRockFromConnection(connection));
      }

      @Override public void onAuthenticationError(EstimoteDeviceException error) {
        callback.onFailure(error);
      }

      @Override public void onDisconnected() {
        if (didReportFailure) {
          return;
        }
        // A disconnect after the reboot command is the expected success path for an update, so the
        // outcome is reported from here rather than from the write callback.
        if (didSendRebootAndErase) {
          callback.onUpdateNeeded(
              latestFirmware,
              bootloaderUpdateNeeded,
              versionService.getSoftwareVersion(),
              propsToRestore
          );
        } else if (didSendDisconnect) {
          callback.onUpdateNotNeeded();
        } else {
          // Neither flag is set, so the link dropped before any decision was sent.
          callback.onFailure(new EstimoteException(
              "Unexpected disconnect while sending restart command"));
        }
      }
    });
  }

  public void start() {
    L.v("Determining update scheme");
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  /**
   * Both services must bind to the discovered GATT services before their characteristics are
   * looked up below.
   */
  private void readCharacteristics(final BlueRock blueRock) {
    otaService.processGattServices(blueRock.services);
    versionService.processGattServices(blueRock.services);

    BlueRock.OperationCallback mCallback = new BlueRock.OperationCallback() {
      final AtomicBoolean didSentFailure = new AtomicBoolean(false);
      // One read for hardware and one for software. Whichever success arrives second brings the
      // counter to 0 and triggers the decision, whatever order the reads finish in.
      final AtomicInteger characteristicsToRead = new AtomicInteger(2);

      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        versionService.update(characteristic);

        if (characteristicsToRead.decrementAndGet() == 0) {
          checkIfUpdateNeeded(blueRock);
        }
      }

      @Override public void onFailure() {
        // Only the first failed read is reported, so if both reads fail the caller still gets one
        // onFailure.
        if (! didSentFailure.get()) {
          didReportFailure = true;
          callback.onFailure(new EstimoteException(
              "Could not read software/hardware char while sending restart command"));
          didSentFailure.set(true);
          // didReportFailure is already true, so the disconnect this close causes stays silent.
          sendDisconnect(blueRock);
        }
      }
    };

    blueRock.readCharacteristic(versionService.getHardwareCharacteristic(), mCallback);
    blueRock.readCharacteristic(versionService.getSoftwareCharacteristic(), mCallback);
  }

  private void checkIfUpdateNeeded(final BlueRock blueRock) {
    L.v("Beacon in firmware: " + versionService.getSoftwareVersion());

    // Picks the first firmware whose hardware field matches, ignoring case; null if none matches.
    latestFirmware = findFirmwareForHardware(versionService.getHardwareVersion());

    if (latestFirmware == null) {
      didReportFailure = true;
      callback.onFailure(new EstimoteException(
          "Not found firmware for hardware: " + versionService.getHardwareVersion()));
      sendDisconnect(blueRock);
    }
    // update bootloader if necessary
    else if (isBootloaderUpdateNeeded()) {
      // Both flags are read later in onDisconnected; bootloaderUpdateNeeded is passed through as
      // onUpdateNeeded's updateBootloader argument.
      bootloaderUpdateNeeded = true;
      didSendRebootAndErase = true;
      sendRebootAndErase(blueRock);
    }
    // in bootloader mode - run OTA
    else if (versionService.isBootloader()) {
      didSendRebootAndErase = true;
      sendRebootAndErase(blueRock);
    }
    // different app versions - run OTA
    else if (! latestFirmware.software.equalsIgnoreCase(versionService.getSoftwareVersion())) {
      didSendRebootAndErase = true;
      sendRebootAndErase(blueRock);
    }
    else {
      // The flag is set before the close is posted, so onDisconnected sees it and reports
      // onUpdateNotNeeded.
      didSendDisconnect = true;
      sendDisconnect(blueRock);
    }
  }

  private boolean isBootloaderUpdateNeeded() {
    final ComparableVersion firmwareVersion =
        new ComparableVersion(versionService.getSoftwareVersion().substring(1));

    // Example: in app mode, "A3.1.4" gives 3.1.4 < 3.2.0, so true; "A3.2.0" is equal, not lower,
    // so false.
    return (versionService.isBootloader()
        && firmwareVersion.compareTo(NEW_BOOTLOADER_VERSION) < 0)
        || (! versionService.isBootloader()
        && firmwareVersion.compareTo(OLDEST_APP_WITH_NEW_BOOTLOADER) < 0);
  }

  private void sendDisconnect(final BlueRock blueRock) {
    mainThreadHandler.post(new Runnable() {
      @Override public void run() {
        blueRock.close();
      }
    });
  }

  private void sendRebootAndErase(final BlueRock blueRock) {
    L.v("Sending reboot & erase command");

    mainThreadHandler.post(new Runnable() {
      @Override public void run() {
        // On this path all seven property writes must succeed before the reboot command goes out;
        // if any fails, the command is not sent.
        if (versionService.getSoftwareVersion().startsWith("A3.1.")) {
          // The returned map is filled from values read before the writes are issued, so it holds
          // the pre-write properties.
          propsToRestore = app31xWorkaround(new BeaconConnection.WriteCallback() {
            @Override public void onSuccess() {
              doSendRebootAndErase(blueRock);
            }

            @Override public void onError(EstimoteDeviceException error) {
              didReportFailure = true;
              callback.onFailure(new EstimoteException(
                  "Could not perform update step for app 3.1.x", error));
            }
          });
        } else {
          doSendRebootAndErase(blueRock);
        }
      }
    });
  }

  private void doSendRebootAndErase(final BlueRock blueRock) {
    mainThreadHandler.post(new Runnable() {
      @Override public void run() {
        BluetoothGattCharacteristic restartCmd = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
        // The characteristic's value is replaced with the single byte 0x01 before the write.
        restartCmd.setValue(new byte[]{ 0x01 });
        blueRock.writeCharacteristic(restartCmd, new BlueRock.OperationCallback() {
          @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
            // ignore, `onDisconnected` will finish the operation
          }

          @Override public void onFailure() {
            didReportFailure = true;
            callback.onFailure(new EstimoteException("Failed to send restart command"));
          }
        });
      }
    });
  }

  /**
   * Writes fixed values to all beacon properties of a 3.1.x device
   * and returns the values they had before.
   */
  private HashMap<UUID, Object> app31xWorkaround(final BeaconConnection.WriteCallback writeCallback) {
    // The seven accessor values are read before any write below is issued.
    final BeaconNoCloudConnection noCloudConnection = Hacks.extractNoCloudConnection(connection);
    HashMap<UUID, Object> oldProperties = new HashMap<>();
    oldProperties.put(EstimoteUuid.MAJOR_CHAR, noCloudConnection.major().get());
    oldProperties.put(EstimoteUuid.MINOR_CHAR, noCloudConnection.minor().get());
    oldProperties.put(EstimoteUuid.UUID_NORMAL_CHAR, noCloudConnection.proximityUuid().get());
    oldProperties.put(EstimoteUuid.UUID_MOTION_CHAR, noCloudConnection.motionUuid().get());
    oldProperties.put(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, noCloudConnection.eddystoneNamespace().get());
    oldProperties.put(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, noCloudConnection.eddystoneInstance().get());
    oldProperties.put(EstimoteUuid.EDDYSTONE_URL_CHAR, noCloudConnection.eddystoneUrl().get());

    final BlueRock mBlueRock = noCloudConnection.blueRock;
    final EstimoteService mService = noCloudConnection.estimoteService;
    BlueRock.OperationCallback mCallback = new BlueRock.OperationCallback() {
      // Seven matches the seven writeLowLevel calls below, so writeCallback.onSuccess fires only
      // after every write has succeeded.
      AtomicInteger counter = new AtomicInteger(7);
      boolean didSendError = false;

      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        if (counter.decrementAndGet() == 0) {
          writeCallback.onSuccess();
        }
      }

      @Override public void onFailure() {
        // Only the first failed write is reported; later failures and any further successes do not
        // call writeCallback again.
        if (!didSendError) {
          didSendError = true;
          writeCallback.onError(
              new EstimoteDeviceException(-3, "Could not change property (3.1.x)"));
        }
      }
    };

    // Writes are issued back to back, and all of them share mCallback and its counter.
    writeLowLevel(mBlueRock, mService, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, 0x4911, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, 0x2001, mCallback);
    writeLowLevel(
        mBlueRock,
        mService,
        EstimoteUuid.UUID_NORMAL_CHAR,
        BeaconPropertyConverters.UUID_CONVERTER,
        UUID.fromString("48601148-0168-0029-FCD0-00217F22D202"),
        mCallback
    );
    writeLowLevel(
        mBlueRock,
        mService,
        EstimoteUuid.UUID_MOTION_CHAR,
        BeaconPropertyConverters.UUID_CONVERTER,
        UUID.fromString("11600168-0029-FCD0-0D49-0C48C860FEE7"),
        mCallback
    );
    writeLowLevel(
        mBlueRock,
        mService,
        EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR,
        BeaconPropertyConverters.EDDYSTONE_NAMESPACE,
        "00044001E4004001E500",
        mCallback
    );
    writeLowLevel(
        mBlueRock,
        mService,
        EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR,
        BeaconPropertyConverters.EDDYSTONE_INSTANCE,
        "E000ED0005FA",
        mCallback
    );
    writeLowLevel(
        mBlueRock,
        mService,
        EstimoteUuid.EDDYSTONE_URL_CHAR,
        BeaconPropertyConverters.EDDYSTONE_INSTANCE,
        "0003f809",
        mCallback
    );

    return oldProperties;
  }

  private <T> void writeLowLevel(
      BlueRock blueRock,
      EstimoteService service,
      UUID charUuid,
      DeviceProperty.Converter<T> converter,
      T value,
      BlueRock.OperationCallback callback
  ) {
    // The converter receives the characteristic's current bytes along with the new value and
    // builds the payload from both.
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
    characteristic.setValue(converter.toBytes(characteristic.getValue(), value));
    blueRock.writeCharacteristic(characteristic, callback);
  }

  /**
   * The list order decides which entry wins when more than one matches.
   */
  private Firmware findFirmwareForHardware(String hardwareVersion) {
    for (Firmware firmware : firmwares) {
      if (hardwareVersion.equalsIgnoreCase(firmware.hardware)) {
        return firmware;
      }
    }

    return null;
  }
}
