/*
 * Tracks packets reported through found and prunes them by their type's expiration on each
 * newCycle, which returns a SingleScan snapshot; clear drops everything.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

public interface PacketTracker {

    void found(Packet packet, long timeMillis);

    void clear();

    SingleScan newCycle(long nowMillis);

    void setExpirationDelay(PacketType packetType, long expiration);

}
