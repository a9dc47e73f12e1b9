/*
 * Keeps the OTA characteristics in a map keyed by UUID. processGattServices fills the map from the
 * discovered OTA service, update swaps in newer characteristic objects, and getCharacteristic
 * reads them back.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OtaService extends BluetoothService {

  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  public void processGattServices(List<BluetoothGattService> services) {
    for (BluetoothGattService service : services) {
      if (EstimoteUuid.OTA_SERVICE.equals(service.getUuid())) {
          // BluetoothGattService.getCharacteristic returns null when the service lacks that UUID,
          // so a missing characteristic is stored as a null value under its key.
          characteristics.put(EstimoteUuid.OTA_COMMAND, service.getCharacteristic(EstimoteUuid.OTA_COMMAND));
          characteristics.put(EstimoteUuid.OTA_RESPONSE, service.getCharacteristic(EstimoteUuid.OTA_RESPONSE));
          characteristics.put(EstimoteUuid.OTA_DATA, service.getCharacteristic(EstimoteUuid.OTA_DATA));
      }
    }
  }

  /**
   * Any UUID is accepted, not just the three OTA ones, so an update can add a new key as well as
   * replace an existing entry.
   */
  @Override
  public void update(BluetoothGattCharacteristic characteristic) {
      characteristics.put(characteristic.getUuid(), characteristic);
  }

  /**
   * Returns null both for a UUID never stored and for one stored with a null characteristic.
   */
  public BluetoothGattCharacteristic getCharacteristic(UUID characteristicUuid) {
      return characteristics.get(characteristicUuid);
  }
}
