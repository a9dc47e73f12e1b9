/*
 * Asks the connection for a new MTU and reports the outcome to a BlueRock MTU callback. execute
 * sends the request, and onMtuChanged later delivers the result.
 */
package com.estimote.coresdk.connection.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

import com.estimote.coresdk.connection.bluerock.BlueRock;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GattRequestMtuOperation implements GattOperation {

    private int mtu;
    private BlueRock.MtuCallback callback;

    public GattRequestMtuOperation(int mtu, BlueRock.MtuCallback callback) {
        this.mtu = mtu;
        this.callback = callback;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        gatt.requestMtu(mtu);
        // Counted as started, as before: the request stays in flight until onMtuChanged.
        return true;
    }

    /**
     * On success the callback gets updatedMtu as reported by the connection, not the mtu field
     * that was requested; on failure it gets only the status.
     */
    public void onMtuChanged(int updatedMtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(updatedMtu);
        } else {
            callback.onFailure(status);
        }
    }

}
