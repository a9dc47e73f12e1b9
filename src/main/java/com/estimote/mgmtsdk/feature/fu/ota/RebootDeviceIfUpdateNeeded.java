/*
 * Connects to a beacon, reads its hardware and software versions, and decides whether it must be
 * put into update mode. start() authenticates, and onConnected reads both version characteristics.
 * checkIfUpdateNeeded then matches the hardware against the firmware list and either writes the
 * OTA command or just closes the link; the command is written after a property rewrite for A3.1.x
 * software. Flags set along the way are read in onDisconnected, which turns the disconnect into
 * the final callback. The close and the command write are posted to the main thread.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import org.apache.maven.artifact.versioning.ComparableVersion;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.characteristic.OtaService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.VersionService;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.KITKAT)
class RebootDeviceIfUpdateNeeded {

    /**
     * Thresholds for isBootloaderUpdateNeeded: the first applies to app software, the second to a
     * device reporting bootloader mode.
     */
    public static final ComparableVersion OLDEST_APP_WITH_NEW_BOOTLOADER = new ComparableVersion("3.2.0");
    public static final ComparableVersion NEW_BOOTLOADER_VERSION = new ComparableVersion("2.1.0");
    private final BeaconConnection connection;
    private final List<Firmware> firmwares;
    private final RestartCallback callback;
    private final Handler mainThreadHandler;

    /**
     * Both services are filled from the discovered GATT services in readCharacteristics before any
     * getter is used.
     */
    private VersionService versionService = new VersionService();
    private OtaService otaService = new OtaService();

    /**
     * These flags carry the decision to onDisconnected. Reboot-and-erase and plain disconnect are
     * set just before posting the matching action, and didReportFailure silences an outcome once a
     * failure was already sent.
     */
    private boolean didSendRebootAndErase = false;
    private boolean didSendDisconnect = false;
    private boolean bootloaderUpdateNeeded = false;
    private boolean didReportFailure = false;

    /**
     * Values read just before the A3.1.x overwrite. It stays null for every other software
     * version.
     */
    private HashMap<UUID, Object> propsToRestore;
    private Firmware latestFirmware;

    public RebootDeviceIfUpdateNeeded(Context context,
                                      MacAddress address,
                                      List<Firmware> firmwares,
                                      RestartCallback callback) {
        // Runnables posted here run on the main thread's looper.
        mainThreadHandler = new Handler(context.getMainLooper());

        this.firmwares = firmwares;
        this.callback = callback;

        connection = new BeaconConnection(context, address, new BeaconConnection.ConnectionCallback() {
            @Override
            public void onAuthorized(BeaconInfo beaconInfo) {
            }
            @Override
            public void onConnected(BeaconInfo beaconInfo) {
                // The reads run on the BlueRock pulled from the connection by reflection.
                readCharacteristics(Hacks.extractBlueRockFromConnection(connection));
            }
            @Override
            public void onAuthenticationError(EstimoteDeviceException e) {
                callback.onFailure(e);
            }
            @Override
            public void onDisconnected() {
                // A disconnect after reboot-and-erase, with no failure reported, means the device
                // went into update mode. It passes on what was found together with the saved
                // property values, which are null unless the 3.1.x step ran.
                if (didSendRebootAndErase && !didReportFailure) {
                    callback.onUpdateNeeded(latestFirmware,
                            bootloaderUpdateNeeded,
                            versionService.getSoftwareVersion(),
                            propsToRestore);
                } else if (didSendDisconnect) {
                    // Reached after checkIfUpdateNeeded found the software up to date and closed
                    // the link.
                    callback.onUpdateNotNeeded();
                } else if (!didReportFailure) {
                    // Any other disconnect that comes before a failure was reported, for example
                    // one during the version reads, counts as unexpected.
                    callback.onFailure(new EstimoteException(
                            "Unexpected disconnect while sending restart command"));
                }
            }
        });
    }

    public void start() {
        L.v("Determining update scheme");
        // Set before authenticate() so that the flag is in place when the connection completes.
        Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
        connection.authenticate();
    }

    private void readCharacteristics(final BlueRock connection) {
        otaService.processGattServices(connection.services);
        versionService.processGattServices(connection.services);

        // This local shadows the callback field, which is why the failure path qualifies it with
        // RebootDeviceIfUpdateNeeded.this.
        BlueRock.OperationCallback<BluetoothGattCharacteristic> callback = new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            final AtomicBoolean didSentFailure = new AtomicBoolean(false);
            // 2 matches the two reads issued below, and one callback object serves both.
            final AtomicInteger characteristicsToRead = new AtomicInteger(2);
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                versionService.update(characteristic);
                // Only the second successful read, whichever finishes last, starts the decision.
                if (characteristicsToRead.decrementAndGet() == 0) {
                    checkIfUpdateNeeded(connection);
                }
            }
            @Override
            public void onFailure(GattError gattError, int status) {
                // A second failed read is ignored, so the failure is reported and the link closed
                // once.
                if (!didSentFailure.get()) {
                    RebootDeviceIfUpdateNeeded.this.callback.onFailure(new EstimoteException(
                            "Could not read software/hardware char while sending restart command"));
                    didSentFailure.set(true);
                    // Marks the failure so that the disconnect caused by sendDisconnect reports
                    // nothing further.
                    didReportFailure = true;
                    sendDisconnect(connection);
                }
            }
        };

        connection.readCharacteristic(versionService.getHardwareCharacteristic(), callback);
        connection.readCharacteristic(versionService.getSoftwareCharacteristic(), callback);
    }

    private void checkIfUpdateNeeded(BlueRock blueRock) {
        L.v("Beacon in firmware: " + versionService.getSoftwareVersion());

        // Takes the first firmware whose hardware matches, ignoring case, or null.
        latestFirmware = findFirmwareForHardware(versionService.getHardwareVersion());

        if (latestFirmware == null) {
            callback.onFailure(new EstimoteException(
                    "Not found firmware for hardware: " + versionService.getHardwareVersion()));
            didReportFailure = true;
            sendDisconnect(blueRock);
        } else if (isBootloaderUpdateNeeded()) {
            bootloaderUpdateNeeded = true;
            didSendRebootAndErase = true;
            sendRebootAndErase(blueRock);
        } else if (versionService.isBootloader()) {
            didSendRebootAndErase = true;
            sendRebootAndErase(blueRock);
        } else if (!latestFirmware.software.equalsIgnoreCase(versionService.getSoftwareVersion())) {
            didSendRebootAndErase = true;
            sendRebootAndErase(blueRock);
        } else {
            didSendDisconnect = true;
            sendDisconnect(blueRock);
        }
    }

    private boolean isBootloaderUpdateNeeded() {
        // Drops the first character before comparing, so "A3.1.2" is compared as "3.1.2".
        ComparableVersion firmwareVersion = new ComparableVersion(versionService.getSoftwareVersion().substring(1));
        // && binds tighter than ||. For example, app "A3.1.2" is below 3.2.0, so this returns
        // true, and app "A3.2.0" returns false.
        return versionService.isBootloader() && firmwareVersion.compareTo(NEW_BOOTLOADER_VERSION) < 0 ||
                !versionService.isBootloader() && firmwareVersion.compareTo(OLDEST_APP_WITH_NEW_BOOTLOADER) < 0;
    }

    private void sendDisconnect(final BlueRock blueRock) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The close leads to onDisconnected, which reports the outcome from the flags.
                blueRock.close();
            }
        });
    }

    private void sendRebootAndErase(final BlueRock blueRock) {
        L.v("Sending reboot & erase command");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // For A3.1.x software, seven properties are overwritten and their old values kept
                // before the command is sent.
                if (versionService.getSoftwareVersion().startsWith("A3.1.")) {
                    propsToRestore = app31xWorkaround(new BeaconConnection.WriteCallback() {
                        @Override
                        public void onSuccess() {
                            // Runs only after all seven property writes succeed.
                            doSendRebootAndErase(blueRock);
                        }
                        @Override
                        public void onError(EstimoteDeviceException e) {
                            // No command is sent. Because didReportFailure is set, a later
                            // disconnect adds no callback.
                            didReportFailure = true;
                            callback.onFailure(new EstimoteException(
                                    "Could not perform update step for app 3.1.x", e));
                        }
                    });
                } else {
                    doSendRebootAndErase(blueRock);
                }
            }
        });
    }

    private void doSendRebootAndErase(final BlueRock blueRock) {
        // Posted so that the write runs on the main thread, whatever thread calls this (including
        // a write callback).
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic otaCommand = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
                // One-byte command to OTA_COMMAND. Its onSuccess is empty, because the result is
                // taken from the disconnect that follows.
                otaCommand.setValue(new byte[] { 0x01 });
                blueRock.writeCharacteristic(otaCommand, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                    }
                    @Override
                    public void onFailure(GattError gattError, int status) {
                        // Setting the flag keeps a later disconnect from also reporting
                        // onUpdateNeeded.
                        didReportFailure = true;
                        callback.onFailure(new EstimoteException("Failed to send restart command"));
                    }
                });
            }
        });
    }

    private HashMap<UUID, Object> app31xWorkaround(final BeaconConnection.WriteCallback writeCallback) {
        final BeaconNoCloudConnection noCloudConnection = Hacks.extractNoCloudConnection(connection);

        // Current values from the inner connection's property objects, keyed by characteristic
        // UUID, for the caller to restore.
        final HashMap<UUID, Object> previousValues = new HashMap<UUID, Object>();
        previousValues.put(EstimoteUuid.MAJOR_CHAR, noCloudConnection.major().get());
        previousValues.put(EstimoteUuid.MINOR_CHAR, noCloudConnection.minor().get());
        previousValues.put(EstimoteUuid.UUID_NORMAL_CHAR, noCloudConnection.proximityUuid().get());
        previousValues.put(EstimoteUuid.UUID_MOTION_CHAR, noCloudConnection.motionUuid().get());
        previousValues.put(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, noCloudConnection.eddystoneNamespace().get());
        previousValues.put(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, noCloudConnection.eddystoneInstance().get());
        previousValues.put(EstimoteUuid.EDDYSTONE_URL_CHAR, noCloudConnection.eddystoneUrl().get());

        BlueRock.OperationCallback catchAllCallback = new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            // Starts at 7, one per writeLowLevel call below, so writeCallback.onSuccess fires only
            // when every write succeeds.
            AtomicInteger counter = new AtomicInteger(7);
            boolean didSendError = false;
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                if (counter.decrementAndGet() == 0) {
                    writeCallback.onSuccess();
                }
            }
            @Override
            public void onFailure(GattError gattError, int status) {
                // Reports only the first failed write, so the caller gets a single onError.
                if (!didSendError) {
                    didSendError = true;
                    writeCallback.onError(new EstimoteDeviceException(-3, "Could not change property (3.1.x)"));
                }
            }
        };

        BlueRock blueRock = noCloudConnection.blueRock;
        EstimoteService estimoteService = noCloudConnection.estimoteService;
        // Each write reuses catchAllCallback, and all seven are issued without waiting for one
        // another.
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, 0x4911, catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, 0x2001, catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_NORMAL_CHAR, BeaconPropertyConverters.UUID_CONVERTER, UUID.fromString("48601148-0168-0029-FCD0-00217F22D202"), catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_MOTION_CHAR, BeaconPropertyConverters.UUID_CONVERTER, UUID.fromString("11600168-0029-FCD0-0D49-0C48C860FEE7"), catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, BeaconPropertyConverters.EDDYSTONE_NAMESPACE, "00044001E4004001E500", catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, "E000ED0005FA", catchAllCallback);
        writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_URL_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, "0003f809", catchAllCallback);

        return previousValues;
    }

    private <T> void writeLowLevel(BlueRock blueRock,
                                   EstimoteService estimoteService,
                                   UUID charUuid,
                                   DeviceProperty.Converter<T> converter,
                                   T value,
                                   BlueRock.OperationCallback opCallback) {
        BluetoothGattCharacteristic characteristic = estimoteService.getCharacteristic(charUuid);
        // The converter gets the characteristic's current bytes and the new value, and returns the
        // bytes to write.
        characteristic.setValue(converter.toBytes(characteristic.getValue(), value));
        blueRock.writeCharacteristic(characteristic, opCallback);
    }

    /**
     * Linear search over the given list. An empty list gives null, which checkIfUpdateNeeded
     * reports as a failure.
     */
    private Firmware findFirmwareForHardware(String hardware) {
        for (Firmware firmware : firmwares) {
            if (hardware.equalsIgnoreCase(firmware.hardware)) {
                return firmware;
            }
        }
        return null;
    }

    /**
     * onUpdateNeeded passes the matched firmware, whether the bootloader needs updating, the read
     * software version, and the saved properties or null.
     */
    public interface RestartCallback {
        void onUpdateNeeded(Firmware latestFirmware,
                            boolean bootloaderUpdateNeeded,
                            String softwareVersion,
                            HashMap<UUID, Object> propsToRestore);
        void onUpdateNotNeeded();
        void onFailure(EstimoteException e);
    }

}
