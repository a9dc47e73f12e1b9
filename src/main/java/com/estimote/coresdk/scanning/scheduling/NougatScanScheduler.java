/*
 * Drives a Bluetooth LE scanner through repeating scan and wait periods. In foreground mode
 * handler callbacks time the periods, and in background mode a system alarm does. start, stop and
 * destroy move a three-value state between INITIALIZED, SCANNING and WAITING. Each timer expiry
 * calls onAlarmTick, which posts the cycle work to the handler thread, reports a completed cycle
 * and schedules the next timer. With batch scanning the scanner keeps running and results are
 * flushed at most once per full cycle plus a restart margin; otherwise the scanner is stopped and
 * started between periods.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.content.Context;
import android.os.SystemClock;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.module.ScanningModule;

/**
 * Implementation of {@code BluetoothScanScheduler} dedicated for Android Nougat.
 */

class NougatScanScheduler implements BluetoothScanScheduler {

    /**
     * Scan plus wait time, in ms, must exceed this for the scanner to be stopped during a wait;
     * background periods at or below it get this value as their scan time.
     */
    public static final int NOUGAT_MIN_SCAN_TIME = 6000;
    /**
     * Margin, in ms, added to one full scan-plus-wait cycle before batched results are flushed.
     */
    public static final int SCAN_RESTART_TIMEOUT_MS = 7000;
    /**
     * Upper bound, in ms, on the delay of the backup system alarm set in foreground mode.
     */
    public static final int MAINTENANCE_ALARM_MAX_DELAY = 10000;

    private enum State {
        INITIALIZED,
        SCANNING,
        WAITING
    }

    private final ThreadedHandler handler;
    private final Context context;
    private ScanPeriodData scanPeriods;
    private final ScannerCallback callback;
    private final boolean batchModeAvailable;
    private final BluetoothScannerAdapter bluetoothScanner;
    /**
     * elapsedRealtime of the last start or batch flush; onAlarmTick compares it with a full cycle
     * to decide when to flush.
     */
    private long lastScanRestart;

    private final AlarmManager alarmManager;
    private ScanningModule.ScanType currentScanType;
    /**
     * Only the latest handler tick is kept, so cancelAlarm can remove just that one pending
     * runnable.
     */
    private Runnable lastAlarmRunnable;

    // time and delay of the last backup system alarm set in foreground mode
    private long lastMaintenanceAlarm = -1;
    /**
     * With lastMaintenanceAlarm at -1 and this at 0, the first foreground scheduleAlarm always
     * sets the backup alarm, since elapsedRealtime minus 0 is above -1.
     */
    private long maintenanceAlarmDelay = 0;

    private State state;

    NougatScanScheduler(Context context, ThreadedHandler handler,
                        ScanPeriodData scanPeriods, BluetoothScannerAdapter scanner,
                        ScannerCallback callback, AlarmManager alarmManager) {
        this.handler = Preconditions.checkNotNull(handler, "handler == null");
        this.context = Preconditions.checkNotNull(context, "context == null");
        this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
        this.callback = Preconditions.checkNotNull(callback, "callback != null");
        this.bluetoothScanner = scanner;
        // Read once, so the choice between batch flushing and stop/start cycling is fixed for the
        // scheduler's lifetime.
        this.batchModeAvailable = bluetoothScanner.isBatchScanAvailable();
        this.alarmManager = alarmManager;
        changeState(State.INITIALIZED);
    }

