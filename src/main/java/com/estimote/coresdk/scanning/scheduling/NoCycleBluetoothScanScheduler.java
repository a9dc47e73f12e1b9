package com.estimote.coresdk.scanning.scheduling;

import android.content.Context;
import android.os.SystemClock;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.module.ScanningModule.ScanType;

/**
 * Schedules scans with handler and system alarms.
 * <ul>
 * <li>in batch mode in background: the scan is restarted when it has run longer than scan period, wait time
 * and {@link #SCAN_RESTART_TIMEOUT_MS} together</li>
 * <li>otherwise: scanning and waiting alternate according to scanPeriods</li>
 * </ul>
 */
public class NoCycleBluetoothScanScheduler implements BluetoothScanScheduler {

  /**
   * Extra slack so a batched background scan is only restarted when results are clearly overdue,
   * e.g. 10000 + 5000 + 7000 = 22000 ms since the last restart.
   */
  public static final int SCAN_RESTART_TIMEOUT_MS = 7000;
  public static final int MAINTENANCE_ALARM_MAX_DELAY = 10000;

  private final BluetoothScannerAdapter bluetoothScanner;
  private final boolean batchModeAvailable;
  private final Context context;
  private ScanPeriodData scanPeriods;
  private State state;
  private ScanType currentScanType;
  private final BluetoothScanScheduler.ScannerCallback callback;
  private final ThreadedHandler handler;
  private final AlarmManager alarmManager;
  private long lastScanRestart;

  private Runnable lastAlarmRunnable;
  private long lastMaintenanceAlarm = -1;
  private long maintenanceAlarmDelay = 0;

  public NoCycleBluetoothScanScheduler(Context context, ThreadedHandler handler,
                                       ScanPeriodData scanPeriods,
                                       BluetoothScannerAdapter bluetoothScanner,
                                       ScannerCallback callback, AlarmManager alarmManager) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
    this.callback = Preconditions.checkNotNull(callback, "callback != null");

    this.bluetoothScanner = bluetoothScanner;
    this.batchModeAvailable = bluetoothScanner.isBatchScanAvailable();
    this.alarmManager = alarmManager;

