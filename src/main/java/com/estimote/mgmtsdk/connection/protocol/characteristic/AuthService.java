/*
 * Holds the two authentication characteristics, seed and vector, found among a connected device's
 * GATT services, in a map keyed by UUID. processGattServices fills the map after service
 * discovery, and update swaps in a newer characteristic object. isAvailable tells callers whether
 * both are present before they use the getters.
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

/**
 * The seed and vector characteristics of the authentication that needs no cloud (see
 * BeaconAuthentication).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AuthService extends BluetoothService {

  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  public void processGattServices(List<BluetoothGattService> services) {
    for (BluetoothGattService service : services) {
      if (AUTH_SERVICE.equals(service.getUuid())) {
        // On Android, getCharacteristic returns null when the service lacks that characteristic.
        // The null is stored as is, and isAvailable then returns false.
        characteristics.put(AUTH_SEED_CHAR, service.getCharacteristic(AUTH_SEED_CHAR));
        characteristics.put(AUTH_VECTOR_CHAR, service.getCharacteristic(AUTH_VECTOR_CHAR));
      }
    }
  }

  @Override
  public void update(BluetoothGattCharacteristic characteristic) {
    // The characteristic is stored under its own UUID without any check that it belongs to this
    // service. The getters only ever look up the two auth UUIDs.
    characteristics.put(characteristic.getUuid(), characteristic);
  }

  public boolean isAvailable() {
    return getAuthSeedCharacteristic() != null && getAuthVectorCharacteristic() != null;
  }

  public BluetoothGattCharacteristic getAuthSeedCharacteristic() {
    return characteristics.get(AUTH_SEED_CHAR);
  }

  public BluetoothGattCharacteristic getAuthVectorCharacteristic() {
    return characteristics.get(AUTH_VECTOR_CHAR);
  }
}
