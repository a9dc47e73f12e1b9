/*
 * Produces one ScanFilter that requires service data under ESTIMOTE_SERVICE_UUID, which is the
 * 128-bit form of the same 16-bit UUID that EstimoteServiceFilter parses from two bytes.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(value = 21)
class EstimoteTelemetryFilter implements HardwareFilter {
    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));
    private static final int FRAME_TYPE = 0x02;

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> filters = new LinkedList<>();
        filters.add(createFilterForFrameA());
        return filters;
    }

    private ScanFilter createFilterForFrameA() {
        // Because the data array is empty, this accepts the same advertisements as
        // EstimoteServiceFilter: any frame under that UUID passes, whatever its first byte.
        return new ScanFilter
                .Builder()
                .setServiceData(ESTIMOTE_SERVICE_UUID, new byte[] {})
                .build();
    }

    @Override
    public String toString() {
        return "EstimoteTelemetryFilter{" +
                "}";
    }
}
