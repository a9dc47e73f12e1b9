/*
 * Builds the ScanningModule that the scanning service drives. create delegates to
 * ScanningModuleImpl, which reads the device's SDK level and asks the two factories for the
 * matching scanner adapter and scheduler.
 */
package com.estimote.coresdk.scanning.module;

import android.content.Context;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

public class ScanningModuleFactory {

    /**
     * The scanner and scheduler for this device's Android version, starting with the given scan
     * period.
     */
    public ScanningModule create(Context context,
                                 ThreadedHandler handler,
                                 SystemTime systemTime,
                                 AlarmManager alarmManager,
                                 ScanPeriodData scanPeriod,
                                 BluetoothAdapterFactory adapterFactory,
                                 BluetoothScanSchedulerFactory schedulerFactory) {
        // The handler passed here is the thread on which the module later delivers listener
        // callbacks, and scanPeriod sets the scheduler's initial periods until updateScanParams
        // changes them.
        return new ScanningModuleImpl(context, handler, alarmManager, scanPeriod, adapterFactory, schedulerFactory);
    }
}
