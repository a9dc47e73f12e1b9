/*
 * Produces a single ScanFilter that accepts any advertisement listing EDDYSTONE_SERVICE_UUID as a
 * service UUID, with no check on service data, so every Eddystone frame passes it;
 * FilterFactoryImpl returns it for all five Eddystone packet types.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(value = 21)
class EddystoneFilter implements HardwareFilter {

    private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> create() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        scanFilter.setServiceUuid(EDDYSTONE_SERVICE_UUID);
        return Collections.singletonList(scanFilter.build());
    }

    @Override
    public String toString() {
        return "EddystoneFilter{" +
                "}";
    }
}
