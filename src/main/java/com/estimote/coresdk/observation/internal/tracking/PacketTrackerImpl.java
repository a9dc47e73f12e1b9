/*
 * Keeps the latest packet per unique key in a concurrent map. found either inserts a new
 * Observation or overwrites the packet, type and time of an existing one. newCycle first removes
 * entries older than their type's expiration, then copies what remains into a SingleScan grouped
 * by type. Expiration delays live in a PacketExpirationMap that setExpirationDelay updates; clear
 * leaves them untouched, since it only empties the observations.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of {@link PacketTracker}.
 */
public class PacketTrackerImpl implements PacketTracker {

    private final ConcurrentHashMap<String, Observation> observations = new ConcurrentHashMap<>();
    private final PacketExpirationMap packetExpirationMap = new PacketExpirationMap();

    /**
     * One tracked key's latest state; the packet and type are replaced on every sighting, so only
     * the most recent packet for a key is reported.
     */
    static class Observation {
        private PacketType packetType;
        private Packet observedBeacon;
        private Long lastSeenMillis;

        /**
         * @param observedBeacon  Beacon data observed coming from a Beacon.
         * @param lastSeenMillis time of when the Beacon was observed latest.
         * @param packetType    type of the observed Beacon
         */
        public Observation(PacketType packetType, Packet observedBeacon, Long lastSeenMillis) {

            Preconditions.checkNotNull(observedBeacon);
            Preconditions.checkNotNull(packetType);

            this.packetType = packetType;
            this.observedBeacon = observedBeacon;
            this.lastSeenMillis = lastSeenMillis;
        }

        void update(Packet observedBeacon, PacketType type, long timeMillis) {

            Preconditions.checkNotNull(observedBeacon);
            Preconditions.checkNotNull(type);

            this.observedBeacon = observedBeacon;
            this.packetType = type;
            this.lastSeenMillis = timeMillis;
        }

        public PacketType getPacketType() {
            return packetType;
        }

        public Object getObservedBeacon() {
            return observedBeacon;
        }

        public Long getLastSeenMillis() {
            return lastSeenMillis;
        }

    }

    @Override
    public void found(Packet packet, long timeMillis) {
        // Packets sharing a unique key collapse into one observation, which keeps the later call's
        // packet and time.
        findAndUpdateObservation(observations, packet.getUniqueKey(), packet, packet.getPacketType(), timeMillis);
    }

    @Override
    public SingleScan newCycle(long nowMillis) {
        // Pruning runs before the snapshot, so a SingleScan never carries packets already past
        // their expiration at nowMillis.
        removeExpiredObservations(observations, nowMillis);
        return new SingleScan(observations);
    }

    @Override
    public void clear() {
        observations.clear();
    }

    private void removeExpiredObservations(Map<String, Observation> observations, long nowMillis) {
        Iterator<Map.Entry<String, Observation>> iterator = observations.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Observation> observation = iterator.next();
            Observation value = observation.getValue();

            if (isExpired(nowMillis, value)) {
                // ConcurrentHashMap's entry-set iterator supports this removal and does not throw
                // if found runs at the same time.
                iterator.remove();
            }
        }
    }

    @Override
    public void setExpirationDelay(PacketType packetType, long expiration) {
        packetExpirationMap.put(packetType, expiration);
    }

    private void findAndUpdateObservation(Map<String, Observation> observations, String uniqueKey, Packet observedBeacon, PacketType type, long timeMillis) {
        Observation foundObservation = observations.get(uniqueKey);
        if (foundObservation != null) {
            foundObservation.update(observedBeacon, type, timeMillis);
        } else {
            observations.put(uniqueKey, new Observation(type, observedBeacon, timeMillis));
        }
    }

    private boolean isExpired(long nowMillis, Observation value) {
        // The limit comes from the observation's current type, which an update may have changed.
        long expiration = packetExpirationMap.getExpirationTime(value.getPacketType());
        // Strictly greater: with the 20000 ms default and last seen at 1000, now 21000 keeps the
        // entry and 21001 removes it.
        return nowMillis - value.getLastSeenMillis() > expiration;
    }

}
