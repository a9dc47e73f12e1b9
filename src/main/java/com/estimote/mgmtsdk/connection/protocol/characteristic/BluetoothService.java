/*
 * Base for services that refresh their state from a GATT characteristic. Subclasses implement
 * update, and isCharacteristicReadable rejects a null characteristic or a null value.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BluetoothService {

    abstract void update(BluetoothGattCharacteristic characteristic);

    protected boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        return characteristic != null
                && characteristic.getValue() != null;
    }

}
