/*
 * Turns one GATT characteristic read into a queued operation whose result reaches a BlueRock
 * callback. execute starts the read; onRead later receives the outcome and forwards it as success
 * with the characteristic or as failure with a mapped error.
 */
package com.estimote.coresdk.connection.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.connection.bluerock.BlueRock;

@TargetApi(18)
public class GattCharacteristicReadOperation implements GattOperation {

    private final BluetoothGattCharacteristic characteristic;
    private final BlueRock.OperationCallback callback;

    public GattCharacteristicReadOperation(BluetoothGattCharacteristic characteristic, BlueRock.OperationCallback callback) {
        this.characteristic = characteristic;
        this.callback = callback;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // A read that fails to start reports failure at once, since no GATT callback will follow.
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            callback.onFailure(GattError.UNKNOWN, BluetoothGatt.GATT_FAILURE);
            return false;
        }
        return true;
    }

    /**
     * Receives the result of the read started in execute. A status other than GATT_SUCCESS is
     * mapped through GattError.getGettError, and the raw status is passed along with it.
     */
    public void onRead(BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(characteristic);
        } else {
            callback.onFailure(GattError.getGettError(status), status);
        }
    }
}
