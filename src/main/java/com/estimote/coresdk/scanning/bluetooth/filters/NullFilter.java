/*
 * FilterFactoryImpl returns this for cases it does not handle; create() gives an empty immutable
 * list, so this filter adds nothing to the combined scan filter list.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

/**
 * Returned when there is no filtering needed.
 */
class NullFilter implements HardwareFilter {

    @Override
    public List<ScanFilter> create() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "NullFilter{" +
                "}";
    }
}
