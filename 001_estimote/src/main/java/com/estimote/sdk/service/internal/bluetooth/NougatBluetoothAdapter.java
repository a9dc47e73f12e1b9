/*
 * Reapplies scan settings, and restarts a running scan, only when the period, background mode or
 * region flag differs from the last call.
 */
package com.estimote.sdk.service.internal.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Applies new scan settings only when they differ from the current ones.
 */
@TargetApi(Build.VERSION_CODES.N)
public class NougatBluetoothAdapter extends LollipopBluetoothAdapter {

  /**
   * Set by every call, including the base constructor's call through this override, so they start
   * as background true and not in any region.
   */
  protected boolean currentBackgroundMode, wasInAnyRegion;

  public NougatBluetoothAdapter(Context context, ScanPeriodData scanPeriodData, BluetoothScanScheduler.ScannerCallback callback) {
    super(context, scanPeriodData, callback);
  }



  @Override
  public void updateScanSettings(ScanPeriodData scanPeriodData, boolean backgroundMode, boolean isInAnyRegion) {

    if (currentScanPeriod == null
            || !currentScanPeriod.equals(scanPeriodData)
            || currentBackgroundMode != backgroundMode
            || wasInAnyRegion != isInAnyRegion) {
      super.updateScanSettings(scanPeriodData, backgroundMode, isInAnyRegion);
    }

    currentBackgroundMode = backgroundMode;
    wasInAnyRegion = isInAnyRegion;
  }
}
