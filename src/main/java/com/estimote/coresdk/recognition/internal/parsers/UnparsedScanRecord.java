package com.estimote.coresdk.recognition.internal.parsers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * One advertisement as the scanner reported it, before any parser reads it. The timestamp is in
 * milliseconds of elapsed realtime.
 */
public class UnparsedScanRecord {

    public final BluetoothDevice device;
    public final int rssi;
    public final ScanRecord scanRecord;
    /**
     * Milliseconds of elapsed realtime, not wall-clock time.
     */
    public final long timestamp;

    /**
     * Every value is stored as given and none is checked, so device and scanRecord may be null.
     */
    public UnparsedScanRecord(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }
}
