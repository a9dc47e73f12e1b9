/*
 * Cache that ignores the device and scan time and returns each reading unchanged.
 */
package com.estimote.coresdk.recognition.internal.estimators.caches;

import android.bluetooth.BluetoothDevice;

class NoRssiCache implements RssiCache {

    @Override public int getEstimatedRssiForDevice(BluetoothDevice device, int rssi, long scanTime) {
        return rssi;
    }

}
