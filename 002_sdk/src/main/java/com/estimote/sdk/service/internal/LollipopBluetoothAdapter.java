/*
 * Wraps the Android 5.0 BluetoothLeScanner behind BluetoothScannerAdapter and passes each single
 * or batched scan result to the ScannerCallback, with its scan record re-parsed and its timestamp
 * in milliseconds. The constructor checks for Bluetooth LE; without it, adapter and settings stay
 * null and later calls stop early. updateScanSettings and updateFilters change the shared settings
 * builder and filter list, then restart the scan only if one is running, so changes take effect at
 * the next startScan. start and stop are synchronized around the isScanning flag. A scan failure
 * clears that flag, and the too-many-filters error drops hardware filters and starts again.
 */
package com.estimote.sdk.service.internal;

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

import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Objects;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(21)
public class LollipopBluetoothAdapter implements BluetoothScannerAdapter {
  /**
   * Error code checked in onScanFailed; when it arrives, hardware filters are turned off for the
   * life of this object and the scan is retried without them.
   */
  public static final int TOO_MANY_FILTERS_ERROR = -99;

  private final BluetoothAdapter adapter;
  private final Context context;
  private final BluetoothScanner.ScannerCallback callback;

  private BluetoothLeScanner scanner;

  private final ScanCallback leScanCallback;

  private final ScanSettings.Builder settings;
  private ScanPeriodData currentScanPeriod;

  private final List<ScanFilter> filters = new ArrayList<>();

  private boolean disableHardwareFiltering;
  /**
   * Last code seen by onScanFailed, so a repeat of the same code is neither logged nor reported;
   * start resets it to null before each attempt.
   */
  private Integer lastScanError;
  private boolean isScanning;
  private boolean batchModeAvailable;

  public LollipopBluetoothAdapter(Context context, ScanPeriodData scanPeriod,
                                  BluetoothScanner.ScannerCallback callback) {
    this.context = Preconditions.checkNotNull(context, "context == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");

    // Without BLE every final Bluetooth field is null; updateScanSettings relies on settings being
    // null to skip its work.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      L.i("No Bluetooth LE on this device.");

      this.adapter = null;
      this.scanner = null;
      this.leScanCallback = null;
      this.settings = null;
      return;
    }

    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager.getAdapter();

    if (adapter != null) {
      try {
        // Batching needs all three conditions: hardware support, the disable flag not set, and the
        // device check passing.
        batchModeAvailable = adapter.isOffloadedScanBatchingSupported()
            && !Flags.DISABLE_BATCH_SCANNING.isSet(context)
            && DeviceUtils.canUseBatchScanMode();
      } catch (NullPointerException e) {
        // Some vendor implementations throw NPE here; treat batching as unavailable.
        batchModeAvailable = false;
      }

      scanner = adapter.getBluetoothLeScanner();
    } else {
      batchModeAvailable = false;
    }

