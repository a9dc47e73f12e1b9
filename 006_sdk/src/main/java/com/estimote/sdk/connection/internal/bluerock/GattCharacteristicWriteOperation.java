package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Queued write carrying the value captured when it was queued.
 */
public class GattCharacteristicWriteOperation implements GattOperation {

  private final BluetoothGattCharacteristic characteristic;
  private final BlueRock.OperationCallback callback;
  private final byte[] value;

  public GattCharacteristicWriteOperation(BluetoothGattCharacteristic characteristic, BlueRock.OperationCallback callback, byte[] value) {
    this.characteristic = characteristic;
    this.callback = callback;
    this.value = value;
  }

  @Override
  public void execute(BluetoothGatt gatt) {
    // Sets the value at execution time, since other operations may have changed the shared
    // characteristic in between.
    characteristic.setValue(value);
    gatt.writeCharacteristic(characteristic);
  }

  public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onSuccess(characteristic);
    } else {
      callback.onFailure();
    }
  }
}
