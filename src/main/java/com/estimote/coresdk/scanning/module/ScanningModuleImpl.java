/*
 * Connects the Bluetooth scanner adapter to its scheduler and passes their results to a single
 * Listener. The service calls start, stop, wakeup and parameter updates; the adapter and scheduler
 * call back through the ScannerCallback methods. Those callbacks are posted to the handler thread.
 * The scanning flag makes onScanStarted and onScanStopped fire only when the state actually
 * changes.
 */
package com.estimote.coresdk.scanning.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.List;

/**
 * Owns the scanner adapter and its scheduler. Results and cycle ends reach the listener on the
 * handler thread, whatever thread the platform delivered them on; scan started and stopped are
 * reported once per change.
 */
class ScanningModuleImpl implements ScanningModule, BluetoothScanScheduler.ScannerCallback {

    private final ThreadedHandler handler;
    private final BluetoothScannerAdapter adapter;
    private final BluetoothScanScheduler scheduler;
    private Listener listener;
    /**
     * True only after scheduler.start() returned true and until stop or destroy; it guards the
     * start and stop notifications.
     */
    private boolean scanning;

    ScanningModuleImpl(Context context, ThreadedHandler handler, AlarmManager alarmManager,
                       ScanPeriodData scanPeriod, BluetoothAdapterFactory adapterFactory,
                       BluetoothScanSchedulerFactory schedulerFactory) {
        this.handler = handler;
        // The adapter has to exist before the scheduler, because the scheduler gets it as the
        // scanner it switches on and off. Both receive this object as their callback.
        this.adapter = adapterFactory.getAdapterForAndroidVersion(Build.VERSION.SDK_INT, context, this);
        this.scheduler = schedulerFactory.getSchedulerForAndroidVersion(Build.VERSION.SDK_INT, context,
                handler, scanPeriod, adapter, this, alarmManager);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void updateScanParams(ScanPeriodData scanPeriod, ScanType scanType, boolean isInAnyRegion) {
        // Periods go to the scheduler and scan settings to the adapter, so both work from the same
        // scan type.
        scheduler.setScanPeriods(scanPeriod, scanType);
        adapter.updateScanSettings(scanPeriod, scanType, isInAnyRegion);
    }

    @Override
    public void updateFilters(List<ScanFilter> filters) {
        adapter.updateFilters(filters);
    }

    @Override
    public void startScanning() {
        // A second start while running is ignored, which keeps onScanStarted to once per change.
        if (scanning) {
            return;
        }
        // If start fails, scanning stays false, so a later startScanning call tries again. The
        // listener must already be set here, because it is called directly on this thread.
        scanning = scheduler.start();
        if (scanning) {
            listener.onScanStarted();
        } else {
            L.d("Scanning not started");
        }
    }

    @Override
    public void stopScanning() {
        // The scheduler is stopped even when not scanning, but the listener hears onScanStopped
        // only if a start had succeeded.
        scheduler.stop();
        if (scanning) {
            scanning = false;
            listener.onScanStopped();
        }
    }

    @Override
    public void wakeup() {
        // An alarm from the service counts as a system tick, which tells the scheduler that its
        // next period is due.
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
    }

    @Override
    public void destroy() {
        // Clears the flag without calling onScanStopped, so after destroy the listener gets no
        // stop notice.
        scanning = false;
        scheduler.destroy();
    }

    // BluetoothScanScheduler.ScannerCallback: from the adapter (platform threads) and the scheduler.

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord, final long timestampMillis) {
        // Posted, not called directly, because the adapter can report from platform threads. The
        // listener field is read when the Runnable runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLeScan(device, rssi, scanRecord, timestampMillis);
            }
        });
    }

    @Override
    public void onScanCycleCompleted() {
        // Posted to the handler thread, like scan results, so the listener sees results and cycle
        // ends in the order they were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onScanCycleCompleted();
            }
        });
    }

    @Override
    public void onError(final int errorId) {
        // Error ids are passed to the listener unchanged, through the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorId);
            }
        });
    }
}
