/*
 * Holds the filters for a scan, which are added and removed by packet type, region or MiscFilter,
 * and turns them into one Android ScanFilter list on request; mirror regions have no remove method
 * of their own.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.List;

public interface FilterManager {

    void addFilter(PacketType packetType);
    void removeFilter(PacketType packetType);

    void addFilter(BeaconRegion beaconRegion);
    void removeFilter(String beaconRegionIdentifier);

    void addFilter(MirrorRegion mirrorRegion);

    void addFilter(MiscFilter filter);
    void removeFilter(MiscFilter filter);

    int size();
    List<ScanFilter> createScanFiltersList();
}
