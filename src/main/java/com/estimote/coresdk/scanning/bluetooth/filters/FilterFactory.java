/*
 * Maps each kind of scan request (a packet type, a beacon region, a mirror region or a MiscFilter)
 * to the HardwareFilter whose create() yields the matching ScanFilters; FilterManagerImpl calls it
 * on every addFilter.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

interface FilterFactory {

    HardwareFilter getFilter(PacketType packetType);
    HardwareFilter getFilter(BeaconRegion beaconRegion);
    HardwareFilter getFilter(MirrorRegion mirrorRegion);
    HardwareFilter getFilter(MiscFilter filter);
}
