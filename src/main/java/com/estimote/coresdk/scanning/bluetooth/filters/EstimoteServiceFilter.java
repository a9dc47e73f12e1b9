/*
 * Produces one ScanFilter that passes any advertisement carrying service data for the 16-bit
 * service UUID built here, whatever that data holds. FilterFactoryImpl uses it for location,
 * telemetry and configurable-device packets and for MiscFilter.ALL_ESTIMOTE_SERVICES.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import android.bluetooth.BluetoothUuid;

import java.util.Collections;
import java.util.List;

@TargetApi(value = 21)
class EstimoteServiceFilter implements HardwareFilter {

    @Override
    public List<ScanFilter> create() {
        // 16-bit service UUID 0xfe9a, given in little-endian byte order
        ParcelUuid estimoteService =
                BluetoothUuid.parseUuidFrom(new byte[]{(byte) 0x9a, (byte) 0xfe});
        // The empty data array means the filter only checks that service data for this UUID is
        // present; no byte of it is compared.
        ScanFilter filter = new ScanFilter
                .Builder()
                .setServiceData(estimoteService, new byte[]{})
                .build();

        return Collections.singletonList(filter);
    }

    @Override
    public String toString() {
        return "EstimoteServiceFilter{" +
                "}";
    }
}
