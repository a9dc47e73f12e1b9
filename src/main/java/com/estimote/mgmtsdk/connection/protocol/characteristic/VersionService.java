/*
 * Tracks the software and hardware version characteristics of a connected device and decodes their
 * text. processGattServices records both from the version service after discovery, update replaces
 * only entries already recorded, and the string getters decode each cached value. isBootloader
 * tells a bootloader image from an application by the first letter of the software version.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.*;

/**
 * The software and hardware version characteristics. Software versions read like "A3.2.0" for an
 * application and "B1.4" for a bootloader.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VersionService extends BluetoothService {

  private final HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  public void processGattServices(List<BluetoothGattService> services) {
    for (BluetoothGattService service : services) {
      if (VERSION_SERVICE.equals(service.getUuid())) {
        characteristics.put(SOFTWARE_VERSION_CHAR, service.getCharacteristic(SOFTWARE_VERSION_CHAR));
        characteristics.put(HARDWARE_VERSION_CHAR, service.getCharacteristic(HARDWARE_VERSION_CHAR));
      }
    }
  }

  @Override
  public void update(BluetoothGattCharacteristic characteristic) {
    // Only keys set by processGattServices are replaced. An update that arrives before discovery,
    // or that carries another service's characteristic, changes nothing.
    if (characteristics.containsKey(characteristic.getUuid())) {
      characteristics.put(characteristic.getUuid(), characteristic);
    }
  }

  public boolean isAvailable() {
    return getSoftwareCharacteristic() != null && getHardwareCharacteristic() != null;
  }

  public BluetoothGattCharacteristic getSoftwareCharacteristic() {
    return characteristics.get(SOFTWARE_VERSION_CHAR);
  }

  public BluetoothGattCharacteristic getHardwareCharacteristic() {
    return characteristics.get(HARDWARE_VERSION_CHAR);
  }

  /** The version read last, without the NUL padding; null before the first read. */
  public String getSoftwareVersion() {
    return readString(getSoftwareCharacteristic());
  }

  public String getHardwareVersion() {
    return readString(getHardwareCharacteristic());
  }

  public boolean isBootloader() {
    String version = getSoftwareVersion();
    // "B1.4" gives true and "A3.2.0" gives false. A null version, from a characteristic that can't
    // be read yet, also gives false.
    return version != null && version.startsWith("B");
  }

  public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
    List<BluetoothGattCharacteristic> chars = new ArrayList<>(characteristics.values());
    // Entries stored as null, because the service lacked that characteristic, are dropped. Callers
    // therefore get only real characteristic objects.
    chars.removeAll(Collections.singleton(null));
    return chars;
  }

  private String readString(BluetoothGattCharacteristic characteristic) {
    // The bytes are decoded with the platform default charset. trim strips leading and trailing
    // characters up to space, which covers NUL padding.
    return isCharacteristicReadable(characteristic) ? new String(characteristic.getValue()).trim() : null;
  }
}
