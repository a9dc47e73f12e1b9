package com.estimote.coresdk.connection.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * A single GATT request that runs when execute is called on an open connection. execute returns
 * false when the operation ends without a GATT callback (its request could not be started).
 */
public interface GattOperation {
    boolean execute(BluetoothGatt gatt);
}
