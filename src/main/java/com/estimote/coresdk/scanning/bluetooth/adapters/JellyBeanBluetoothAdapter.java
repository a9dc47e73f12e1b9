/*
 * Scans for BLE advertisements through the BluetoothAdapter startLeScan/stopLeScan pair and
 * forwards every advertisement to the scheduler's ScannerCallback as a parsed ScanRecord stamped
 * with SystemClock.elapsedRealtime(). The adapter and its LeScanCallback are resolved once in the
 * constructor. Both are null when the device lacks BLE or the Bluetooth service, and then start()
 * keeps returning false. The isScanning flag stops a second start, and stop() clears it so start()
 * can be called again. Settings, filters and batch flushing do nothing here.
 */
package com.estimote.coresdk.scanning.bluetooth.adapters;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import android.bluetooth.le.ScanRecord;
import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import java.util.List;

/**
 * Wrapper for handling the error cases when starting and stopping LE devices scanning.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class JellyBeanBluetoothAdapter implements BluetoothScannerAdapter {

    private final BluetoothAdapter adapter;
    private final BluetoothScanScheduler.ScannerCallback callback;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private final Context context;
    /**
     * Set only after startLeScan succeeds and cleared by stop(). While it is true, start() returns
     * false without touching the adapter.
     */
    private boolean isScanning;

    public JellyBeanBluetoothAdapter(Context context, BluetoothScanScheduler.ScannerCallback callback) {
        this.context = context;
        Preconditions.checkNotNull(context, "context == null");
        this.callback = Preconditions.checkNotNull(callback, "callback == null");

        // Both final fields must be assigned on every branch, so each failure path sets them to
        // null together. Later code checks only adapter, which is null exactly when leScanCallback
        // is.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                adapter = bluetoothManager.getAdapter();
                leScanCallback = new InternalLeScanCallback();
            } else {
                adapter = null;
                leScanCallback = null;
            }
        } else {
            adapter = null;
            leScanCallback = null;
        }
    }

    @Override
    public void updateScanSettings(ScanPeriodData scanPeriodData, ScanningModule.ScanType scanType, boolean isInAnyRegion) {
    }

    @Override
    public void updateFilters(List<ScanFilter> filters) {
        //no filters
    }

    /**
     * Method used to start the scan of the devices.
     * @return true if scan was started, false if scanning mechanism couldn't be started.
     */
    public boolean start() {
        //scan already started
        if (isScanning) {
            return false;
        }

        if (adapter == null) {
            L.d("No bluetooth adapter on this device, not starting scanning.");
            return false;
        }

        // State and enabled checks run before startLeScan, so a powered-off radio makes start()
        // return false quietly, without the onError report used for a refused scan.
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            L.d("Bluetooth is off, not starting scanning");
            return false;
        }

        if (!adapter.isEnabled()) {
            L.d("Bluetooth is disabled, not starting scanning");
            return false;
        }

        if (!adapter.startLeScan(leScanCallback)) {
            L.wtf("Bluetooth adapter did not start le scan");
            // Only a refused start reaches the callback's error path. isScanning stays false, so a
            // later start() tries again.
            callback.onError(-1);
            return false;
        }
        isScanning = true;

        return true;
    }

    /**
     * Method for stopping the scan of devices.
     */
    public void stop() {
        try {
            // Cleared before calling into the adapter, so even if stopLeScan throws, the next
            // start() is not blocked.
            isScanning = false;
            if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
            }
        } catch (Exception e) {
            L.wtf("BluetoothAdapter throws unexpected exception", e);
        }
    }

    /**
     * Completely destroy scan of devices.
     */
    public void destroy() {
        stop();
    }

    @Override
    public void flushBatchScan() {
        //do nothing - no batch scanning on jelly bean
    }

    @Override
    public boolean isBatchScanAvailable() {
        // batch scanning not supported
        return false;
    }

    private class InternalLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
            // The raw advertisement bytes are parsed here and stamped with the receive time since
            // boot, the same clock the Lollipop adapter's result timestamps use.
            callback.onLeScan(device, rssi, ScanRecord.parseFromBytes(data), SystemClock.elapsedRealtime());
        }
    }
}
