/*
 * Produces one ScanFilter that accepts any advertisement with manufacturer data under
 * ESTIMOTE_MANUFACTURER_ID, and the empty pattern checks only that such data exists;
 * FilterFactoryImpl returns it for the NEARABLE packet type.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

@TargetApi(value = 21)
class NearableFilter implements HardwareFilter {

    private static final int ESTIMOTE_MANUFACTURER_ID = 0x015d;

    @Override
    public List<ScanFilter> create() {
        return Collections.singletonList(createNearableFilter());
    }

    private ScanFilter createNearableFilter() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        scanFilter.setManufacturerData(ESTIMOTE_MANUFACTURER_ID, new byte[] {});
        return scanFilter.build();
    }

    @Override
    public String toString() {
        return "NearableFilter{" +
                "}";
    }
}
