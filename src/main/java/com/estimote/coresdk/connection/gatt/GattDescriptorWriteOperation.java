/*
 * Writes a fixed byte array to a GATT descriptor, with no result callback of its own.
 */
package com.estimote.coresdk.connection.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class GattDescriptorWriteOperation implements GattOperation {

    private final byte[] data;
    private final BluetoothGattDescriptor descriptor;

    public GattDescriptorWriteOperation(BluetoothGattDescriptor descriptor, byte[] data) {
        this.descriptor = descriptor;
        this.data = data;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // The value must be set before writeDescriptor, which sends the descriptor's current
        // value; the returned boolean tells whether the write started.
        descriptor.setValue(data);
        return bluetoothGatt.writeDescriptor(descriptor);
    }
}
