/*
 * Wraps the Android 5.0+ BluetoothLeScanner behind BluetoothScannerAdapter, passing each result to
 * the scheduler's ScannerCallback as device, RSSI, a re-parsed record and a millisecond timestamp.
 * The constructor checks for LE support, batch reporting and a scanner, then builds the shared
 * ScanSettings. updateScanSettings and updateFilters change those settings and the filter list,
 * then restart a running scan, because both are only handed over in startScan. start and stop
 * toggle isScanning, and a failed scan clears it. A too-many-filters failure drops hardware
 * filters and starts again without them.
 */
package com.estimote.sdk.service.internal.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Objects;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.DeviceUtils;
import com.estimote.sdk.service.internal.PacketFilterProvider;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Works on Android 5.0+
 *
 * <ul>
 *     <li>Hardware filters are used only when the adapter supports offloaded filtering</li>
 *     <li>Watch out for TOO_MANY_FILTERS_ERROR: hardware filtering is switched off when it is reported</li>
 * </ul>
 */
@TargetApi(21)
public class LollipopBluetoothAdapter implements BluetoothScannerAdapter {

  /**
   * Error code that onScanFailed treats as a filter overflow: hardware filtering is switched off
   * for good and the scan restarts without filters.
   */
  public static final int TOO_MANY_FILTERS_ERROR = -99;

  private final BluetoothAdapter adapter;
  private final Context context;
  private final BluetoothScanScheduler.ScannerCallback callback;

  private final ScanSettings.Builder settings;
  private final ScanCallback leScanCallback;
  /**
   * Passed to startScan. It stays empty, meaning an unfiltered scan, until updateFilters fills it,
   * and is emptied again on a too-many-filters error.
   */
  private final List<ScanFilter> filters = new ArrayList<>();

  private boolean batchModeAvailable;
  /**
   * Set only by a too-many-filters failure and never cleared, so later updateFilters calls return
   * early.
   */
  private boolean disableHardwareFiltering;
  private boolean isScanning;

  /**
   * Cleared before each startScan, and holds the last failure code, which onScanFailed compares
   * against.
   */
  private Integer lastScanError;
  private BluetoothLeScanner scanner;
  private long lastBatchScanTime = 0;
  protected ScanPeriodData currentScanPeriod;

  public LollipopBluetoothAdapter(Context context, ScanPeriodData scanPeriodData, BluetoothScanScheduler.ScannerCallback callback) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");


    // Without LE, every Bluetooth field stays null: start returns false and updateScanSettings
    // only records the period.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      L.i("No Bluetooth LE on this device.");
      // Device does not support Bluetooth LE.
      adapter = null;
      scanner = null;

      leScanCallback = null;
      settings = null;

