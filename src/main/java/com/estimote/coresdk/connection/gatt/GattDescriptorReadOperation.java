/*
 * Reads one GATT descriptor and reports the result to a BlueRock callback once onRead is called.
 * execute starts the read, and onRead delivers either the descriptor or a mapped error.
 */
package com.estimote.coresdk.connection.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.estimote.coresdk.connection.bluerock.BlueRock;

@TargetApi(18)
public class GattDescriptorReadOperation implements GattOperation {

    private final BluetoothGattDescriptor descriptor;
    private final BlueRock.OperationCallback<BluetoothGattDescriptor> callback;

    public GattDescriptorReadOperation(BluetoothGattDescriptor descriptor,  BlueRock.OperationCallback callback) {
        this.descriptor = descriptor;
        this.callback = callback;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // The boolean returned by readDescriptor is ignored, so a read that fails to start gets no
        // callback from this class.
        bluetoothGatt.readDescriptor(descriptor);
        // Counted as started, as before: the read stays in flight until onRead.
        return true;
    }

    /**
     * GATT_SUCCESS hands back the descriptor; any other status goes to onFailure with its
     * GattError mapping and the raw code.
     */
    public void onRead(BluetoothGattDescriptor descriptor, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onSuccess(descriptor);
        } else {
            callback.onFailure(GattError.getGettError(status), status);
        }
    }
}
