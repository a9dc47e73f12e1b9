package com.estimote.coresdk.recognition.packets;

/**
 * Kinds of configurable devices. Parcels store the ordinal, so new constants go at the end.
 */
public enum DeviceType {
    /**
     * Ordinal 0. Moving this constant changes what stored parcels decode to.
     */
    PROXIMITY_BEACON,
    LOCATION_BEACON,
    NEARABLE
}
