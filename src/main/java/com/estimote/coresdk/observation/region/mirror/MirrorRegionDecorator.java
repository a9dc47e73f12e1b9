package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.observation.region.RegionDecorator;
import com.estimote.coresdk.recognition.packets.Mirror;

/**
 * A monitored Mirror region and the mirrors seen in it.
 */
public class MirrorRegionDecorator extends RegionDecorator<MirrorRegion, Mirror> {

    /**
     * Equality and packet bookkeeping come from RegionDecorator.
     */
    public MirrorRegionDecorator(MirrorRegion region) {
        super(region);
    }
}
