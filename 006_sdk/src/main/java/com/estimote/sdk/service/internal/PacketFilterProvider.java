/*
 * Turns a DeviceFilterSet into a list of Android BLE ScanFilters, and a result matching any one
 * filter is reported. Each non-secure region becomes an Apple manufacturer-data filter: prefix
 * 0x02 0x15, then the UUID, major and minor as far as the region sets them. Secure regions are
 * replaced by one filter per known secure UUID, unless a wildcard region is present. Flags in the
 * set add filters for nearables, Eddystone, the Estimote service UUID, device names and
 * bootloader-mode devices.
 */
package com.estimote.sdk.service.internal;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.estimote.sdk.Region;
import com.estimote.sdk.SecureRegion;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.internal.utils.EstimoteBeacons;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.BluetoothUuid;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PacketFilterProvider {

    private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;
    /**
     * The 16-bit Bluetooth ID 0x180A written in full Bluetooth base UUID form.
     */
    private static final ParcelUuid BEACON_SERVICE_DATA = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private static ScanFilter createBootloaderFilter() {
        // Matches devices named exactly "estimote" that carry service data under that UUID.
        return new ScanFilter.Builder() // filtering beacons in Bootloader firmware mode
                .setDeviceName("estimote")
                .setServiceData(BEACON_SERVICE_DATA, new byte[BOOTLOADER_SERVICE_DATA_LENGTH], new byte[BOOTLOADER_SERVICE_DATA_LENGTH])
                .build();
    }

    private static ScanFilter createSecureRegionFilter(UUID uuid) {

        ScanFilter.Builder filter = new ScanFilter.Builder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(output);

        try {
            // Without a mask, Android compares the filter data as a prefix of the payload. So a
            // UUID-only region gives 18 bytes, and one with major and minor gives 22.
            dout.write(0x02);
            dout.write(0x15);

            // ByteBuffer is big-endian by default, so the UUID bytes go out in their usual written
            // order.
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            dout.write(buffer.array());

        } catch (IOException e) {
            e.printStackTrace();
        }

        final int APPLE_MANUFACTURER_ID = 76;

        filter.setManufacturerData(APPLE_MANUFACTURER_ID, output.toByteArray());
        return filter.build();
    }

    private static ScanFilter createRegionBasedFilter(Region region) {

        ScanFilter.Builder filter = new ScanFilter.Builder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(output);

        try {
            dout.write(0x02);
            dout.write(0x15);

            // A region without a UUID yields just the 2-byte prefix, matching any packet in that
            // layout.
            if (region.getProximityUUID() != null) {
                ByteBuffer buffer = ByteBuffer.allocate(16);
                buffer.putLong(region.getProximityUUID().getMostSignificantBits());
                buffer.putLong(region.getProximityUUID().getLeastSignificantBits());
                dout.write(buffer.array());

                // Major is written only after a UUID, and minor only after a major, so the bytes
                // stay a contiguous prefix; writeShort writes big-endian, so major 65535 becomes
                // 0xFF 0xFF.
                if (region.getMajor() != null) {
                    dout.writeShort(region.getMajor());
                    if (region.getMinor() != null) {
                        dout.writeShort(region.getMinor());
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        final int APPLE_MANUFACTURER_ID = 76;

        filter.setManufacturerData(APPLE_MANUFACTURER_ID, output.toByteArray());
        return filter.build();
    }

    public static List<ScanFilter> createFilters(DeviceFilterSet filterSet) {
        List<ScanFilter> filters = new ArrayList<>();

        final boolean secureFilterEnabled;
        final boolean shouldScanForBootloader;
        if (filterSet.regions != null) {
            boolean foundSecureRegion = false;
            boolean needToScanBootloaders = false;
            // Secure regions add no filter here. The first region with no UUID, major or minor
            // stops the loop, so regions after it get no filter.
            for (Region region : filterSet.regions) {
                if (region instanceof SecureRegion) {
                    foundSecureRegion = true;
                } else {
                    filters.add(createRegionBasedFilter(region));
                    if (region.getProximityUUID() == null &&
                            region.getMajor() == null &&
                            region.getMinor() == null) {
                        needToScanBootloaders = true;
                        break;
                    }
                }
            }
            // For regions [secure, wildcard], both flags turn true, so secure filters are dropped
            // and the bootloader filter is added instead.
            secureFilterEnabled = !needToScanBootloaders && foundSecureRegion;
            shouldScanForBootloader = needToScanBootloaders;
        } else {
            shouldScanForBootloader = false;
            secureFilterEnabled = false;
        }

        if (secureFilterEnabled) {
            for (UUID uuid : EstimoteBeacons.SECURE_UUIDS) {
                filters.add(createSecureRegionFilter(uuid));
            }
        }

        if (filterSet.filterNearables) {
            filters.add(NearableUtils.createNearableScanFilter());
        }

        if (filterSet.filterEddystone) {
            filters.add(EddystoneUtils.createEddystoneScanFilter());
        }

        // One service-UUID filter covers all three flags.
        if (filterSet.filterEstimoteService || filterSet.filterLocation || filterSet.filterTelemetry) {
            // Estimote service UUID 0xfe9a, given as raw little-endian bytes.
            final ParcelUuid estimoteService = BluetoothUuid.parseUuidFrom(new byte[]{(byte) 0x9a, (byte) 0xfe});
            filters.add(new ScanFilter.Builder().setServiceUuid(estimoteService).build());
        }

        // filter Estimote beacons by device name
        if (filterSet.estimoteBeaconsOnly) {
            // ScanFilter matches device names exactly, so each spelling needs its own filter.
            filters.add(new ScanFilter.Builder().setDeviceName("EST").build());
            filters.add(new ScanFilter.Builder().setDeviceName("est").build());
            filters.add(new ScanFilter.Builder().setDeviceName("estimote").build());
        }

        if (shouldScanForBootloader) {
            filters.add(createBootloaderFilter());
        }

        L.d("Filters updated: " + filters.size() + " filters");

        return filters;
    }
}
