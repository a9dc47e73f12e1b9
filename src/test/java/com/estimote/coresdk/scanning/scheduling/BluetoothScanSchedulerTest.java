/*
 * Checks the scheduler that BluetoothScanSchedulerFactory picks for each Android version tested.
 * Each test builds one with scheduler(), sets its scan periods, starts it, then moves simulated
 * time with passTime() and hands it system alarm ticks directly. The scanner, the alarm manager
 * and the scan callback all append to one shared log. Each test compares that log as a whole list,
 * so any extra or missing call fails it, including a cancel, flush, error or destroy that no
 * expected list contains.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.module.ScanningModule.ScanType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedulers the factory picks, run on the service's kind of thread: what they do to the
 * scanner, which alarms they set, and when a scan cycle ends.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanSchedulerTest {

    /** Writes down what is done to the scanner, the alarms and the cycles, in order. */
    private final List<String> log = new ArrayList<>();
    /**
     * The scheduler's own looper thread, at background priority. idle() waits for the work due on
     * it, and tearDown quits it.
     */
    private final ThreadedHandler handler = new ThreadedHandler("scheduler", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Read by Scanner.isBatchScanAvailable on every call; tests that want batched results set it
     * before building their scheduler.
     */
    private boolean batchScanning;

    @After
    public void tearDown() {
        // Ends this test's handler thread so it does not carry into the next test.
        handler.quit();
    }

    @Test
    public void nougatRaisesShortBackgroundPeriodsAndRunsThemOnSystemAlarms() {
        BluetoothScanScheduler scheduler = scheduler(Build.VERSION_CODES.N);
        scheduler.setScanPeriods(new ScanPeriodData(2000, 3000), ScanType.BACKGROUND);
        scheduler.start();
        // Handler ticks are not used in the background, and time alone moves nothing on.
        passTime(20000);
        // The first tick ends the 6000 ms scan: the cycle is reported, the scanner stops and the
        // 3000 ms wait alarm is set. The second tick ends the wait, starts the scanner and sets a
        // new 6000 ms scan alarm.
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        idle();

        // The 2000 ms scan shows up as a 6000 ms alarm while the 3000 ms wait is kept, matching
        // the limit noted in the next test: 30000 ms / 5 starts = 6000 ms per start.
        assertEquals(List.of("start", "alarm 6000", "cycle", "stop", "alarm 3000", "start", "alarm 6000"), log);
    }

    @Test
    public void nougatKeepsTheScannerOnThroughShortForegroundPeriodsOnHandlerTicks() {
        BluetoothScanScheduler scheduler = scheduler(Build.VERSION_CODES.N);
        scheduler.setScanPeriods(new ScanPeriodData(1000, 500), ScanType.FOREGROUND);
        scheduler.start();
        // A system tick in the foreground adds nothing to the log; only the handler's own ticks
        // end foreground cycles.
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        // Cycles end at 1500 and 3000 ms with no stop in between, and the single backup alarm is 4
        // × (1000 + 500) = 6000 ms.
        passTime(3000);

        // Two cycles of 1.5 s; the scanner starts once (at most 5 starts per 30 s on Nougat), and
        // the backup system alarm is set once, at four cycles.
        assertEquals(List.of("start", "alarm 6000", "cycle", "cycle"), log);
    }

    @Test
    public void beforeNougatStopsForEachWaitAndRestartsOverdueBatchScans() {
        BluetoothScanScheduler scheduler = scheduler(Build.VERSION_CODES.M);
        scheduler.setScanPeriods(new ScanPeriodData(1000, 500), ScanType.FOREGROUND);
        scheduler.start();
        // At 1000 ms the cycle ends and the scanner stops for the 500 ms wait; at 1500 ms it
        // starts again. stop() then stops it, and no cancel is logged.
        passTime(1500);
        scheduler.stop();
        assertEquals(List.of("start", "alarm 6000", "cycle", "stop", "start", "stop"), log);

        log.clear();
        batchScanning = true;
        // A fresh scheduler on the same handler, this time built while batch scans are available.
        scheduler = scheduler(Build.VERSION_CODES.M);
        scheduler.setScanPeriods(new ScanPeriodData(10000, 5000), ScanType.BACKGROUND);
        scheduler.start();
        passTime(10000);
        // At 10000 ms the tick only sets the next 10000 ms alarm: the scan has run 10 s, not
        // longer than 15000 + 7000 = 22000 ms, so it is neither restarted nor ended as a cycle.
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        // 12001 ms rather than 12000 brings the run to 22001 ms, just past 22000. The next tick
        // therefore stops and restarts the scan, then reports the cycle.
        passTime(12001);
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        idle();
        // Batched results come without stopping: the scan restarts only once it has run longer
        // than a cycle and 7 s.
        assertEquals(List.of("start", "alarm 10000", "alarm 10000", "stop", "start", "cycle", "alarm 10000"), log);
    }

    @Test
    public void beforeNougatStartsTheScannerAgainWhenItGoesToTheBackgroundWhileWaiting() {
        batchScanning = true;
        BluetoothScanScheduler scheduler = scheduler(Build.VERSION_CODES.M);
        scheduler.setScanPeriods(new ScanPeriodData(1000, 500), ScanType.FOREGROUND);
        scheduler.start();
        // At 1000 ms the foreground cycle ends and the scanner is stopped for its wait, even
        // though batch scans are available.
        passTime(1000);
        // Switching to background during that wait sets a 10000 ms alarm at once. The following
        // system tick starts the scanner and sets the scan alarm.
        scheduler.setScanPeriods(new ScanPeriodData(10000, 5000), ScanType.BACKGROUND);
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        idle();

        assertEquals(List.of("start", "alarm 6000", "cycle", "stop", "alarm 10000", "start", "alarm 10000"), log);
    }

    /**
     * The factory gets the SDK level, the test's handler and a Scanner, callback and alarm manager
     * that all write to log. The 1000/0 periods passed here are replaced by setScanPeriods in
     * every test before start().
     */
    private BluetoothScanScheduler scheduler(int sdkVersion) {
        return new BluetoothScanSchedulerFactory().getSchedulerForAndroidVersion(sdkVersion,
                RuntimeEnvironment.getApplication(), handler, new ScanPeriodData(1000, 0), new Scanner(),
                new BluetoothScanScheduler.ScannerCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis) {
                    }

                    @Override
                    public void onScanCycleCompleted() {
                        log.add("cycle");
                    }

                    @Override
                    public void onError(int errorId) {
                        log.add("error " + errorId);
                    }
                },
                new AlarmManager() {
                    @Override
                    public void setAlarm(long milliseconds) {
                        log.add("alarm " + milliseconds);
                    }

                    @Override
                    public void cancelAlarm() {
                        log.add("cancel");
                    }
                });
    }

    /**
     * Advances the clock in 250 ms steps and, after each step, runs what is due on the scheduler's
     * looper, so ticks land near their time. For example, 12001 ms is 48 full steps plus one of 1
     * ms.
     */
    private void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, millis - passed)));
            idle();
        }
    }

    private void idle() {
        shadowOf(handler.getLooper()).idle();
    }

    /** Starts only when not scanning, as the interface asks. */
    private class Scanner implements BluetoothScannerAdapter {
        private boolean scanning;

        @Override
        public boolean start() {
            if (scanning) return false;
            log.add("start");
            // Sets the flag and returns true in one step.
            return scanning = true;
        }

        @Override
        public void stop() {
            log.add("stop");
            scanning = false;
        }

        @Override
        public void destroy() {
            log.add("destroy");
        }

        @Override
        public void updateScanSettings(ScanPeriodData scanPeriodData, ScanType scanType, boolean isInAnyRegion) {
        }

        @Override
        public void updateFilters(List<ScanFilter> filters) {
        }

        @Override
        public void flushBatchScan() {
            log.add("flush");
        }

        @Override
        public boolean isBatchScanAvailable() {
            return batchScanning;
        }
    }
}
