/*
 * Snapshot of packets grouped by PacketType. The tracker constructor gives every enum value a
 * list, empty if nothing was seen, and getBeaconsOfType falls back to an empty list for types
 * missing from a caller-supplied map.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleScan {

    public final Map<PacketType, List> beacons;

    public SingleScan(ConcurrentHashMap<String, PacketTrackerImpl.Observation> observations) {
        this.beacons = new HashMap<>();
        for (PacketType packetType : PacketType.values()) {
            this.beacons.put(packetType, new ArrayList());
        }

        for (PacketTrackerImpl.Observation observation : observations.values()) {
            this.beacons.get(observation.getPacketType()).add(observation.getObservedBeacon());
        }
    }

    public SingleScan(Map<PacketType, List> beacons) {
        this.beacons = beacons;
    }

    /**
     * Returns the stored list itself, so callers that sort or change it alter this scan.
     */
    public <T> List<T> getBeaconsOfType(PacketType packetType) {
        return beacons.get(packetType) != null ? beacons.get(packetType) : Collections.<T>emptyList();
    }

}
