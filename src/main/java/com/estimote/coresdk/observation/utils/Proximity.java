package com.estimote.coresdk.observation.utils;

/**
 * Proximity category of a beacon.
 */
public enum Proximity {
    /**
     * Placeholder category, distinct from the three measured distances.
     */
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
