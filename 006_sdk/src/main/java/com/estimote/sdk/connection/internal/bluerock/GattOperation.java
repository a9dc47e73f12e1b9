package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;

/**
 * One GATT request started by execute; the owner waits for the matching callback before starting
 * the next. execute returns false when the request could not be started, as then no callback
 * follows.
 */
public interface GattOperation {
  boolean execute(BluetoothGatt gatt);
}
