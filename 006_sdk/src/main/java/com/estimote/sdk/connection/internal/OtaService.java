/*
 * Caches the OTA command, response and data characteristics from a discovered GATT service list,
 * keyed by UUID; update later replaces an entry with a newer characteristic object.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class OtaService implements BluetoothService {


  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  public void processGattServices(List<BluetoothGattService> services) {
    for (BluetoothGattService service : services) {
      if (EstimoteUuid.OTA_SERVICE.equals(service.getUuid())) {
        // If the service lacks one of these, null is stored under its UUID.
        characteristics.put(EstimoteUuid.OTA_COMMAND, service.getCharacteristic(EstimoteUuid.OTA_COMMAND));
        characteristics.put(EstimoteUuid.OTA_RESPONSE, service.getCharacteristic(EstimoteUuid.OTA_RESPONSE));
        characteristics.put(EstimoteUuid.OTA_DATA, service.getCharacteristic(EstimoteUuid.OTA_DATA));
      }
    }
  }

  @Override
  public void update(BluetoothGattCharacteristic characteristic) {
    // Accepts any UUID, not only the OTA ones, and overwrites an earlier entry.
    characteristics.put(characteristic.getUuid(), characteristic);
  }

  public BluetoothGattCharacteristic getCharacteristic(UUID characteristicUuid) {
    // Returns null until processGattServices has seen the OTA service.
    return characteristics.get(characteristicUuid);
  }
}
