/*
 * Implements the Protocol interface for devices whose properties are separate GATT
 * characteristics, with each property identified by its characteristic UUID. processServices must
 * run first: it rebuilds the characteristics map from the discovered services. After that, the
 * read, write and listener methods look up a characteristic by the property's id and pass the
 * operation to BlueRock. GATT errors come back as BluetoothException, and a property with no
 * characteristic fails with DeviceConnectionException, except in removePropertyListener, which
 * ignores it.
 */
package com.estimote.sdk.connection.internal.protocols.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.estimote.sdk.connection.exceptions.BluetoothException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public class CharacteristicsProtocol implements Protocol<UUID> {

  /**
   * Filled only by processServices. A value can be null when a known service lacks one of its
   * characteristics, because BluetoothGattService.getCharacteristic returns null for a missing
   * UUID.
   */
  public final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

  @Override
  public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
    // Clearing first keeps characteristics from an earlier service discovery from surviving into
    // this one.
    characteristics.clear();
    // Only the four services checked below add entries; each adds its fixed set of keys, and any
    // other service is skipped.
    for (BluetoothGattService service : services) {
      if (EstimoteUuid.VERSION_SERVICE.equals(service.getUuid())) {
        characteristics.put(EstimoteUuid.HARDWARE_VERSION_CHAR,
            service.getCharacteristic(EstimoteUuid.HARDWARE_VERSION_CHAR));
        characteristics.put(EstimoteUuid.SOFTWARE_VERSION_CHAR,
            service.getCharacteristic(EstimoteUuid.SOFTWARE_VERSION_CHAR));
      }
      if (EstimoteUuid.CLOUD_AUTH_SERVICE.equals(service.getUuid())) {
        characteristics.put(EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR,
            service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_LEVEL_CHAR));
        characteristics.put(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR,
            service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_CHALLENGE_CHAR));
        characteristics.put(EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR,
            service.getCharacteristic(EstimoteUuid.CLOUD_AUTH_VECTOR_CHANGE_CHAR));
      }
      if (EstimoteUuid.AUTH_SERVICE.equals(service.getUuid())) {
        characteristics.put(EstimoteUuid.AUTH_SEED_CHAR,
            service.getCharacteristic(EstimoteUuid.AUTH_SEED_CHAR));
        characteristics.put(EstimoteUuid.AUTH_VECTOR_CHAR,
            service.getCharacteristic(EstimoteUuid.AUTH_VECTOR_CHAR));
      }
      if (EstimoteUuid.ESTIMOTE_SERVICE.equals(service.getUuid())) {
        characteristics.put(EstimoteUuid.UUID_NORMAL_CHAR,
            service.getCharacteristic(EstimoteUuid.UUID_NORMAL_CHAR));
        characteristics.put(EstimoteUuid.UUID_MOTION_CHAR,
            service.getCharacteristic(EstimoteUuid.UUID_MOTION_CHAR));
        characteristics.put(EstimoteUuid.MAJOR_CHAR,
            service.getCharacteristic(EstimoteUuid.MAJOR_CHAR));
        characteristics.put(EstimoteUuid.MINOR_CHAR,
            service.getCharacteristic(EstimoteUuid.MINOR_CHAR));
        characteristics.put(EstimoteUuid.BATTERY_CHAR,
            service.getCharacteristic(EstimoteUuid.BATTERY_CHAR));
        characteristics.put(EstimoteUuid.POWER_CHAR,
            service.getCharacteristic(EstimoteUuid.POWER_CHAR));
        characteristics.put(EstimoteUuid.TEMP_CHAR,
            service.getCharacteristic(EstimoteUuid.TEMP_CHAR));
        characteristics.put(EstimoteUuid.ACCELEROMETER_STATE_CHAR,
            service.getCharacteristic(EstimoteUuid.ACCELEROMETER_STATE_CHAR));
        characteristics.put(EstimoteUuid.ACCELEROMETER_COUNTER_CHAR,
            service.getCharacteristic(EstimoteUuid.ACCELEROMETER_COUNTER_CHAR));
        characteristics.put(EstimoteUuid.ADVERTISING_INTERVAL_CHAR,
            service.getCharacteristic(EstimoteUuid.ADVERTISING_INTERVAL_CHAR));
        characteristics.put(EstimoteUuid.SERVICE_CONFIGURATION_CHAR,
            service.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR));
        characteristics.put(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR,
            service.getCharacteristic(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR));
        characteristics.put(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR,
            service.getCharacteristic(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR));
        characteristics.put(EstimoteUuid.EDDYSTONE_URL_CHAR,
            service.getCharacteristic(EstimoteUuid.EDDYSTONE_URL_CHAR));
        characteristics.put(EstimoteUuid.REAL_ID,
            service.getCharacteristic(EstimoteUuid.REAL_ID));
      }
    }
    // Counts keys, not non-null values, so any recognised service gives true even if it has none
    // of its characteristics. For example, a lone version service missing both version
    // characteristics adds two null entries and still returns true.
    return !characteristics.isEmpty();
  }

  @Override
  public void onDisconnected(BlueRock blueRock) {
    // no-op
  }

  /**
   * Tests for a non-null value, so a characteristic stored as null, because its service lacked it,
   * does not count as available.
   */
  @Override
  public boolean isAvailable(PropertyId<UUID> property) {
    return characteristics.get(property.id) != null;
  }

  @Override
  public void writeProperty(BlueRock blueRock, PropertyId<UUID> property, final byte[] newValue, final WriteCallback callback) {
    // A missing key and a stored null are handled the same way: both fail with "Characteristic not
    // found".
    final BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
    if (characteristic == null) {
      callback.onFailure(new DeviceConnectionException("Characteristic not found"));
      return;
    }
    // The new bytes are set on the shared characteristic object before the write, and they stay on
    // that object after the write.
    characteristic.setValue(newValue);
    blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic writtenCharacteristic) {
        // The written characteristic is ignored, so a successful write passes no data back.
        callback.onSuccess();
      }
      @Override
      public void onFailure(GattError error, int statusCode) {
        callback.onFailure(new BluetoothException(error, statusCode));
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
    blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // Passes on the bytes now held by the characteristic that BlueRock returns.
        callback.onSuccess(characteristic.getValue());
      }
      @Override
      public void onFailure(GattError error, int statusCode) {
        callback.onFailure(new BluetoothException(error, statusCode));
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
    // The listener gets the characteristic's current value each time BlueRock calls this
    // callback's onSuccess.
    blueRock.indicateCharacteristic(characteristic, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        listener.onSuccess(characteristic.getValue());
      }
      @Override
      public void onFailure(GattError error, int statusCode) {
        listener.onFailure(new BluetoothException(error, statusCode));
      }
    });
  }

  @Override
  public void removePropertyListener(BlueRock blueRock, PropertyId<UUID> property) {
    BluetoothGattCharacteristic characteristic = characteristics.get(property.id);
    if (characteristic == null) {
      // There is no callback to report to here, so a property without a characteristic is silently
      // ignored.
      return;
    }
    // Passing a null callback is the only step this method takes to drop the listener.
    blueRock.indicateCharacteristic(characteristic, null);
  }
}
