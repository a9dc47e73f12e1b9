/*
 * Caches the cloud authentication characteristics of a connected device, keyed by UUID.
 * processGattServices fills the cache from the discovered service list, update replaces an entry
 * when a characteristic changes, and getCharacteristic reads one back. isAvailable tells whether
 * the service was found.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CloudAuthService extends BluetoothService {

    /**
     * Keyed by characteristic UUID; getCharacteristic returns null for any UUID not stored.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public void processGattServices(List<BluetoothGattService> services) {

        for (BluetoothGattService service : services) {
            if (EstimoteUuid.CLOUD_AUTH_SERVICE.equals(service.getUuid())) {

                characteristics.put(
                        EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR,
                        service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR)
                );
                characteristics.put(
                        EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR,
                        service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR)
                );
                characteristics.put(
                        EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR,
                        service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR)
                );
            }
        }
    }

    @Override
    public void update(BluetoothGattCharacteristic characteristic) {
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    public boolean isAvailable() {
        // Three matches the keys processGattServices stores for a matching service; an empty list,
        // or one without that service, leaves the count below three.
        return characteristics.size() == 3;
    }
}
