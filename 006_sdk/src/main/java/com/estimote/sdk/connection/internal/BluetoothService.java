/*
 * Base for GATT service wrappers: subclasses take in changed characteristics through update, and
 * can first check that one carries a non-null value.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothService {

    protected boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return characteristic != null && characteristic.getValue() != null;
    }

    abstract void update(BluetoothGattCharacteristic characteristic);
}
