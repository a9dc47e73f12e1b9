package com.estimote.sdk.service.internal.filters;

/** Filters Bluetooth LE signal RSSI in order to smooth changes using math models. */
public interface SignalFilter {

    /**
     * Timestamp is in milliseconds; implementations may keep state between calls, so one instance
     * serves one signal source.
     */
    int filter(int rssi, long timestamp);

}
