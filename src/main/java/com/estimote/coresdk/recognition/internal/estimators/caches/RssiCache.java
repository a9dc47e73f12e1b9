/*
 * Per-device RSSI smoothing that returns an estimate for a reading from the given device.
 */
package com.estimote.coresdk.recognition.internal.estimators.caches;

import android.bluetooth.BluetoothDevice;

public interface RssiCache {
    int getEstimatedRssiForDevice(BluetoothDevice device, int rssi, long scanTime);
}