    settings = new ScanSettings.Builder();
    // Starts in background mode outside any region; restart does nothing here because isScanning
    // is still false.
    updateScanSettings(scanPeriod, true, false);
    leScanCallback = createInternalScanCallback();
  }

  @Override
  public void updateScanSettings(ScanPeriodData scanPeriod, boolean backgroundMode, boolean isInAnyRegion) {
    currentScanPeriod = scanPeriod;

    if (settings == null) {
      // No Bluetooth LE on this device
      return;
    }

    // Example: batching available, period 5000 ms, outside every region gives results in batches
    // every 5000 ms through onBatchScanResults; inside a region the delay is 0 and each result
    // comes through onScanResult.
    if (batchModeAvailable && !isInAnyRegion) {
      settings.setReportDelay(scanPeriod.scanPeriodMillis);
    } else {
      settings.setReportDelay(0);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    settings.setScanMode(
        backgroundMode
            ? ScanSettings.SCAN_MODE_BALANCED
            : ScanSettings.SCAN_MODE_LOW_LATENCY);
    // If no scan is running, the new settings are still used, because start builds from this same
    // builder.
    restart();
  }

  private ScanCallback createInternalScanCallback() {
    return new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        callback.onLeScan(
            result.getDevice(),
            result.getRssi(),
            wrap(result.getScanRecord()),
            TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos())
        );
      }

      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
          callback.onLeScan(
              result.getDevice(),
              result.getRssi(),
              wrap(result.getScanRecord()),
              TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos())
          );
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        // Marked as not scanning so that a later start is allowed.
        isScanning = false;

        // The same code seen again ends here, so a repeating failure is handled once per start
        // attempt.
        if (Objects.equal(lastScanError, errorCode)) {
          return;
        }

        lastScanError = errorCode;
        L.e(String.format("Unable to start BLE scanning. Error code %d", errorCode));

        if (errorCode == TOO_MANY_FILTERS_ERROR) {
          L.d("Detected hardware filters problem (too many filters). Switching hardware filters off.");
          // The flag makes later updateFilters calls return early; start can run because
          // isScanning was cleared above.
          disableHardwareFiltering = true;
          filters.clear();
          start();
        } else {
          // Every other error is reported to the callback as -1, not as the platform code.
          callback.onError(-1);
        }
      }
    };
  }

  private ScanRecord wrap(android.bluetooth.le.ScanRecord toWrap) {
    return ScanRecord.parseFromBytes(toWrap.getBytes());
  }

  public boolean isBatchModeAvailable() {
    return batchModeAvailable;
  }

  @Override
  public void updateFilters(DeviceFilterSet filters) {
    // If any condition holds, the current filter list stays as it is and no restart happens.
    if (adapter == null
        || !adapter.isEnabled()
        || adapter.getState() != BluetoothAdapter.STATE_ON
        || !adapter.isOffloadedFilteringSupported()
        || Flags.DISABLE_HARDWARE_FILTERING.isSet(context)
        || disableHardwareFiltering
        || !DeviceUtils.canUseHardwareFilters()) {
      return;
    }

    this.filters.clear();
    // This list is the one startScan receives, so it is refilled in place rather than replaced.
    this.filters.addAll(PacketFilterProvider.createFilters(filters));
    L.v("Filters updated: " + this.filters.size() + " filters");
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
    if (adapter.getState() != BluetoothAdapter.STATE_ON) {
      L.d("Bluetooth is off, not starting scanning");
      return false;
    }
    if (!adapter.isEnabled()) {
      L.d("Bluetooth is disabled, not starting scanning");
      return false;
    }
    if (scanner == null) {
      // The scanner can be null from the constructor if Bluetooth was off then, so it is fetched
      // again here.
      scanner = adapter.getBluetoothLeScanner();
    }
    if (scanner == null) {
      L.d("Bluetooth is disabled, not starting scanning");
      return false;
    }

    try {
      lastScanError = null;
      scanner.startScan(filters, settings.build(), leScanCallback);
    } catch (Exception e) {
      L.e("Bluetooth is off, not starting scanning", e);
      callback.onError(-1);
      return false;
    }

    isScanning = true;
    return true;
  }

  @Override
  public synchronized void stop() {
    try {
      if (isScanning && scanner != null && adapter != null && adapter.isEnabled()
          && adapter.getState() == BluetoothAdapter.STATE_ON) {
        if (batchModeAvailable) {
          // Flushing before stopScan delivers queued batched results to the callback instead of
          // losing them.
          scanner.flushPendingScanResults(leScanCallback);
        }
        scanner.stopScan(leScanCallback);
      }
    } catch (Exception e) {
      // some devices throw unexpected exceptions here
      L.wtf("BluetoothAdapter throws unexpected exception", e);
    }

    // Cleared even when stopScan threw or was skipped, so the next start is not blocked.
    isScanning = false;
  }

  private void restart() {
    if (isScanning) {
      // The stop-then-start order makes startScan pick up the rebuilt settings and filters.
      stop();
      start();
    }
  }

  @Override
  public void destroy() {
    stop();
  }
}
