/*
 * Resolves a device from its MAC address through the system Bluetooth adapter and opens GATT
 * connections to it on request.
 */
package com.estimote.sdk.connection.internal.bluerock;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.estimote.sdk.MacAddress;

@TargetApi(18)
public class BlueRockDevice {

  /**
   * Package-visible so BlueRock can ask the system for this device's connection state.
   */
  final BluetoothDevice bluetoothDevice;

  public BlueRockDevice(Context context, MacAddress macAddress) {
    bluetoothDevice = deviceFromMacAddress(context, macAddress);
  }

  public BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
    return bluetoothDevice.connectGatt(context, autoConnect, callback);
  }

  private BluetoothDevice deviceFromMacAddress(Context context, MacAddress macAddress) {
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    // The adapter receives the address in the form that toStandardString produces.
    return bluetoothAdapter.getRemoteDevice(macAddress.toStandardString());
  }
}
