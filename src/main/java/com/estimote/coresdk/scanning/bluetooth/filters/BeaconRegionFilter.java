/*
 * Turns one BeaconRegion into Android BLE ScanFilters that match iBeacon-style manufacturer data,
 * plus a bootloader filter when the region has no UUID, major or minor. create() chooses the
 * filter set from the region's fields and its class. A SecureBeaconRegion gets one filter per
 * UUID: its own, if it has one, and each EstimoteBeacons.SECURE_UUIDS entry. Any other region gets
 * a single prefix filter built from whichever of UUID, major and minor are set. The region is
 * fixed at construction, so every create() call rebuilds the same filters.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.beacon.SecureBeaconRegion;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Uses manufacturer data.
 */
@TargetApi(value = 21)
class BeaconRegionFilter implements HardwareFilter {

    private static final int ESTIMOTE_MANUFACTURER_ID = 0x015d;
    private static final ParcelUuid BEACON_SERVICE_DATA = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Length of both the service data array and the mask array in the bootloader filter.
     */
    private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;

    private final BeaconRegion region;

    /**
     * The region must not be null: it is checked with Preconditions.checkNotNull before being
     * stored, and it is read again on each create() call.
     */
    public BeaconRegionFilter(BeaconRegion region) {
        Preconditions.checkNotNull(region, "Beacon region cannot be null");
        this.region = region;
    }

    @Override
    public List<ScanFilter> create() {
        // Example: a plain region with all three fields null yields two filters, the bootloader
        // one and a header-only region filter; a SecureBeaconRegion with a UUID yields 1 +
        // SECURE_UUIDS.size() filters.
        List<ScanFilter> filters = new LinkedList<>();

        // scan for any BootLoader-mode devices
        if (region.getProximityUUID() == null &&
                region.getMajor() == null &&
                region.getMinor() == null) {
            filters.add(createBootloaderFilter());
        }

        // Secure regions add one filter for the region's own UUID, when it has one, and one for
        // each entry in SECURE_UUIDS.
        if (region instanceof SecureBeaconRegion) {
            if (region.getProximityUUID() != null) {
                filters.add(createSecureRegionFilter(region.getProximityUUID()));
            }
            for (UUID uuid : EstimoteBeacons.SECURE_UUIDS) {
                filters.add(createSecureRegionFilter(uuid));
            }
        } else {
            filters.add(createRegionBasedFilter(region));
        }

        return filters;
    }

    /**
     * Both conditions apply: the advertised device name must be "estimote", and there must be
     * service data under BEACON_SERVICE_DATA. The data and mask are fresh arrays of
     * BOOTLOADER_SERVICE_DATA_LENGTH bytes.
     */
    private static ScanFilter createBootloaderFilter() {
        return new ScanFilter
                .Builder()
                .setDeviceName("estimote")
                .setServiceData(
                    BEACON_SERVICE_DATA,
                    new byte[BOOTLOADER_SERVICE_DATA_LENGTH],
                    new byte[BOOTLOADER_SERVICE_DATA_LENGTH])
                .build();
    }

    /**
     * Builds an 18-byte pattern: the two header bytes, then the 16 UUID bytes with the most
     * significant long first, since ByteBuffer defaults to big-endian. Without a mask, Android
     * matches this as a prefix, so any major and minor pass.
     */
    private static ScanFilter createSecureRegionFilter(UUID uuid) {
        ScanFilter.Builder filter = new ScanFilter.Builder();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(output);

        try {
            // fixed iBeacon header fields
            dout.write(0x02);
            dout.write(0x15);

            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            dout.write(buffer.array());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // iBeacon manufacturer data (company identifier 76)
        filter.setManufacturerData(
                76,
                output.toByteArray());

        return filter.build();
    }

    /**
     * The pattern grows with the region's detail: 2 header bytes, 16 for the UUID, 2 for major and
     * 2 for minor, giving 2, 18, 20 or 22 bytes. Each field is written only when all earlier ones
     * were, so a region with a minor but no major filters on the UUID alone, and one with no UUID
     * matches the header only.
     */
    private static ScanFilter createRegionBasedFilter(BeaconRegion beaconRegion) {
        ScanFilter.Builder filter = new ScanFilter.Builder();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(output);

        try {
            // fixed iBeacon header fields
            dout.write(0x02);
            dout.write(0x15);

            if (beaconRegion.getProximityUUID() != null) {
                ByteBuffer buffer = ByteBuffer.allocate(16);
                buffer.putLong(beaconRegion.getProximityUUID().getMostSignificantBits());
                buffer.putLong(beaconRegion.getProximityUUID().getLeastSignificantBits());
                dout.write(buffer.array());

                if (beaconRegion.getMajor() != null) {
                    // writeShort keeps the low 16 bits, high byte first; for example, major 513
                    // becomes 0x02 0x01.
                    dout.writeShort(beaconRegion.getMajor());

                    if (beaconRegion.getMinor() != null) {
                        dout.writeShort(beaconRegion.getMinor());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // iBeacon manufacturer data (company identifier 76)
        filter.setManufacturerData(
                76,
                output.toByteArray());

        return filter.build();
    }

    @Override
    public String toString() {
        return "BeaconRegionFilter{" +
                "region=" + region +
                '}';
    }
}
