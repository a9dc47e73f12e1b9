/*
 * Produces one ScanFilter that matches only devices whose advertised name equals "EST" exactly,
 * since Android compares the whole name rather than a prefix; FilterFactoryImpl hands it out for
 * MiscFilter.ALL_ESTIMOTE_BEACONS.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;

import java.util.LinkedList;
import java.util.List;

@TargetApi(value = 21)
class EstimoteBeaconsFilter implements HardwareFilter {

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> filters = new LinkedList<>();
        filters.add(new ScanFilter.Builder().setDeviceName("EST").build());
        return filters;
    }

    @Override
    public String toString() {
        return "EstimoteBeaconsFilter{" +
                "}";
    }
}
