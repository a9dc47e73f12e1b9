/*
 * Keeps one continuous Bluetooth scan running through the adapter and uses the service's scan
 * alarm as a periodic tick. start sets the alarm and starts the adapter, moving state from
 * INITIALIZED to SCANNING only if the adapter starts. Each alarmTick runs on the handler's thread,
 * where it may restart the scan. It then reports a completed cycle to the callback and sets the
 * alarm again with the current scan period.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

/**
 * Starts the Bluetooth scanning once and keeps it alive. On each alarm tick, if more than
 * {@link #SCAN_RESTART_TIMEOUT_MS} have passed since the last restart, the scan is stopped and
 * started again.
 */
public class NoCycleBluetoothScanner implements BluetoothScanner {

    /** Scan restart timeout, in milliseconds. */
    public static final int SCAN_RESTART_TIMEOUT_MS = 5000;

    private final ThreadedHandler handler;
    private final Context context;
    private final ScannerCallback callback;
    private final BluetoothScannerAdapter bluetoothScanner;

    /**
     * Replaced by setScanPeriods; the new period takes effect the next time the alarm is set.
     */
    private ScanPeriodData scanPeriods;

    private State state;

    /** Stores the last moment of restarting the Bluetooth scan. */
    private long lastScanRestart;

    public NoCycleBluetoothScanner(Context context, ThreadedHandler handler, ScanPeriodData scanPeriods, BluetoothScannerAdapter scanner, ScannerCallback callback) {
        this.handler = Preconditions.checkNotNull(handler, "handler == null");
        this.context = Preconditions.checkNotNull(context, "context == null");
        this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
        this.callback = Preconditions.checkNotNull(callback, "callback != null");
        this.bluetoothScanner = scanner;
        this.state = State.INITIALIZED;
    }

    @Override
    public void setScanPeriods(ScanPeriodData scanPeriods) {
        this.scanPeriods = scanPeriods;
    }

    @Override
    public boolean start() {
        if (state == State.SCANNING) {
            return true;
        }
        // The alarm is set even if the adapter then fails; state stays INITIALIZED, so a later
        // start call tries again.
        BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
        if (!bluetoothScanner.start()) {
            L.d("Could not start Bluetooth scanning");
            return false;
        }

        // Baseline for the restart check in alarmTick.
        lastScanRestart = System.currentTimeMillis();
        state = State.SCANNING;
        return true;
    }

    @Override
    public void stop() {
        if (state == State.INITIALIZED) {
            return;
        }
        // The alarm is not cancelled here, so ticks keep calling the callback, but the restart
        // branch no longer runs.
        state = State.INITIALIZED;
        bluetoothScanner.stop();
    }

    @Override
    public void destroy() {
        // Only the adapter is released; state and the alarm are left as they are.
        bluetoothScanner.destroy();
    }

    @Override
    public void alarmTick() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // If the last restart was 6000 ms ago, 6000 > 5000, so the adapter is stopped and
                // started and the baseline resets.
                long diff = System.currentTimeMillis() - lastScanRestart;
                if (state == State.SCANNING && diff > SCAN_RESTART_TIMEOUT_MS) {
                    bluetoothScanner.stop();
                    bluetoothScanner.start();
                    lastScanRestart = System.currentTimeMillis();
                }
                callback.onScanCycleCompleted();
                // Setting the alarm again on every tick keeps the ticks coming; they stop only if
                // a tick is not delivered.
                BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
            }
        });
    }

    private enum State {
        INITIALIZED, SCANNING, WAITING
    }
}
