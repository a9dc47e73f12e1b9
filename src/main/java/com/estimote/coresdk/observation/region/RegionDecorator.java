package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A monitored region with what its monitor knows of it: whether it is entered, when a packet of it
 * was last seen, and the latest packet of each device seen in it. Two decorators of regions with
 * the same identifier are equal.
 */
public abstract class RegionDecorator<R extends Region, E extends Packet> {

    public final R region;
    /**
     * Keyed by each packet's unique key. A later packet from the same device replaces the earlier
     * one but keeps its place.
     */
    private final Map<String, E> packets = new LinkedHashMap<>();
    private long lastSeenMillis;
    private boolean inside;

    protected RegionDecorator(R region) {
        this.region = region;
    }

    public String getRegionIdentifier() {
        return region.getIdentifier();
    }

    /**
     * Inside until more than the expiration has passed. Seen at 1000 with expiration 5000, it is
     * still inside at 6000 and out from 6001.
     */
    public boolean isInside(long nowMillis, long exitExpirationMillis) {
        return inside && nowMillis - lastSeenMillis <= exitExpirationMillis;
    }

    /**
     * Records a sighting; true when it enters the region.
     */
    public boolean markAsSeen(long nowMillis) {
        // Every sighting moves the time forward, also while already inside.
        lastSeenMillis = nowMillis;
        if (inside) {
            return false;
        }
        inside = true;
        return true;
    }

    /**
     * True once, when the region has gone unseen longer than the exit expiration.
     */
    public boolean didJustExit(long nowMillis, long exitExpirationMillis) {
        // Uses the same <= bound as isInside, so the two never disagree.
        if (!inside || nowMillis - lastSeenMillis <= exitExpirationMillis) {
            return false;
        }
        inside = false;
        return true;
    }

    public void addPackets(Iterable<E> seen) {
        for (E packet : seen) {
            packets.put(packet.getUniqueKey(), packet);
        }
    }

    /** The latest packet of each device seen in the region since it was entered. */
    public List<E> getPackets() {
        // A copy, so changes to it leave the stored packets alone.
        return new ArrayList<>(packets.values());
    }

    /** The same, forgotten as they are handed on: on exit, so the next entry starts afresh. */
    public List<E> takePackets() {
        List<E> seen = getPackets();
        packets.clear();
        return seen;
    }

    @Override
    public boolean equals(Object o) {
        // Same class and identifier. A beacon and a mirror decorator that share an identifier are
        // not equal.
        return this == o || (o != null && o.getClass() == getClass()
                && getRegionIdentifier().equals(((RegionDecorator<?, ?>) o).getRegionIdentifier()));
    }

    @Override
    public int hashCode() {
        return getRegionIdentifier().hashCode();
    }
}
