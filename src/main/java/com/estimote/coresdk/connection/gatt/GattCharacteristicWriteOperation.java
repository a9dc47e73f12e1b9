/*
 * Wraps one characteristic write for the queue. execute sets the write type and value on the
 * characteristic object just before writing, and onWrite, fed from the GATT write callback,
 * reports success or a failure.
 */
package com.estimote.coresdk.connection.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.connection.bluerock.BlueRock;

public class GattCharacteristicWriteOperation implements GattOperation {

  private final BluetoothGattCharacteristic characteristic;
  private final BlueRock.OperationCallback callback;
  private final boolean noResponse;
  private final byte[] value;

  public GattCharacteristicWriteOperation(BluetoothGattCharacteristic characteristic, BlueRock.OperationCallback callback, boolean noResponse, byte[] value) {
    this.characteristic = characteristic;
    this.callback = callback;
    this.noResponse = noResponse;
    this.value = value;
  }

  @Override
  public boolean execute(BluetoothGatt gatt) {
    // Set on every run, so a write type left on the characteristic object by an earlier request
    // does not carry over.
    characteristic.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    characteristic.setValue(value);
    gatt.writeCharacteristic(characteristic);
    // Counted as started, as before: the write stays in flight until onWrite.
    return true;
  }

  public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onSuccess(characteristic);
    } else {
      // The failure carries both the value from getGettError and the raw status code.
      callback.onFailure(GattError.getGettError(status), status);
    }
  }
}
