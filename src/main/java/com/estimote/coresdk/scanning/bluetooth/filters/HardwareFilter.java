/*
 * Common type for all filters; create() returns the ScanFilters to add, possibly none.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import java.util.List;

public interface HardwareFilter {

    List<ScanFilter> create();
}