    public void setScanPeriods(ScanPeriodData scanPeriods, ScanningModule.ScanType newScanType) {

        // do nothing if old scan periods and new scan periods and scan types are equal.
        if (scanPeriods.equals(this.scanPeriods) && newScanType == currentScanType) {
            return;
        }

        L.d("Setting scan periods: " + scanPeriods.toString() + " new scan type = " + newScanType);

        // check if scan period is still possible for Android 7 Nougat.
        if (newScanType == ScanningModule.ScanType.BACKGROUND) {
            // Example: scan 1000 ms and wait 2000 ms sum to 3000, not above 6000, so they become
            // scan 6000 and wait 2000. Foreground periods are kept as given.
            scanPeriods = modifyScanPeriodsForNougat(scanPeriods);
        }

        if (state == State.SCANNING || state == State.WAITING) {
            // cancelAlarm runs while currentScanType still holds the old type, so the old mode's
            // timer is removed. The type is then updated, so the new timer is set in the new mode.
            // this.scanPeriods is replaced only afterwards, which lets cancelAlarm compare old and
            // new scan periods.
            cancelAlarm(context, scanPeriods);
            this.currentScanType = newScanType;
            scheduleAlarm(context, scanPeriods.scanPeriodMillis);
        } else {
            this.currentScanType = newScanType;
        }
        this.scanPeriods = scanPeriods;
    }

    @Override
    public synchronized boolean start() {

        // Repeated calls while running return true without restarting the scanner or adding a
        // second timer.
        if (state == State.SCANNING || state == State.WAITING) {
            return true;
        }

        // On failure the state stays INITIALIZED and no timer is set.
        if (bluetoothScanner.start() == false) {
            L.d("Could not start Bluetooth scanning");
            return false;
        }

        scheduleAlarm(context, scanPeriods.scanPeriodMillis);
        lastScanRestart = SystemClock.elapsedRealtime();
        changeState(State.SCANNING);

        return true;
    }

    @Override
    public synchronized void stop() {
        if (state == State.INITIALIZED) {
            return;
        }
        // INITIALIZED is set before cancelAlarm, which makes cancelAlarm's background branch
        // cancel the system alarm; ticks that arrive later return early.
        changeState(State.INITIALIZED);
        cancelAlarm(context, scanPeriods);
        bluetoothScanner.stop();
    }

    @Override
    public synchronized void destroy() {
        // Unlike stop, this runs from any state.
        changeState(State.INITIALIZED);
        cancelAlarm(context, scanPeriods);
        bluetoothScanner.destroy();
    }

