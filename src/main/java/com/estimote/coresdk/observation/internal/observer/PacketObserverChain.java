/*
 * Manages packet observers by packet type: add and remove change which types are watched, and
 * process hands one scan and the messenger to the observers.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

public interface PacketObserverChain {

    void add(PacketType packetType);
    void remove(PacketType packetType);
    void clear();

    boolean isObserving();

    void process(SingleScan singleScan, BeaconServiceMessenger messenger);
}
