/*
 * Maps packet types to how long a packet may go unseen before tracking drops it. Eddystone
 * telemetry starts at 100 s, put may add or replace any type, and every other type falls back to
 * 20 s.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class PacketExpirationMap {

    private static final long DEFAULT_EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(20);
    private static final long DEFAULT_TELEMETRY_EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(100);

    private final Map<PacketType, Long> packetExpirations = new HashMap<>();

    public PacketExpirationMap() {
        packetExpirations.put(PacketType.EDDYSTONE_TELEMETRY, DEFAULT_TELEMETRY_EXPIRATION_MILLIS);
    }

    public void put(PacketType type, long expirationMillis) {
        packetExpirations.put(type, expirationMillis);
    }

    public long getExpirationTime(PacketType packetType) {
        long expiration;
        // An explicit put, including one for Eddystone telemetry, wins over the default; an
        // unlisted type yields 20000 ms.
        if (packetExpirations.containsKey(packetType)) {
            expiration = packetExpirations.get(packetType);
        } else {
            expiration = DEFAULT_EXPIRATION_MILLIS;
        }

        return expiration;
    }

}
