/*
 * Creates a new HardwareFilter on every call, choosing the class by packet type, region kind or
 * MiscFilter value; it keeps no state of its own.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

public class FilterFactoryImpl implements FilterFactory {

    @Override
    public HardwareFilter getFilter(PacketType packetType) {
        // Several Eddystone and Estimote packet types share one filter class. Any type not listed
        // falls to a NullFilter, which adds no ScanFilter, and a null packetType throws
        // NullPointerException at the switch.
        switch (packetType) {
            case EDDYSTONE_GENERAL:
            case EDDYSTONE_EID:
            case EDDYSTONE_TELEMETRY:
            case EDDYSTONE_UID:
            case EDDYSTONE_URL:
                return new EddystoneFilter();
            case NEARABLE:
                return new NearableFilter();
            case ESTIMOTE_LOCATION:
            case ESTIMOTE_TELEMETRY:
            case CONFIGURABLE_DEVICE:
                return new EstimoteServiceFilter();
            case MIRROR:
                return new MirrorFilter();
            default:
                L.d("Returning null filter for packet: " + packetType.text);
                return new NullFilter();
        }
    }

    @Override
    public HardwareFilter getFilter(BeaconRegion beaconRegion) {
        return new BeaconRegionFilter(beaconRegion);
    }

    @Override
    public HardwareFilter getFilter(MirrorRegion mirrorRegion) {
        // The mirror region's fields are not read, so every mirror region gets the same filter.
        return new MirrorFilter();
    }

    @Override
    public HardwareFilter getFilter(MiscFilter miscFilter) {
        switch (miscFilter) {
            case ALL_ESTIMOTE_BEACONS:
                return new EstimoteBeaconsFilter();
            case ALL_ESTIMOTE_SERVICES:
                return new EstimoteServiceFilter();
        }
        // Reached only for a MiscFilter constant with no case above; a null argument instead
        // throws NullPointerException at the switch.
        return new NullFilter();
    }
}
