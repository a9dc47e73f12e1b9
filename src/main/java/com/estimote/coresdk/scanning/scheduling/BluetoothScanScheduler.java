package com.estimote.coresdk.scanning.scheduling;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.estimote.coresdk.scanning.module.ScanningModule;

/**
 * Switches the Bluetooth scanner between scan and wait periods, and reports the end of each scan
 * cycle.
 */
public interface BluetoothScanScheduler {

    /** Where a tick comes from: the system alarm (the service's start command) or the handler thread. */
    enum AlarmType {
        SYSTEM_ALARM,
        HANDLER_ALARM
    }

    /** Receives the scanner's results, the end of each scan cycle and scanner errors. */
    interface ScannerCallback {
        void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis);

        void onScanCycleCompleted();

        void onError(int errorId);
    }

    /**
     * Both implementations ignore a call whose periods and type equal the current ones. A running
     * scheduler replaces its pending alarm.
     */
    void setScanPeriods(ScanPeriodData scanPeriods, ScanningModule.ScanType scanType);

    /** @return false when the scanner could not be started. */
    boolean start();

    void stop();

    void destroy();

    /**
     * Both implementations ignore ticks after stop, and system alarm ticks in foreground mode.
     */
    void onAlarmTick(AlarmType alarmType);
}
