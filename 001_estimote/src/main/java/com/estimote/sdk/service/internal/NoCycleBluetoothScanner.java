/*
 * Keeps one continuous Bluetooth scan running and uses the scan alarm only to mark off scan
 * periods. Each tick is posted to the handler. While scanning, it reports a completed cycle and
 * rearms the alarm for the next period, first stopping and restarting the adapter if more than
 * SCAN_RESTART_TIMEOUT_MS has passed since it last started. start and stop switch between
 * INITIALIZED and SCANNING, and lastScanRestart records when the adapter last began scanning.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;
import android.os.SystemClock;

import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService.ScanAlarmBroadcastReceiver;

import static com.estimote.sdk.internal.Preconditions.checkNotNull;

public class NoCycleBluetoothScanner implements BluetoothScanner {

    /**
     * Minimum gap in milliseconds between adapter restarts. With a 1000 ms scan period and
     * punctual ticks, the tick at about 6000 ms is the first whose gap exceeds 5000 ms, so it
     * triggers the first restart.
     */
    public static final int SCAN_RESTART_TIMEOUT_MS = 5000;

    private final ThreadedHandler handler;
    private final Context context;
    private final ScannerCallback callback;
    private final BluetoothScannerAdapter bluetoothScanner;

    private ScanPeriodData scanPeriods;
    private State state;
    /**
     * Set from elapsedRealtime when start succeeds and on each restart in alarmTick.
     */
    private long lastScanRestart;

    public NoCycleBluetoothScanner(final Context context, ThreadedHandler handler,
                                   ScanPeriodData scanPeriodData,
                                   BluetoothScannerAdapter bluetoothScanner,
                                   ScannerCallback callback) {
        this.handler = checkNotNull(handler, "handler == null");
        this.context = checkNotNull(context, "context == null");
        this.scanPeriods = checkNotNull(scanPeriodData, "scanPeriods == null");
        this.callback = checkNotNull(callback, "callback != null");
        this.bluetoothScanner = bluetoothScanner;

        this.state = State.INITIALIZED;
    }

    @Override
    public void setScanPeriods(final ScanPeriodData scanPeriods) {
        // There is no wait window here, so only a change in the scan period matters, and the alarm
        // is rearmed only while scanning.
        if (this.scanPeriods.scanPeriodMillis != scanPeriods.scanPeriodMillis) {
            if (state == State.SCANNING) {
                ScanAlarmBroadcastReceiver.cancelAlarm(context);
                ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
            }
        }

        this.scanPeriods = scanPeriods;
    }

    @Override
    public synchronized boolean start() {
        if (state == State.SCANNING) {
            return true;
        }

        ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);

        if (!bluetoothScanner.start()) {
            L.d("Could not start Bluetooth scanning");
            return false;
        } else {
            lastScanRestart = SystemClock.elapsedRealtime();
            state = State.SCANNING;
            return true;
        }
    }

    @Override
    public synchronized void stop() {
        // Stopping cancels the scan alarm; ticks that still arrive are ignored until start.
        if (state == State.INITIALIZED) {
            return;
        }
        state = State.INITIALIZED;
        ScanAlarmBroadcastReceiver.cancelAlarm(context);
        bluetoothScanner.stop();
    }

    @Override
    public synchronized void destroy() {
        state = State.INITIALIZED;
        ScanAlarmBroadcastReceiver.cancelAlarm(context);
        bluetoothScanner.destroy();
    }

    @Override
    public void alarmTick() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check is made inside the runnable, so a tick already queued on the handler
                // when stop runs is dropped too.
                if (state != State.SCANNING) {
                    return;
                }
                // elapsedRealtime counts from boot including deep sleep, so the gap stays correct
                // across device sleep.
                long scanRestartMillis = SystemClock.elapsedRealtime() - lastScanRestart;

                if (state == State.SCANNING && scanRestartMillis > SCAN_RESTART_TIMEOUT_MS) {
                    // Unlike the stop method, this restarts only the adapter and leaves the state
                    // and the alarm untouched.
                    bluetoothScanner.stop();
                    bluetoothScanner.start();
                    lastScanRestart = SystemClock.elapsedRealtime();
                }

                callback.onScanCycleCompleted();

                // The alarm is set again on every tick, so cycles keep running until stop or
                // destroy cancels it.
                ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
            }
        });
    }

    private enum State {
        INITIALIZED,
        SCANNING,
        WAITING
    }
}
