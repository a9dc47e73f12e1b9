package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;

/**
 * One GATT request started by execute; the owner waits for the matching callback before starting
 * the next.
 */
public interface GattOperation {
  void execute(BluetoothGatt gatt);
}
