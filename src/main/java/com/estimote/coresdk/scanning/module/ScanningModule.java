package com.estimote.coresdk.scanning.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;

import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.List;

/**
 * Runs the Bluetooth LE scanner with its scheduler and hands what it hears to a listener on the
 * scanning thread.
 */
public interface ScanningModule {

    /** Foreground while ranging or observing packets, background while only monitoring. */
    enum ScanType {
        FOREGROUND,
        BACKGROUND
    }

    interface Listener {
        /**
         * Uses the Android ScanRecord type, the same type the adapters build with parseFromBytes.
         */
        void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis);

        void onScanCycleCompleted();

        void onScanStarted();

        void onScanStopped();

        void onError(int errorId);
    }

    void setListener(Listener listener);

    /**
     * Takes the same three values as the adapters' updateScanSettings.
     */
    void updateScanParams(ScanPeriodData scanPeriod, ScanType scanType, boolean isInAnyRegion);

    void updateFilters(List<ScanFilter> filters);

    void startScanning();

    void stopScanning();

    /** A system alarm fired: the scheduler moves on to its next period. */
    void wakeup();

    void destroy();
}
