/*
 * Ranging logic shared by the beacon and Mirror rangers. Regions are kept by identifier in the
 * order they were added. Each scan cycle, every region gets its own filtered copy of the cycle's
 * packets, chosen by the subclass's isPacketInRegion and ordered by its rssiOf. That list goes to
 * invokeRangingCallbacks.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranges regions of one packet type: each scan cycle, every region gets the cycle's packets that
 * it holds, strongest signal first, also when it holds none.
 */
public abstract class AbstractRegionRanger<T extends Region, E extends Packet> implements RegionRanger<T, E> {

    /**
     * Keyed by identifier, so adding a region whose identifier is already held replaces it and
     * keeps the old position; removal needs only the id.
     */
    private final Map<String, T> regions = new LinkedHashMap<>();

    @Override
    public void add(T region) {
        regions.put(region.getIdentifier(), region);
    }

    @Override
    public boolean removeByRegionId(String regionId) {
        return regions.remove(regionId) != null;
    }

    @Override
    public void processNewScanCycle(List<E> singleScan, BeaconServiceMessenger messenger) {
        for (T region : regions.values()) {
            // A fresh list for each region, so a packet held by two regions reaches both.
            List<E> inRegion = new ArrayList<>();
            for (E packet : singleScan) {
                if (isPacketInRegion(packet, region)) {
                    inRegion.add(packet);
                }
            }
            Collections.sort(inRegion, new Comparator<E>() {
                @Override
                public int compare(E lhs, E rhs) {
                    // Comparing rhs before lhs gives descending order, e.g. RSSI -60 before -80;
                    // Integer.compare cannot overflow the way subtraction can.
                    return Integer.compare(rssiOf(rhs), rssiOf(lhs));
                }
            });
            invokeRangingCallbacks(region, inRegion, messenger);
        }
    }

    @Override
    public boolean isActive() {
        // The ranger has nothing to do once every region has been removed or cleared.
        return !regions.isEmpty();
    }

    @Override
    public void clear() {
        regions.clear();
    }

    protected abstract boolean isPacketInRegion(E packet, T region);

    protected abstract int rssiOf(E packet);

    protected abstract void invokeRangingCallbacks(T region, List<E> packets, BeaconServiceMessenger messenger);
}
