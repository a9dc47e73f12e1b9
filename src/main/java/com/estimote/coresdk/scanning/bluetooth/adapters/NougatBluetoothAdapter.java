/*
 * Variant of the Lollipop adapter that passes updateScanSettings on to the parent only when the
 * period, scan type or region state differs from the previous call. Unchanged settings therefore
 * do not trigger the parent's stop-and-start restart. The first call always passes through,
 * because no period is stored yet.
 */
package com.estimote.coresdk.scanning.bluetooth.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Extending the lollipop adapter so that scan settings are only re-applied when they change.
 */
@TargetApi(Build.VERSION_CODES.N)
class NougatBluetoothAdapter extends LollipopBluetoothAdapter {

    protected ScanningModule.ScanType currentScanType;
    protected boolean wasInAnyRegion;
    protected ScanPeriodData currentScanPeriod;

    public NougatBluetoothAdapter(Context context, BluetoothScanScheduler.ScannerCallback callback) {
        super(context, callback);
    }


    @Override
    public void updateScanSettings(ScanPeriodData scanPeriodData, ScanningModule.ScanType scanType, boolean isInAnyRegion) {
        //only apply the settings when something has changed
        if (currentScanPeriod == null ||
                !currentScanPeriod.equals(scanPeriodData) ||
                currentScanType != scanType ||
                wasInAnyRegion != isInAnyRegion) {
            super.updateScanSettings(scanPeriodData, scanType, isInAnyRegion);

        }
        // Stored on every call, changed or not, so each comparison is against the most recent
        // request.
        currentScanType = scanType;
        wasInAnyRegion = isInAnyRegion;
        currentScanPeriod = scanPeriodData;
    }
}
