package com.estimote.coresdk.connection.gatt;

import android.bluetooth.BluetoothGatt;

/**
 * A single GATT request that runs when execute is called on an open connection.
 */
public interface GattOperation {
    void execute(BluetoothGatt gatt);
}
