/*
 * Collects the three cloud-authentication characteristics from discovered GATT services into a
 * UUID-keyed map, lets later reads replace entries, and reports whether the set is complete.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CloudAuthService extends BluetoothService {

    /**
     * Keyed by characteristic UUID; an entry holds null when the service lacks that
     * characteristic, since the lookup result is stored as is.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public void processGattServices(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            if (CLOUD_AUTH_SERVICE.equals(service.getUuid())) {
                characteristics.put(CLOUD_AUTH_LEVEL_CHAR, service.getCharacteristic(CLOUD_AUTH_LEVEL_CHAR));
                characteristics.put(CLOUD_AUTH_CHALLENGE_CHAR, service.getCharacteristic(CLOUD_AUTH_CHALLENGE_CHAR));
                characteristics.put(CLOUD_AUTH_VECTOR_CHANGE_CHAR, service.getCharacteristic(CLOUD_AUTH_VECTOR_CHANGE_CHAR));
            }
        }
    }

    public void update(BluetoothGattCharacteristic characteristic) {
        characteristics.put(characteristic.getUuid(), characteristic);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    public boolean isAvailable() {
        // Counts stored keys, so it turns true once processGattServices finds the cloud-auth
        // service, which adds exactly three.
        return characteristics.size() == 3;
    }
}
