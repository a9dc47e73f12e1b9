package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.observation.region.RegionDecorator;
import com.estimote.coresdk.recognition.packets.Beacon;

/**
 * A monitored beacon region and the beacons seen in it.
 */
public class BeaconRegionDecorator extends RegionDecorator<BeaconRegion, Beacon> {

    /**
     * Equality and packet bookkeeping come from RegionDecorator.
     */
    public BeaconRegionDecorator(BeaconRegion region) {
        super(region);
    }
}
