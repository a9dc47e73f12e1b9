/*
 * Declares a ranger contract: regions are added, removed by identifier or cleared, and each scan
 * cycle's packet list is passed in along with the messenger.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

public interface RegionRanger<T extends Region, E extends Packet> {

    void add(T region);

    boolean removeByRegionId(String regionId);

    void processNewScanCycle(List<E> singleScan, BeaconServiceMessenger messenger);

    boolean isActive();

    void clear();

}
