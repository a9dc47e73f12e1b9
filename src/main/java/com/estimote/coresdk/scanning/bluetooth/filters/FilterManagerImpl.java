/*
 * Keeps one HardwareFilter per key in three maps, each built through the FilterFactory when it is
 * added, and flattens them into ScanFilters whenever createScanFiltersList() is called. Adding a
 * key that is already present replaces its filter, and removing an absent key does nothing. Beacon
 * and mirror regions share regionFilters keyed by identifier, so removeFilter(String) removes
 * either kind.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilterManagerImpl implements FilterManager {

    private static final boolean DBG = false;

    private final FilterFactory filterFactory;
    private final Map<PacketType, HardwareFilter> packetFilters;
    /**
     * Beacon and mirror regions with the same identifier overwrite each other in this map.
     */
    private final Map<String, HardwareFilter> regionFilters;
    private final Map<MiscFilter, HardwareFilter> miscFilters;

    public FilterManagerImpl(FilterFactory filterFactory) {
        this.filterFactory = filterFactory;
        this.packetFilters = new HashMap<>();
        this.regionFilters = new HashMap<>();
        this.miscFilters = new HashMap<>();
    }

    @Override
    public void addFilter(PacketType packetType) {
        packetFilters.put(packetType, filterFactory.getFilter(packetType));
    }

    @Override
    public void addFilter(BeaconRegion beaconRegion) {
        regionFilters.put(beaconRegion.getIdentifier(), filterFactory.getFilter(beaconRegion));
    }

    @Override
    public void addFilter(MirrorRegion mirrorRegion) {
        regionFilters.put(mirrorRegion.getIdentifier(), filterFactory.getFilter(mirrorRegion));
    }

    @Override
    public void addFilter(MiscFilter miscFilter) {
        miscFilters.put(miscFilter, filterFactory.getFilter(miscFilter));
    }

    /**
     * Counts stored filters, not ScanFilters: a BeaconRegionFilter can add several and a
     * NullFilter none, so size() may differ from createScanFiltersList().size().
     */
    @Override
    public int size() {
        return packetFilters.size() + regionFilters.size() + miscFilters.size();
    }

    @Override
    public void removeFilter(MiscFilter miscFilter) {
        miscFilters.remove(miscFilter);
    }

    @Override
    public void removeFilter(PacketType packetType) {
        packetFilters.remove(packetType);
    }

    @Override
    public void removeFilter(String regionId) {
        regionFilters.remove(regionId);
    }

    /**
     * Calls create() afresh on each stored filter and concatenates the results: packet filters
     * first, then regions, then misc. Order within each group follows HashMap iteration and is
     * unspecified, and with nothing added the list is empty.
     */
    @Override
    public List<ScanFilter> createScanFiltersList() {
        List<ScanFilter> scanFilters = new LinkedList<>();

        for (HardwareFilter filter : packetFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        for (HardwareFilter filter : regionFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        for (HardwareFilter filter : miscFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        return scanFilters;
    }
}
