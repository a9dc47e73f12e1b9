/*
 * Keeps a map from characteristic UUID to the GATT characteristic objects found on a connected
 * device, and uses it to carry out reads, writes and indications through BlueRock. processServices
 * has to run first, because it rebuilds the map that the read, write and listener methods look up.
 * Only four services are searched, and each one contributes a fixed list of characteristic UUIDs.
 * GATT errors reach the caller's callback as BluetoothException. A missing characteristic makes
 * reads, writes and listener setup fail at once, before any request goes to the device.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.mgmtsdk.common.exceptions.BluetoothException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

/**
 * TargetApi only tells Android lint that the GATT calls here need API 18; it adds no check at
 * runtime.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CharacteristicsProtocol implements Protocol<UUID> {

    /**
     * Keyed by characteristic UUID. A value is null when one of the listed services lacks that
     * characteristic, because BluetoothGattService.getCharacteristic returns null in that case.
     */
    public final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    @Override
    public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
        // Clearing first means a new discovery drops all entries from the previous one. Services
        // other than the four checked below are skipped.
        characteristics.clear();
        for (BluetoothGattService service : services) {
            // If the list holds two services with the same UUID, the later service's
            // characteristics overwrite the earlier entries.
            if (VERSION_SERVICE.equals(service.getUuid())) {
                characteristics.put(
                        HARDWARE_VERSION_CHAR,
                        service.getCharacteristic(HARDWARE_VERSION_CHAR)
                );
                characteristics.put(
                        SOFTWARE_VERSION_CHAR,
                        service.getCharacteristic(SOFTWARE_VERSION_CHAR)
                );
            }

            if (CLOUD_AUTH_SERVICE.equals(service.getUuid())) {
                characteristics.put(
                        CLOUD_AUTH_LEVEL_CHAR,
                        service.getCharacteristic(CLOUD_AUTH_LEVEL_CHAR)
                );
                characteristics.put(
                        CLOUD_AUTH_CHALLENGE_CHAR,
                        service.getCharacteristic(CLOUD_AUTH_CHALLENGE_CHAR)
                );
                characteristics.put(
                        CLOUD_AUTH_VECTOR_CHANGE_CHAR,
                        service.getCharacteristic(CLOUD_AUTH_VECTOR_CHANGE_CHAR)
                );
            }

            if (AUTH_SERVICE.equals(service.getUuid())) {
                characteristics.put(
                        AUTH_SEED_CHAR,
                        service.getCharacteristic(AUTH_SEED_CHAR)
                );
                characteristics.put(
                        AUTH_VECTOR_CHAR,
                        service.getCharacteristic(AUTH_VECTOR_CHAR)
                );
            }

            if (ESTIMOTE_SERVICE.equals(service.getUuid())) {
                characteristics.put(
                        UUID_NORMAL_CHAR,
                        service.getCharacteristic(UUID_NORMAL_CHAR)
                );
                characteristics.put(
                        UUID_MOTION_CHAR,
                        service.getCharacteristic(UUID_MOTION_CHAR)
                );
                characteristics.put(
                        MAJOR_CHAR,
                        service.getCharacteristic(MAJOR_CHAR)
                );
                characteristics.put(
                        MINOR_CHAR,
                        service.getCharacteristic(MINOR_CHAR)
                );
                characteristics.put(
                        BATTERY_CHAR,
                        service.getCharacteristic(BATTERY_CHAR)
                );
                characteristics.put(
                        POWER_CHAR,
                        service.getCharacteristic(POWER_CHAR)
                );
                characteristics.put(
                        TEMP_CHAR,
                        service.getCharacteristic(TEMP_CHAR)
                );
                characteristics.put(
                        ACCELEROMETER_STATE_CHAR,
                        service.getCharacteristic(ACCELEROMETER_STATE_CHAR)
                );
                characteristics.put(
                        ACCELEROMETER_COUNTER_CHAR,
                        service.getCharacteristic(ACCELEROMETER_COUNTER_CHAR)
                );
                characteristics.put(
                        ADVERTISING_INTERVAL_CHAR,
                        service.getCharacteristic(ADVERTISING_INTERVAL_CHAR)
                );
                characteristics.put(
                        SERVICE_CONFIGURATION_CHAR,
                        service.getCharacteristic(SERVICE_CONFIGURATION_CHAR)
                );
                characteristics.put(
                        EDDYSTONE_UID_NAMESPACE_CHAR,
                        service.getCharacteristic(EDDYSTONE_UID_NAMESPACE_CHAR)
                );
                characteristics.put(
                        EDDYSTONE_UID_INSTANCE_CHAR,
                        service.getCharacteristic(EDDYSTONE_UID_INSTANCE_CHAR)
                );
                characteristics.put(
                        EDDYSTONE_URL_CHAR,
                        service.getCharacteristic(EDDYSTONE_URL_CHAR)
                );
                characteristics.put(
                        REAL_ID,
                        service.getCharacteristic(REAL_ID)
                );
            }
        }
        // Returns true once any of the four services matched, even if all of its characteristics
        // were null, because null values still count as map entries. Returns false when none of
        // the four services is present.
        return !characteristics.isEmpty();
    }

    /**
     * Does nothing, so the map keeps the last device's characteristics until processServices runs
     * again.
     */
    @Override
    public void onDisconnected(BlueRock blueRock) {

    }

    @Override
    public boolean isAvailable(PropertyId<UUID> property) {
        // Checks the value, not the key, so a characteristic whose service was present but which
        // itself was missing does not count as available.
        return characteristics.get(property.id) != null;
    }

    @Override
    public void writeProperty(BlueRock blueRock, PropertyId<UUID> property, byte[] data, final WriteCallback callback) {
        // A missing key and a null value both lead to the failure below, reported synchronously
        // before any GATT request.
        BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
        if (characteristic == null) {
            callback.onFailure(new DeviceConnectionException("Characteristic not found"));
            return;
        }
        // setValue changes the cached characteristic object, which is the same object that later
        // reads and writes for this UUID use.
        characteristic.setValue(data);
        blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(GattError gattError, int status) {
                // The BluetoothException keeps both the GATT error and the raw status.
                callback.onFailure(new BluetoothException(gattError, status));
            }
        });
    }

    @Override
    public void readProperty(BlueRock blueRock, PropertyId<UUID> property, final ReadCallback callback) {
        BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
        if (characteristic == null) {
            callback.onFailure(new DeviceConnectionException("Characteristic not found"));
            return;
        }
        // The bytes passed on are taken from the characteristic instance that BlueRock hands to
        // the success callback.
        blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                callback.onSuccess(characteristic.getValue());
            }

            @Override
            public void onFailure(GattError gattError, int status) {
                callback.onFailure(new BluetoothException(gattError, status));
            }
        });
    }

    @Override
    public void setPropertyListener(BlueRock blueRock, PropertyId<UUID> property, final ReadCallback listener) {
        BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
        if (characteristic == null) {
            listener.onFailure(new DeviceConnectionException("Characteristic not found"));
            return;
        }
        // Switches on indications through BlueRock. Each onSuccess forwards the characteristic's
        // current bytes to the listener, and each failure is wrapped like the reads and writes
        // above.
        blueRock.indicateCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                listener.onSuccess(characteristic.getValue());
            }

            @Override
            public void onFailure(GattError gattError, int status) {
                listener.onFailure(new BluetoothException(gattError, status));
            }
        });
    }

    @Override
    public void removePropertyListener(BlueRock blueRock, PropertyId<UUID> property) {
        BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
        if (characteristic == null) {
            return;
        }
        // Indications of this characteristic are switched off. A missing characteristic is ignored
        // silently, unlike the other operations, which report a failure.
        blueRock.disableAllNotifications(characteristic);
    }
}
