package com.estimote.coresdk.scanning.bluetooth.adapters;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.List;

/**
 * Common contract for the per-version scanners; start and stop may be called repeatedly, and start
 * reports failure by returning false rather than throwing.
 */
public interface BluetoothScannerAdapter {

    /**
     * Start scan procedure on the device.
     * Method returns false if scan can not be started - the adapter is off, scan is ongoing or
     * hardware not available.
     * @return true if scan started, false if scanning can not be started.
     */
    boolean start();

    /**
     * Stop scanning at the device called from inside the adapter.
     */
    void stop();

    /**
     * Destroy scanning at the device called from inside the adapter.
     */
    void destroy();

    /**
     * Update scanning settings from the outside of the adapter.
     * @param scanPeriodData data for the scan period
     * @param scanType the mode of scanning.
     * @param isInAnyRegion region state of the service
     */
    void updateScanSettings(ScanPeriodData scanPeriodData, ScanningModule.ScanType scanType,
                            boolean isInAnyRegion);


    /**
     * Used in scanning modes that do hardware scanning to provide them with the filters to check
     * only for the relevant advertisements.
     * @param filters scan filters to apply
     */
    void updateFilters(List<ScanFilter> filters);

    /**
     * Flushes pending batched scan results through
     * {@link android.bluetooth.le.BluetoothLeScanner#flushPendingScanResults(android.bluetooth.le.ScanCallback)}.
     * This method only has effect on devices with support for batch scanning.
     */
    void flushBatchScan();

    /**
     * @return true if the device supports batch scanning.
     */
    boolean isBatchScanAvailable();
}
