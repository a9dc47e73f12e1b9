/*
 * Gathers the main beacon characteristics from discovered GATT services into a UUID-keyed map,
 * then serves lookups, updates and the battery level from it. When the temperature characteristic
 * exists, it also builds a separate characteristic with the same UUID, properties and permissions,
 * attaches it to that service with value 0xFFFF, and exposes it through its own getter. Byte-order
 * helpers reverse arrays either as a copy or in place.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EstimoteService extends BluetoothService {

    /**
     * Keyed by characteristic UUID; a missing characteristic is stored as a null value, which
     * getAvailableCharacteristics filters out.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGattCharacteristic temperatureReadTriggerCharacteristic;

    public void processGattServices(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            if (ESTIMOTE_SERVICE.equals(service.getUuid())) {
                characteristics.put(UUID_NORMAL_CHAR, service.getCharacteristic(UUID_NORMAL_CHAR));
                characteristics.put(UUID_MOTION_CHAR, service.getCharacteristic(UUID_MOTION_CHAR));
                characteristics.put(MAJOR_CHAR, service.getCharacteristic(MAJOR_CHAR));
                characteristics.put(MINOR_CHAR, service.getCharacteristic(MINOR_CHAR));
                characteristics.put(BATTERY_CHAR, service.getCharacteristic(BATTERY_CHAR));
                characteristics.put(POWER_CHAR, service.getCharacteristic(POWER_CHAR));
                characteristics.put(TEMP_CHAR, service.getCharacteristic(TEMP_CHAR));
                characteristics.put(ACCELEROMETER_STATE_CHAR, service.getCharacteristic(ACCELEROMETER_STATE_CHAR));
                characteristics.put(ACCELEROMETER_COUNTER_CHAR, service.getCharacteristic(ACCELEROMETER_COUNTER_CHAR));
                characteristics.put(ADVERTISING_INTERVAL_CHAR, service.getCharacteristic(ADVERTISING_INTERVAL_CHAR));
                characteristics.put(SERVICE_CONFIGURATION_CHAR, service.getCharacteristic(SERVICE_CONFIGURATION_CHAR));
                characteristics.put(EDDYSTONE_UID_NAMESPACE_CHAR, service.getCharacteristic(EDDYSTONE_UID_NAMESPACE_CHAR));
                characteristics.put(EDDYSTONE_UID_INSTANCE_CHAR, service.getCharacteristic(EDDYSTONE_UID_INSTANCE_CHAR));
                characteristics.put(EDDYSTONE_URL_CHAR, service.getCharacteristic(EDDYSTONE_URL_CHAR));
                characteristics.put(REAL_ID, service.getCharacteristic(REAL_ID));

                // Reads back from the map just filled, so this is the temperature characteristic
                // of the service currently being processed.
                final BluetoothGattCharacteristic tempChar = getCharacteristic(TEMP_CHAR);
                if (tempChar != null) {
                    temperatureReadTriggerCharacteristic = new BluetoothGattCharacteristic(tempChar.getUuid(), tempChar.getProperties(), tempChar.getPermissions());
                    tempChar.getService().addCharacteristic(temperatureReadTriggerCharacteristic);
                    // The trigger holds the two bytes 0xFF 0xFF; the original temperature
                    // characteristic stays in the map unchanged.
                    temperatureReadTriggerCharacteristic.setValue(new byte[]{(byte) 0xff, (byte) 0xff});
                }


            }
        }
    }

    public Integer getBatteryPercent() {
        BluetoothGattCharacteristic characteristic = characteristics.get(BATTERY_CHAR);
        // Example: a stored value starting with 0x64 gives 100; only the first byte is read, and
        // null is returned when the characteristic fails the readability check.
        return isCharacteristicReadable(characteristic) ? getUnsignedByte(characteristic.getValue()) : null;
    }

    public BluetoothGattCharacteristic getTemperatureReadTriggerCharacteristic() {
        return temperatureReadTriggerCharacteristic;
    }

    public void update(BluetoothGattCharacteristic characteristic) {
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        List<BluetoothGattCharacteristic> chars = new ArrayList<>(characteristics.values());
        // Drops every null entry left by characteristics absent from the service.
        chars.removeAll(Collections.singleton(null));
        // The REAL_ID characteristic is kept out of the returned list; if it was absent this
        // removes nothing.
        chars.remove(characteristics.get(REAL_ID));
        return chars;
    }

    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    private static int getUnsignedByte(byte[] bytes) {
        return unsignedByteToInt(bytes[0]);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    /**
     * Works on a copy, so the caller's array is left unchanged, e.g. {1, 2, 3} returns {3, 2, 1}.
     */
    public static byte[] reverseBytes(byte[] bytes) {
        byte[] dst = Arrays.copyOf(bytes, bytes.length);
        return reverseBytes(dst, 0, dst.length);
    }

    /**
     * Swaps pairs from both ends toward the middle in place and returns the same array; e.g. start
     * 1, count 3 turns {0, 1, 2, 3, 4} into {0, 3, 2, 1, 4}, while count 0 or 1 changes nothing.
     */
    static byte[] reverseBytes(byte[] bytes, int start, int count) {
        int i = start;
        int j = start + count - 1;
        while (j > i) {
            byte tmp = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = tmp;
            --j;
            ++i;
        }
        return bytes;
    }
}
