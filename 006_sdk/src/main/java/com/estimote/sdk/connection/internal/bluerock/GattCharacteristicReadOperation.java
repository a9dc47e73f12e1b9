package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Queued read; the result arrives later through onRead from the GATT callback.
 */
public class GattCharacteristicReadOperation implements GattOperation {

  private final BluetoothGattCharacteristic characteristic;
  private final BlueRock.OperationCallback callback;

  public GattCharacteristicReadOperation(BluetoothGattCharacteristic characteristic, BlueRock.OperationCallback callback) {
    this.characteristic = characteristic;
    this.callback = callback;
  }

  @Override
  public void execute(BluetoothGatt gatt) {
    // The return value is ignored, so a read that fails to start never calls back and stalls the
    // queue.
    gatt.readCharacteristic(characteristic);
  }

  public void onRead(BluetoothGattCharacteristic characteristic, int status) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onSuccess(characteristic);
    } else {
      callback.onFailure();
    }
  }
}