    @Override
    public void onAlarmTick(final AlarmType alarmType) {

        if (state == State.INITIALIZED) {
            return;
        }

        // In foreground mode the handler runnables drive the cycle, so a tick from the backup
        // system alarm is dropped here.
        if (alarmType == AlarmType.SYSTEM_ALARM
                && currentScanType == ScanningModule.ScanType.FOREGROUND) {
            return;
        }

        L.d("Scheduler received alarm tick. Type = " + alarmType);
        // The cycle work runs on the handler thread, so state changes and scanner calls made by
        // ticks happen there.
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (batchModeAvailable) {

                    // flush batched results once a full cycle plus the restart timeout has passed
                    if (state == State.SCANNING
                            && lastScanRestart != -1
                            && SystemClock.elapsedRealtime() - lastScanRestart >
                            (scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis + SCAN_RESTART_TIMEOUT_MS)) {

                        // Example: scan 1000 ms and wait 5000 ms give a threshold of 13000 ms
                        // since lastScanRestart.
                        bluetoothScanner.flushBatchScan();
                        lastScanRestart = SystemClock.elapsedRealtime();
                        callback.onScanCycleCompleted();
                    }
                    // The timer is rescheduled with the scan period on every tick, whether or not
                    // a flush happened.
                    scheduleAlarm(context, scanPeriods.scanPeriodMillis);
                } else {

                    // alternate between scanning and waiting periods
                    if (state == State.SCANNING) {

                        callback.onScanCycleCompleted();

                        // With zero wait time the state stays SCANNING and the scanner keeps
                        // running.
                        if (scanPeriods.waitTimeMillis != 0) {

                            // When scan plus wait is 6000 ms or less, the scanner keeps running
                            // through the wait and only the state changes.
                            if (isScanPeriodPossibleOnNougat(scanPeriods)) {
                                L.w("Scheduler stopping scan");
                                bluetoothScanner.stop();
                            }

                            changeState(State.WAITING);
                            scheduleAlarm(context, scanPeriods.waitTimeMillis);
                        } else {
                            scheduleAlarm(context, scanPeriods.scanPeriodMillis);
                        }
                    } else if (state == State.WAITING) {
                        // A scanner kept on through a short wait doesn't start again (start does
                        // nothing while scanning); one stopped under earlier periods does.
                        L.w("Scheduler starting scan");
                        bluetoothScanner.start();
                        changeState(State.SCANNING);
                        scheduleAlarm(context, scanPeriods.scanPeriodMillis);
                    }
                }
            }
        });
    }

    private void scheduleAlarm(final Context context, long time) {
        // Foreground uses a handler tick plus a backup system alarm; background sets only the
        // system alarm for the given time.
        if (currentScanType == ScanningModule.ScanType.FOREGROUND) {
            handler.postDelayed(lastAlarmRunnable = new Runnable() {
                @Override
                public void run() {
                    onAlarmTick(AlarmType.HANDLER_ALARM);
                }
            }, time);

            // also set a backup system alarm, renewed only after the previous one's delay has passed
            if (lastMaintenanceAlarm == 0 || SystemClock.elapsedRealtime() - maintenanceAlarmDelay > lastMaintenanceAlarm) {
                lastMaintenanceAlarm = SystemClock.elapsedRealtime();
                // Example: scan 2000 and wait 1000 give 12000, capped to 10000 ms; scan 1000 and
                // wait 0 give 4000 ms.
                maintenanceAlarmDelay = Math.min((scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis) * 4, MAINTENANCE_ALARM_MAX_DELAY);
                alarmManager.setAlarm(maintenanceAlarmDelay);
            }
        } else {
            alarmManager.setAlarm(time);
        }
    }

    private void cancelAlarm(final Context context, ScanPeriodData newScanPeriods) {

        // Foreground removes only the pending handler tick; a backup system alarm already set
        // stays pending.
        if (currentScanType == ScanningModule.ScanType.FOREGROUND) {
            handler.removeCallbacks(lastAlarmRunnable);
        } else {

            // Since && binds tighter than ||, the system alarm is cancelled when the state is
            // INITIALIZED, or when scanning and the scan period length changes; otherwise it is
            // kept.
            if (scanPeriods.scanPeriodMillis != newScanPeriods.scanPeriodMillis && state == State.SCANNING
                    || state == State.INITIALIZED) {
                alarmManager.cancelAlarm();
            }
        }
    }

    private void changeState(State newState) {
        state = newState;
    }

    private boolean isScanPeriodPossibleOnNougat(ScanPeriodData scanPeriods) {
        // The comparison is strict, so a sum of exactly 6000 ms counts as too short.
        return scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis > NOUGAT_MIN_SCAN_TIME;
    }

    /**
     * Raises the scan time to the Nougat minimum when scan and wait time together are too short.
     *
     * @param scanPeriods scan periods passed by the user.
     * @return {@code ScanPeriodData} objects with corrected values of scanPeriodMillis values.
     */
    private ScanPeriodData modifyScanPeriodsForNougat(ScanPeriodData scanPeriods) {

        if (isScanPeriodPossibleOnNougat(scanPeriods)) {
            return scanPeriods;
        }

        L.w("Scan period is too short for Android Nougat. " +
                "Changed scan time to 6000 ms, and wait time to " + scanPeriods.waitTimeMillis +
                " ms. Nougat allows only max 5 possible scan start/stops per 30s.");

        // Only the scan time changes; with a wait time of 0 the result sums to exactly 6000 ms.
        return new ScanPeriodData(NOUGAT_MIN_SCAN_TIME, scanPeriods.waitTimeMillis);
    }
}
