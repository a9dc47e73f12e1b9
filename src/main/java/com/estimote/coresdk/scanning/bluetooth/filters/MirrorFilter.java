/*
 * Produces one ScanFilter that matches advertisements whose service data under
 * ESTIMOTE_SERVICE_UUID begins with the byte 0x06. Without a mask, the value is compared as a
 * prefix, so later bytes are free.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(value = 21)
class MirrorFilter implements HardwareFilter {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> create() {
        return Collections.singletonList(createMirrorFilter());
    }

    /**
     * Unlike the empty pattern used by EstimoteServiceFilter, this single byte narrows the match
     * to one first-byte value under the same UUID.
     */
    private static ScanFilter createMirrorFilter() {
        ScanFilter.Builder filter = new ScanFilter.Builder();

        byte[] data = { 0x06 };
        filter.setServiceData(ESTIMOTE_SERVICE_UUID, data);
        return filter.build();
    }

    @Override
    public String toString() {
        return "MirrorFilter{" +
                "}";
    }
}
