package com.estimote.coresdk.scanning.scheduling;

import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;

/**
 * Picks the scan scheduler for the Android version: from Nougat on, one that keeps within its
 * limit of scan starts; below that, one that alternates scanning and waiting.
 */
public class BluetoothScanSchedulerFactory {

    /**
     * Both schedulers take the same arguments. The scanner must be non-null, because each reads
     * isBatchScanAvailable from it at construction.
     */
    public BluetoothScanScheduler getSchedulerForAndroidVersion(int sdkVersion, Context context,
                                                                ThreadedHandler handler,
                                                                ScanPeriodData scanPeriods,
                                                                BluetoothScannerAdapter scanner,
                                                                BluetoothScanScheduler.ScannerCallback callback,
                                                                AlarmManager alarmManager) {
        // API level 24 (Nougat) and above get NougatScanScheduler. Every lower level gets
        // NoCycleBluetoothScanScheduler.
        if (sdkVersion >= Build.VERSION_CODES.N) {
            return new NougatScanScheduler(context, handler, scanPeriods, scanner, callback, alarmManager);
        }
        return new NoCycleBluetoothScanScheduler(context, handler, scanPeriods, scanner, callback, alarmManager);
    }
}
