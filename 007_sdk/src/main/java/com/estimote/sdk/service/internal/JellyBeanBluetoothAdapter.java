package com.estimote.sdk.service.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

/**
 * Provides a clean API for basic Bluetooth functionality. Catches unexpected
 * exceptions thrown by BluetoothAdapter when stopping a scan.
 *
 * The scanner keeps internal state and is not threadsafe.
 */
public class JellyBeanBluetoothAdapter {
  public interface Callback {
    /** Called for every found advertisement. */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Called if Bluetooth is enabled, but it couldn't start Le Scan. Calls are
     * not deduplicated.
     */
    void onError(int errorId);
  }

  private final BluetoothAdapter adapter;

  private boolean isScanning;
  private final BluetoothAdapter.LeScanCallback leScanCallback;

  private final Context context;
  private final Callback callback;

  public JellyBeanBluetoothAdapter(Context context, Callback callback) {
    this.context = context;
    Preconditions.checkNotNull(context, "context == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");

    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = bluetoothManager.getAdapter();
    leScanCallback = new InternalLeScanCallback();
  }

  /**
   * Start scanning for Bluetooth advertisements. Does nothing if Bluetooth is
   * disabled.
   *
   * @return True if scanning was started.
   */
  public boolean start() {
    // Returns false when already scanning, so a false result does not always mean failure.
    if (isScanning) {
      return false;
    }

    // A disabled adapter returns false without calling onError; onError is only for an enabled
    // adapter that refused to scan.
    if (!adapter.isEnabled()) {
      L.d("Bluetooth is disabled, not starting scanning");
      return false;
    }

    // The same callback instance must be passed to stopLeScan, which is why it is created once and
    // kept in a field.
    if (!adapter.startLeScan(leScanCallback)) {
      L.wtf("Bluetooth adapter did not start le scan");
      callback.onError(-1);
      return false;
    }

    isScanning = true;
    return true;
  }

  /** Stop scanning for Bluetooth advertisements. */
  public void stop() {
    try {
      // The flag is cleared before stopLeScan so that an exception from the adapter cannot leave
      // the scanner unable to start again.
      isScanning = false;
      adapter.stopLeScan(leScanCallback);
    } catch (Exception e) {
      L.wtf("BluetoothAdapter throws unexpected exception", e);
    }
  }

  /** Stops scanning. */
  public void destroy() {
    stop();
  }

  private class InternalLeScanCallback implements BluetoothAdapter.LeScanCallback {
    @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      callback.onLeScan(device, rssi, scanRecord);
    }
  }
}