    changeState(State.INITIALIZED);
  }

  @Override
  public void setScanPeriods(ScanPeriodData scanPeriods, ScanType scanType) {
    // Nothing changes when neither the periods nor the scan type differ, so running alarms are
    // kept.
    if (scanPeriods.equals(this.scanPeriods) && scanType == this.currentScanType) {
      return;
    }
    // If we are currently scanning and only scan period has changed - we need to cancel any running alarms
    if ((state == State.SCANNING || state == State.WAITING)) {
      // cancelAlarm compares the new periods with this.scanPeriods, so it must run before
      // this.scanPeriods is replaced.
      cancelAlarm(context, scanPeriods);
      // For Scan Type change we do not reuse the old alarm, but replace it completely with a new one
      // in the code below
      currentScanType = scanType;
      // The new alarm uses the new period, but the type check in scheduleAlarm uses the new
      // currentScanType.
      scheduleAlarm(context, scanPeriods.scanPeriodMillis);
    }
    else {
      // If we are NOT scanning, we do not care to perform a setup -
      // we replace the type and expect a new alarm on scan start
      currentScanType = scanType;
    }
    this.scanPeriods = scanPeriods;
  }

  @Override
  public synchronized boolean start() {
    if (state == State.SCANNING || state == State.WAITING) {
      return true;
    }

    if (!bluetoothScanner.start()) {
      L.d("Could not start Bluetooth scanning");
      return false;
    }

    scheduleAlarm(context, scanPeriods.scanPeriodMillis);
    // Recorded after the alarm is scheduled; the overdue check in onAlarmTick measures from this
    // time.
    lastScanRestart = SystemClock.elapsedRealtime();
    changeState(State.SCANNING);
    return true;
  }

  @Override
  public synchronized void stop() {
    if (state == State.INITIALIZED) {
      return;
    }

    changeState(State.INITIALIZED);
    cancelAlarm(context, scanPeriods);
    bluetoothScanner.stop();
  }

  @Override
  public synchronized void destroy() {
    changeState(State.INITIALIZED);
    cancelAlarm(context, scanPeriods);
    bluetoothScanner.destroy();
  }


  @Override
  public void onAlarmTick(final AlarmType alarmType) {
    if (state == State.INITIALIZED) {
      return;
    }

    // Skip System Alarm if we are in Foreground mode
    if (alarmType == AlarmType.SYSTEM_ALARM && currentScanType == ScanType.FOREGROUND) {
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        // In background batch mode the scan keeps running between ticks; it is only restarted when
        // overdue, and the state never becomes WAITING.
        if (batchModeAvailable && currentScanType == ScanType.BACKGROUND) {

          if (state == State.WAITING) {
            bluetoothScanner.start();
            changeState(State.SCANNING);
            lastScanRestart = SystemClock.elapsedRealtime();
          }

          if (state == State.SCANNING
              && lastScanRestart != -1
              && SystemClock.elapsedRealtime() - lastScanRestart
              > scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis + SCAN_RESTART_TIMEOUT_MS) {

            // in batch mode scan gives callbacks in batch
            bluetoothScanner.stop();
            bluetoothScanner.start();
            lastScanRestart = SystemClock.elapsedRealtime();

            // report a completed scan cycle after the restart
            callback.onScanCycleCompleted();
          }
          scheduleAlarm(context, scanPeriods.scanPeriodMillis);

        } else if (state == State.SCANNING) {

          callback.onScanCycleCompleted();
          // With a wait time of 0 the scan runs continuously and only cycle completions are
          // reported.
          if (scanPeriods.waitTimeMillis != 0) {

            bluetoothScanner.stop();
            changeState(State.WAITING);
            scheduleAlarm(context, scanPeriods.waitTimeMillis);
          } else {
            scheduleAlarm(context, scanPeriods.scanPeriodMillis);
          }
        } else if (state == State.WAITING) {

          bluetoothScanner.start();
          changeState(State.SCANNING);
          scheduleAlarm(context, scanPeriods.scanPeriodMillis);
        }
      }
    });
  }

  private void scheduleAlarm(Context context, long delay) {
    if (currentScanType == ScanType.FOREGROUND) {

      handler.postDelayed(
          lastAlarmRunnable = new Runnable() {
            @Override
            public void run() {
              onAlarmTick(AlarmType.HANDLER_ALARM);
            }
          }, delay);

      // The maintenance alarm is set again only after its previous delay has passed, e.g. (1000 +
      // 0) * 4 = 4000 ms, capped at 10000 ms.
      if (lastMaintenanceAlarm == 0 || SystemClock.elapsedRealtime() - maintenanceAlarmDelay > lastMaintenanceAlarm) {
        lastMaintenanceAlarm = SystemClock.elapsedRealtime();
        maintenanceAlarmDelay = Math.min((scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis) * 4, MAINTENANCE_ALARM_MAX_DELAY);
        alarmManager.setAlarm(maintenanceAlarmDelay);
      }

    } else {
      alarmManager.setAlarm(delay);
    }
  }

  private void cancelAlarm(final Context context, ScanPeriodData scanPeriods) {
    if (currentScanType == ScanType.FOREGROUND) {
      handler.removeCallbacks(lastAlarmRunnable);
    } else {
      // The system alarm is cancelled only on a full stop or when the scan period changes while
      // scanning.
      if ((this.scanPeriods.scanPeriodMillis != scanPeriods.scanPeriodMillis && state == State.SCANNING)
          || state == State.INITIALIZED) {
        alarmManager.cancelAlarm();
      }
    }
  }

  private void changeState(State state) {
    this.state = state;
  }

  private enum State {
    INITIALIZED,
    SCANNING,
    WAITING
  }
}