      return;
    }

    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = bluetoothManager.getAdapter();

    if (adapter != null) {
      try {
        // Batching needs offloaded batching in the chip, no disabling flag and approval from
        // DeviceUtils. A NullPointerException from the query counts as no batching.
        batchModeAvailable = adapter.isOffloadedScanBatchingSupported() && !Flags.DISABLE_BATCH_SCANNING.isSet(context)
            && DeviceUtils.canUseBatchScanMode();

      } catch (NullPointerException npe) {
        batchModeAvailable = false;
      }
      // May be null while Bluetooth is off; start asks the adapter again.
      scanner = adapter.getBluetoothLeScanner();

    } else {
      batchModeAvailable = false;
    }
    settings = new ScanSettings.Builder();
    // Initial settings use background mode (balanced scanning) and no region. Since isScanning is
    // still false, restart does nothing here.
    updateScanSettings(scanPeriodData, true, false);
    leScanCallback = createInternalScanCallback();
  }

  @Override
  public void updateScanSettings(ScanPeriodData scanPeriodData, boolean backgroundMode, boolean isInAnyRegion) {
    L.d("Updating scan settings: " + scanPeriodData.toString() + " bg mode = " + backgroundMode + " isInAnyRegion = " + isInAnyRegion);
    currentScanPeriod = scanPeriodData;
    if (settings == null) {
      // no Bluetooth LE on this device
      return;
    }

    // Results are queued for one scan period only when batching works and no region is entered.
    // For example, a 1000 ms period gives a report delay of 1000 ms. Otherwise the delay is 0 and
    // each result arrives through onScanResult.
    if (batchModeAvailable && !isInAnyRegion) {
      settings.setReportDelay(scanPeriodData.scanPeriodMillis);
    } else {
      settings.setReportDelay(0);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }
    settings.setScanMode(backgroundMode ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_LATENCY);
    restart();
  }

  @Override
  public void flushBatchScan() {
    if (batchModeAvailable && leScanCallback != null) {
      L.d("Flushing pending batch scan.");
      // Delivers queued results now through onBatchScanResults. stop calls this before stopScan.
      scanner.flushPendingScanResults(leScanCallback);
    }
  }

  private ScanCallback createInternalScanCallback() {
    return new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        // For example, a timestamp of 5,000,000,000 ns is passed on as 5000 ms.
        callback.onLeScan(result.getDevice(),
            result.getRssi(),
            wrap(result.getScanRecord()),
            TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
      }

      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        lastBatchScanTime = SystemClock.elapsedRealtime();
        for (ScanResult result : results) {
          callback.onLeScan(result.getDevice(),
              result.getRssi(),
              wrap(result.getScanRecord()),
              TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
        }
        // An empty batch is not reported as a completed scan cycle.
        if (!results.isEmpty()) {
          callback.onScanCycleCompleted();
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        // No scan is running after a failure, so the flag is cleared first; otherwise the start
        // below would return false at once.
        isScanning = false;
        // A code equal to the last recorded one returns without logging or reporting.
        if (Objects.equal(lastScanError, errorCode)) {
          // avoid log flood
          return;
        }

        lastScanError = errorCode;

        L.e(String.format("Unable to start BLE scanning. Error code %d", errorCode));
        if (errorCode == TOO_MANY_FILTERS_ERROR) {
          L.d("Detected hardware filters problem (too many filters). Switching hardware filters off.");
          disableHardwareFiltering = true;
          filters.clear();
          // the failed scan is not running, so start it again without filters
          start();
        } else {
          // Any other failure reaches the scheduler as the generic code -1.
          callback.onError(-1);
        }
      }
    };
  }

  private ScanRecord wrap(android.bluetooth.le.ScanRecord scanRecord) {
    // Re-parses the raw advertisement bytes so callers get the bundled ScanRecord type rather than
    // the platform one.
    return ScanRecord.parseFromBytes(scanRecord.getBytes());
  }

  public boolean isBatchModeAvailable() {
    return batchModeAvailable;
  }

  @Override
  public void updateFilters(DeviceFilterSet deviceFilterSet) {
    // Filters change only when the adapter exists and is on, supports offloaded filtering, and
    // neither the flag, DeviceUtils nor an earlier overflow forbids it. Otherwise the current list
    // is kept.
    if (adapter == null
        || isBtAdapterOff()
        || !adapter.isOffloadedFilteringSupported()
        || Flags.DISABLE_HARDWARE_FILTERING.isSet(context)
        || disableHardwareFiltering
        || !DeviceUtils.canUseHardwareFilters()) {

      return;
    }

    // Replaced as a whole, so the list mirrors the latest filter set.
    filters.clear();
    filters.addAll(PacketFilterProvider.createFilters(deviceFilterSet));
    L.v("Filters updated: " + filters.size() + " filters");
    // the only way to update filters is to [re]start scanning
    restart();
  }

  @Override
  public synchronized boolean start() {
    if (isScanning) {
      return false;
    }

    if (adapter == null) {
      L.d("No bluetooth adapter on this device, not starting scanning.");
      return false;
    }

    if (isBtAdapterOff()) {
      L.d("Bluetooth is off, not starting scanning");
      return false;
    }

    // Fetched again here because the adapter may have returned null while Bluetooth was off.
    if (scanner == null) {
      scanner = adapter.getBluetoothLeScanner();
    }

    if (scanner == null) {

      L.d("Bluetooth is disabled, not starting scanning");
      return false;
    }
    try {
      // so that different errors (and information about hardware filters) can be logged
      lastScanError = null;
      scanner.startScan(filters, settings.build(), leScanCallback);
      L.d("STARTED SCAN");

    } catch (Exception e) {
      L.e("Bluetooth is off, not starting scanning", e);
      callback.onError(-1);
      return false;
    }
    isScanning = true;
    return true;

  }

  /**
   * Counts the adapter as off when it is missing, disabled or not in STATE_ON. If the query
   * throws, it reports on and leaves the failure to start's own try.
   */
  private boolean isBtAdapterOff() {

    try {
      return adapter == null ||
          !adapter.isEnabled() ||
          adapter.getState() != BluetoothAdapter.STATE_ON;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public synchronized void stop() {
    try {
      // stopScan runs only for a started scan while Bluetooth is on. In every case isScanning ends
      // false, so a later start can proceed.
      if (isScanning
          && scanner != null
          && adapter != null
          && !isBtAdapterOff()
          && adapter.getState() == BluetoothAdapter.STATE_ON) {

        flushBatchScan();
        scanner.stopScan(leScanCallback);
        L.d("STOPPED SCAN");
      }
    } catch (Exception e) {
      L.wtf("BluetoothAdapter throws unexpected exception", e);
    }

    isScanning = false;
  }

  private void restart() {
    // Only a running scan restarts; a stopped one picks up new settings or filters at its next
    // start.
    if (isScanning) {
      L.d("Restarting scan");
      stop();
      start();
    }
  }

  @Override
  public void destroy() {
    // Destroying only stops the scan; nothing else is released.
    stop();
  }
}
