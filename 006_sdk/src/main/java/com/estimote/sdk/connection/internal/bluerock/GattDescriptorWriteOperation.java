/*
 * A descriptor write whose bytes are set on the descriptor only when execute runs, just before the
 * write starts.
 */
package com.estimote.sdk.connection.internal.bluerock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class GattDescriptorWriteOperation implements GattOperation {

  private final BluetoothGattDescriptor descriptor;
  private final byte[] value;

  public GattDescriptorWriteOperation(BluetoothGattDescriptor descriptor, byte[] value) {
    this.descriptor = descriptor;
    this.value = value;
  }

  @Override
  public boolean execute(BluetoothGatt gatt) {
    descriptor.setValue(value);
    // A false result makes the queue move on; this operation has no callback to tell of the
    // failure.
    return gatt.writeDescriptor(descriptor);
  }
}
