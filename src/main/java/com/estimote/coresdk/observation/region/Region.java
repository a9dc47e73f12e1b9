package com.estimote.coresdk.observation.region;

/**
 * Simply a region.
 */
public interface Region {

    /**
     * Name used to find and remove this region.
     */
    String getIdentifier();

}
