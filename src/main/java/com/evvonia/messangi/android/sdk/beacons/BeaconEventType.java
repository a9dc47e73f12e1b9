package com.evvonia.messangi.android.sdk.beacons;

/**
 * Commonly used for Analytics Events
 */
public enum BeaconEventType {
    /**
     * The analytics event name is this constant's name, via String.valueOf.
     */
    BEACON_ENTER,
    BEACON_EXIT
}
