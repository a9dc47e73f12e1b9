/*
 * Wraps one characteristic read for the BlueRock queue. execute starts the read, and BlueRock
 * passes the GATT read result to onRead, which turns the status into success or failure on the
 * caller's callback.
 */
package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattCharacteristicReadOperation implements GattOperation {

  private final BluetoothGattCharacteristic characteristic;
  private final BlueRock.OperationCallback callback;

  public GattCharacteristicReadOperation(BluetoothGattCharacteristic characteristic, BlueRock.OperationCallback callback) {
    this.characteristic = characteristic;
    this.callback = callback;
  }

  @Override
  public boolean execute(BluetoothGatt gatt) {
    // A read that fails to start reports failure at once, since no GATT callback will follow.
    if (!gatt.readCharacteristic(characteristic)) {
      callback.onFailure();
      return false;
    }
    return true;
  }

  public void onRead(BluetoothGattCharacteristic characteristic, int status) {
    // Any status other than GATT_SUCCESS becomes a plain failure with no detail.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onSuccess(characteristic);
    } else {
      callback.onFailure();
    }
  }
}
