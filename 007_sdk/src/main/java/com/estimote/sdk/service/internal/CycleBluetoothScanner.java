package com.estimote.sdk.service.internal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.service.BeaconService;

/**
 * Responsible for periodically scanning Bluetooth LE for advertisement
 * packages. It handles periods of scanning and waiting by setting alarms.
 *
 * The scanner keeps internal state and is not threadsafe.
 */
public class CycleBluetoothScanner {
  public interface ScannerCallback {
    /** Called for every advertisement found. */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /** Called when one scanning period ends. */
    void onScanCycleCompleted();

    /** Called if there was an error while trying to start scanning. */
    void onError(int errorCode);
  }

  private ScanPeriodData scanPeriods;

  private final Context context;
  private final ScannerCallback callback;
  private final ThreadedHandler handler;
  private final JellyBeanBluetoothAdapter bluetoothScanner;

  private State state;

  public CycleBluetoothScanner(Context context, ThreadedHandler handler,
                               ScanPeriodData scanPeriods, ScannerCallback callback) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.scanPeriods = Preconditions.checkNotNull(scanPeriods, "scanPeriods == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");

    bluetoothScanner = new JellyBeanBluetoothAdapter(context, createForwardingCallback(callback));
    state = State.INITIALIZED;
  }

  public void setScanPeriods(ScanPeriodData scanPeriods) {
    this.scanPeriods = scanPeriods;
  }

  /** Start or continue scanning until stop() is called. */
  public void start() {
    if (state == State.SCANNING) {
      return;
    }

    if (!bluetoothScanner.start()) {
      L.d("Could not start Bluetooth scanning");
    }

    // State becomes SCANNING and the alarm is set even if Bluetooth failed to start, so the cycle
    // keeps ticking and retries start() after the wait period.
    state = State.SCANNING;
    BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.scanPeriodMillis);
  }

  /**
   * Stop scanning.
   */
  public void stop() {
    if (state == State.INITIALIZED) {
      return;
    }

    BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
    // State is reset before the adapter is stopped, so a later start() is not skipped even if
    // stopping Bluetooth fails.
    state = State.INITIALIZED;
    bluetoothScanner.stop();
  }

  /**
   * Cancels the pending alarm and destroys the Bluetooth scanner. Call when
   * the cyclic scanner is never going to be used again.
   */
  public void destroy() {
    // Cancels the alarm regardless of state, because a WAITING scanner still has one pending.
    BeaconService.ScanAlarmBroadcastReceiver.cancelAlarm(context);
    bluetoothScanner.destroy();
  }

  /**
   * Call only from {@link com.estimote.sdk.service.BeaconService.ScanAlarmBroadcastReceiver}.
   */
  public void alarmTick() {
    handler.post(new Runnable() {
      /** Runs on the handler thread, where `this.state` is accessed. */
      @Override public void run() {
        // stop() sets state to INITIALIZED, so WAITING must be assigned after it; otherwise the
        // next tick would not restart scanning.
        if (state == State.SCANNING) {
          stop();
          callback.onScanCycleCompleted();
          state = State.WAITING;

          // A zero wait restarts at once by posting another tick rather than scheduling a
          // zero-length alarm.
          if (scanPeriods.waitTimeMillis == 0) {
            alarmTick();
          } else {
            BeaconService.ScanAlarmBroadcastReceiver.setAlarm(context, scanPeriods.waitTimeMillis);
          }
        } else if (state == State.WAITING) {
          start();
        }
      }
    });
  }

  private enum State {
    INITIALIZED,

    /**
     * WAITING: the cyclic scanner does not keep Bluetooth active, but it
     * keeps scheduling alarms that switch it into other states.
     */
    SCANNING, WAITING
  }

  private JellyBeanBluetoothAdapter.Callback createForwardingCallback(final ScannerCallback callback) {
    return new JellyBeanBluetoothAdapter.Callback() {
      @Override public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Scan results arrive on a Bluetooth thread; posting them keeps all callbacks on the
        // handler thread.
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onLeScan(device, rssi, scanRecord);
          }
        });
      }

      // Errors are not posted; they come synchronously from start(), which already runs on the
      // caller's thread.
      @Override public void onError(int errorId) {
        callback.onError(errorId);
      }
    };
  }
}
