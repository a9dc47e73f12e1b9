/*
 * Turns one RSSI reading and its scan time into an estimated RSSI.
 */
package com.estimote.coresdk.recognition.internal.estimators;

public interface RssiEstimator {
    int filter(int rssi, long scanTime);
}
