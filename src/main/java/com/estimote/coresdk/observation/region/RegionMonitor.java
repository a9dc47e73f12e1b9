package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

/**
 * A Region Monitor for a specific packet type.
 */
public interface RegionMonitor<T extends RegionDecorator, E extends Packet> {

    /**
     * @param region The region to add to the list of monitored regions.
     */
    void add(T region);

    /**
     * Removes the region with the given identifier.
     * @param regionId The identifier of the region to remove.
     */
    boolean removeByRegionId(String regionId);

    /**
     * Calculates whether the monitored regions have been exited and invokes accordingly the exit callbacks.
     * @param singleScan All beacons found in previous scan cycle.
     * @param serviceMessenger The service messenger holding the region callbacks.
     */
    void processNewScanCycle(List<E> singleScan, BeaconServiceMessenger serviceMessenger);

    /**
     * True while at least one region is registered.
     */
    boolean isActive();

    void clear();

    /**
     * Checks a single packet against the regions and invokes enter callbacks for newly entered
     * ones.
     */
    void processEnteredRegions(E packet, BeaconServiceMessenger messenger);

    boolean isInsideAnyRegion();

    /**
     * Milliseconds without a matching packet before a region counts as exited.
     */
    void setRegionExitExpiration(long period);
}
