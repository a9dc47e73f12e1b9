/*
 * Alternates Bluetooth scanning between a scan window and a wait window, driven by ticks from the
 * scan alarm receiver. start arms an alarm for the scan period and starts the adapter. Each tick
 * is posted to the handler, where a scanning state stops the adapter, reports a completed cycle
 * and arms the wait alarm, and a waiting state starts scanning again. The state field lets stop,
 * destroy and setScanPeriods know which alarm, if any, is pending.
 */
package com.estimote.sdk.service.internal;

import android.content.Context;

import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService.ScanAlarmBroadcastReceiver;

import static com.estimote.sdk.internal.Preconditions.checkNotNull;

public class CycleBluetoothScanner implements BluetoothScanner {

    private final ThreadedHandler handler;
    private final Context context;
    private final ScannerCallback callback;
    private final BluetoothScannerAdapter bluetoothScanner;
    private ScanPeriodData scanPeriods;

    /**
     * INITIALIZED means no cycle is running and ticks are dropped; SCANNING and WAITING say which
     * window the pending alarm ends.
     */
    private State state;

    public CycleBluetoothScanner(Context context, ThreadedHandler handler,
                                 ScanPeriodData scanPeriods, BluetoothScannerAdapter bluetoothScanner,
                                 ScannerCallback scannerCallback) {
        this.handler = checkNotNull(handler, "handler == null");
        this.context = checkNotNull(context, "context == null");
        this.scanPeriods = checkNotNull(scanPeriods, "scanPeriods == null");
        this.callback = checkNotNull(scannerCallback, "callback != null");
        this.bluetoothScanner = bluetoothScanner;

        this.state = State.INITIALIZED;
    }

    @Override
    public void setScanPeriods(ScanPeriodData newScanPeriods) {
        // The alarm is rescheduled when either the scan period or the wait time differs;
        // otherwise the new periods take effect from the next alarm.
        if ((scanPeriods.scanPeriodMillis != newScanPeriods.scanPeriodMillis) ||
            scanPeriods.waitTimeMillis != newScanPeriods.waitTimeMillis) {
            ScanAlarmBroadcastReceiver.cancelAlarm(context);
            if (state == State.SCANNING) {
                ScanAlarmBroadcastReceiver.setAlarm(context, newScanPeriods.scanPeriodMillis);
            } else if (state == State.WAITING) {
                ScanAlarmBroadcastReceiver.setAlarm(context, newScanPeriods.waitTimeMillis);
            }
        }

        scanPeriods = newScanPeriods;
    }

    @Override
    public boolean start() {
        // A repeated start while scanning returns true at once, so it neither rearms the alarm nor
        // restarts the adapter.
        if (state == State.SCANNING) {
            return true;
        }

        ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);

        if (!bluetoothScanner.start()) {
            L.d("Could not start Bluetooth scanning");
            return false;
        } else {
            state = State.SCANNING;
            return true;
        }
    }

    @Override
    public void stop() {
        // A scanner that was never started or is already stopped is left alone, so a double stop
        // does not touch the adapter again.
        if (state != State.INITIALIZED) {
            ScanAlarmBroadcastReceiver.cancelAlarm(context);
            state = State.INITIALIZED;

            bluetoothScanner.stop();
        }
    }

    @Override
    public void destroy() {
        // Unlike stop, this runs in any state and destroys the adapter rather than only stopping
        // it.
        ScanAlarmBroadcastReceiver.cancelAlarm(context);
        state = State.INITIALIZED;
        bluetoothScanner.destroy();
    }

    @Override
    public void alarmTick() {
        // The check runs on the caller's thread; the state is read again inside the runnable
        // because it may change before the handler runs it.
        if (state == State.INITIALIZED)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.SCANNING) {
                    // stop resets the state to INITIALIZED and cancels the alarm, so WAITING must
                    // be set after it, or the next tick would be dropped.
                    stop();

                    callback.onScanCycleCompleted();

                    state = State.WAITING;

                    // A zero wait skips the alarm: alarmTick posts a new runnable that sees
                    // WAITING and starts the next scan at once.
                    if (scanPeriods.waitTimeMillis == 0)
                        alarmTick();
                    else
                        ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.waitTimeMillis);
                } else if (state == State.WAITING) {
                    start();
                }
            }
        });
    }

    private enum State {
        INITIALIZED,
        SCANNING,
        WAITING
    }
}
