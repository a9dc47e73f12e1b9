/*
 * Scans for BLE advertisements with BluetoothLeScanner, building ScanSettings and hardware
 * ScanFilters from what the scheduler last supplied, and passes each result to ScannerCallback.
 * updateScanSettings and updateFilters only edit the shared settings builder and filter list and
 * then call restart(). restart() stops and starts again only while the state is SCANNING, so
 * changes made while idle take effect at the next start(). When batch scanning is available and
 * the device is outside all regions, results arrive in delayed batches through onBatchScanResults
 * instead of one by one. A scan failure with TOO_MANY_FILTERS_ERROR turns hardware filtering off
 * for the life of this object and restarts without filters.
 */
package com.estimote.coresdk.scanning.bluetooth.adapters;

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

import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import android.bluetooth.le.ScanRecord;
import com.google.common.base.Objects;
import com.estimote.coresdk.scanning.internal.DeviceUtils;
import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper for handling the error cases when starting and stopping LE devices scanning.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopBluetoothAdapter implements BluetoothScannerAdapter {

    private static final boolean DBG = false;
    /**
     * Error code checked in onScanFailed. A match disables hardware filtering instead of reporting
     * an error.
     */
    public static final int TOO_MANY_FILTERS_ERROR = -99;

    private enum State {
        SCANNING, NOT_SCANNING
    }

    private BluetoothLeScanner scanner;
    private final Context context;
    /**
     * Left null when the device has no BLE, which start() and stop() treat the same as
     * NOT_SCANNING.
     */
    private State state;
    private final BluetoothAdapter adapter;
    protected final BluetoothScanScheduler.ScannerCallback callback;
    private final ScanCallback leScanCallback;
    private final ScanSettings.Builder settings;
    private final List<ScanFilter> filters = new ArrayList<>();

    /**
     * Last error code seen by onScanFailed. It is used there to report only the first of repeated
     * identical failures.
     */
    private Integer lastScanError;
    private boolean isBatchScanAvailable;
    /**
     * Set once the hardware rejects the filter count. From then on updateFilters ignores new
     * filters.
     */
    private boolean isHardwareFilteringDisabled;
    private long lastBatchScanTime = 0L;

    public LollipopBluetoothAdapter(Context context, BluetoothScanScheduler.ScannerCallback callback) {
        this.context = Preconditions.checkNotNull(context, "context == null");
        this.callback = Preconditions.checkNotNull(callback, "callback == null");

        // Without BLE every final field is nulled and the constructor returns early, so batch
        // availability stays false and state stays null.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            L.i("No Bluetooth LE on this device.");
            adapter = null;
            scanner = null;
            leScanCallback = null;
            settings = null;
            return;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
            scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        }

        // Computed once here, so a later change to the flag or to device support is not picked up.
        isBatchScanAvailable = checkIfBatchScanningIsAvailable(context);

        settings = new ScanSettings.Builder();
        leScanCallback = createInternalScanCallback();
        state = State.NOT_SCANNING;
    }

    @Override
    public void updateScanSettings(ScanPeriodData scanPeriodData,
                                   ScanningModule.ScanType scanType,
                                   boolean isInAnyRegion) {

        L.d("Updating scan settings: " +
                scanPeriodData.toString() +
                " mode = " + scanType +
                " isInAnyRegion = " + isInAnyRegion);

        if (settings == null) {
            return;
        }
        //batched results only while batch scanning is available and we are outside of all regions
        if (isBatchScanAvailable && !isInAnyRegion) {
            // With batching the report delay equals the scan period. For example, scanPeriodMillis
            // 10000 makes the system hold results and deliver them about every 10 s through
            // onBatchScanResults, while a delay of 0 delivers each advertisement through
            // onScanResult.
            settings.setReportDelay(scanPeriodData.scanPeriodMillis);
        } else {
            //when not using batching, make sure we do the normal onLeScan calls
            settings.setReportDelay(0);
        }
        //report every matching advertisement
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        // Foreground scans use low latency, and background scans the balanced mode.
        settings.setScanMode(scanType == ScanningModule.ScanType.FOREGROUND ?
                ScanSettings.SCAN_MODE_LOW_LATENCY :
                ScanSettings.SCAN_MODE_BALANCED);

        //apply the new settings to an ongoing scan
        restart();
    }

    @Override
    public void updateFilters(List<ScanFilter> filters) {
        // When hardware filtering cannot be used the call returns and the stored list is left as
        // it was. That list is empty until a call gets past these checks.
        if (adapter == null ||
                isBtAdapterOff() ||
                !adapter.isOffloadedFilteringSupported() ||
                Flags.DISABLE_HARDWARE_FILTERING.isSet(context) ||
                isHardwareFilteringDisabled ||
                !DeviceUtils.canUseHardwareFilters()) {
            return;
        }
        // The elements are copied into this adapter's own list, so later changes to the caller's
        // list do not reach the scanner.
        this.filters.clear();
        this.filters.addAll(filters);
        L.v("Current scan filters count: " + this.filters.size());
        restart();
    }

    @Override
    public void flushBatchScan() {
        if (isBatchScanAvailable && leScanCallback != null && scanner != null) {
            L.d("Flushing pending batch scan.");
            // Pending batched results come back through leScanCallback's onBatchScanResults, the
            // same path as scheduled batches.
            scanner.flushPendingScanResults(leScanCallback);
        }
    }

    @Override
    public boolean isBatchScanAvailable() {
        return isBatchScanAvailable;
    }

    /**
     * Starts scanning with the current filters and settings.
     *
     * @return true if scan was started, false if scanning couldn't be started.
     */
    @Override
    public synchronized boolean start() {
        // start and stop are both synchronized, so a start or stop coming from restart() or
        // onScanFailed runs whole rather than interleaved with another one.
        if (state == State.SCANNING) {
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

        // The scanner is fetched again on each start because getBluetoothLeScanner returns null
        // while Bluetooth is off, which may have been the case at construction.
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
        }

        if (scanner == null) {
            L.d("Bluetooth is disabled, not starting scanning");
            return false;
        } else {
            try {
                // Cleared before each attempt so onScanFailed reports the next failure even if its
                // code repeats an earlier one.
                lastScanError = null;
                scanner.startScan(filters, settings.build(), leScanCallback);
            } catch (Exception e) {
                L.e("Bluetooth is off, not starting scanning", e);
                // An exception from startScan leaves state NOT_SCANNING, so start() can be
                // retried.
                callback.onError(-1);
                return false;
            }
        }

        changeState(State.SCANNING);

        return true;
    }

    /**
     * Method for stopping the scan of devices.
     */
    @Override
    public synchronized void stop() {
        try {
            if (state == State.SCANNING) {
                // Batched results are flushed before stopping so detections held in the current
                // batch reach the callback. The radio checks avoid calling a scanner that is off,
                // and state becomes NOT_SCANNING either way.
                if (scanner != null && adapter != null && !isBtAdapterOff() && adapter.getState() == BluetoothAdapter.STATE_ON) {
                    flushBatchScan();
                    scanner.stopScan(leScanCallback);
                }
            }
        } catch (Exception e) {
            L.wtf("BluetoothAdapter throws unexpected exception", e);
        }

        changeState(State.NOT_SCANNING);
    }

    /**
     * Completely destroy scan of devices.
     */
    @Override
    public void destroy() {
        stop();
    }

    private ScanCallback createInternalScanCallback() {
        return new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // getTimestampNanos counts from boot, so converting it to milliseconds, for
                // example 5000000000 ns to 5000 ms, puts these times on the same clock as
                // SystemClock.elapsedRealtime.
                callback.onLeScan(result.getDevice(), result.getRssi(), wrap(result.getScanRecord()), TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                lastBatchScanTime = SystemClock.elapsedRealtime();
                for (ScanResult result : results) {
                    callback.onLeScan(result.getDevice(), result.getRssi(), wrap(result.getScanRecord()), TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos()));
                }
                // A scan cycle is signalled only when a batch carried results, so an empty flush
                // produces no onScanCycleCompleted.
                if (!results.isEmpty()) {
                    callback.onScanCycleCompleted();
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Marked NOT_SCANNING first so the start() retry below is not rejected as already
                // scanning.
                changeState(State.NOT_SCANNING);
                if (Objects.equal(lastScanError, errorCode)) {
                    return;
                }
                lastScanError = errorCode;
                L.e(String.format("Unable to start BLE scanning. Error code %d", errorCode));
                if (errorCode == TOO_MANY_FILTERS_ERROR) {
                    L.d("Detected hardware filters problem (too many filters). Switching hardware filters off.");
                    // The flag is set and the filters cleared so updateFilters cannot add them
                    // back, and scanning then restarts unfiltered.
                    isHardwareFilteringDisabled = true;
                    filters.clear();
                    start();
                } else {
                    callback.onError(-1);
                }
            }
        };
    }

    /**
     * Does nothing when idle. The next start() reads the new settings and filters through
     * settings.build() and the filters list.
     */
    private void restart() {
        if (state == State.SCANNING) {
            stop();
            start();
        }
    }

    /**
     * Off means no adapter, disabled, or any state other than STATE_ON; for example,
     * STATE_TURNING_ON counts as off.
     */
    private boolean isBtAdapterOff() {
        try {
            return adapter == null ||
                    !adapter.isEnabled() ||
                    adapter.getState() != BluetoothAdapter.STATE_ON;
        } catch (Exception e) {
            //a failing adapter query is not treated as bluetooth being off
            return false;
        }
    }

    /**
     * Batching needs hardware support, the DISABLE_BATCH_SCANNING flag unset and
     * DeviceUtils.canUseBatchScanMode() true. A NullPointerException from the adapter query counts
     * as no support.
     */
    private boolean checkIfBatchScanningIsAvailable(Context context) {
        if (adapter != null) {
            try {
                return adapter.isOffloadedScanBatchingSupported() &&
                        !Flags.DISABLE_BATCH_SCANNING.isSet(context) &&
                        DeviceUtils.canUseBatchScanMode();
            } catch (NullPointerException e) {
                return false;
            }
        }
        return false;
    }

    private ScanRecord wrap(android.bluetooth.le.ScanRecord scanRecord) {
        // Parses the raw bytes again with ScanRecord.parseFromBytes, as the JellyBean adapter does,
        // so every adapter hands the scheduler a record parsed the same way.
        return ScanRecord.parseFromBytes(scanRecord.getBytes());
    }

    private void changeState(State newState) {
        state = newState;
    }
}
