/*
 * Resolves a MAC address to a BluetoothDevice through the system adapter and opens GATT
 * connections to that device.
 */
package com.estimote.coresdk.connection.bluerock;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.recognition.utils.MacAddress;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlueRockDevice {

    /**
     * Package-private so BlueRock can query the system connection state for this device.
     */
    final BluetoothDevice bluetoothDevice;

    public BlueRockDevice(Context context, MacAddress macAddress) {
        this.bluetoothDevice = deviceFromMacAddress(context, macAddress);
    }

    public BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        // From Android M the LE transport is requested explicitly; earlier releases have no
        // transport parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return this.bluetoothDevice.connectGatt(context, autoConnect, callback,  BluetoothDevice.TRANSPORT_LE);
        else
            return this.bluetoothDevice.connectGatt(context, autoConnect, callback);
    }

    protected BluetoothDevice deviceFromMacAddress(Context context, MacAddress macAddress) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // getRemoteDevice accepts only the standard colon-separated form and throws
        // IllegalArgumentException for an invalid address.
        return bluetoothAdapter.getRemoteDevice(macAddress.toStandardString());
    }
}
