package com.estimote.coresdk.recognition.utils;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The proximity UUIDs the vendor's beacons broadcast: the factory default, and those of secure
 * mode, where the real identity is resolved through the cloud.
 */
public final class EstimoteBeacons {

    /** The proximity UUID beacons broadcast out of the box, and in bootloader mode. */
    public static final UUID ESTIMOTE_PROXIMITY_UUID = UUID.fromString("72C60FAE-FA38-4DDB-B42B-F2FDC284A606");

    /** The proximity UUIDs a beacon in secure mode broadcasts instead of its own. */
    public static final List<UUID> SECURE_UUIDS = Collections.unmodifiableList(Arrays.asList(
            UUID.fromString("2AEE051A-9D1B-4B90-AB0B-2E58845E9234"),
            UUID.fromString("A17C8ED6-59AD-4AED-A867-52BE747F40DD")));

    /**
     * Only constants live here, so no instances are made.
     */
    private EstimoteBeacons() {
    }

    /** Whether {@code beacon} broadcasts one of SECURE_UUIDS; false for null. */
    public static boolean isSecureUUID(Beacon beacon) {
        // contains compares UUIDs by value. A beacon whose UUID is null also gives false.
        return beacon != null && SECURE_UUIDS.contains(beacon.getProximityUUID());
    }
}
