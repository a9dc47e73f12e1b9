/*
 * Pass-through estimator that returns each RSSI reading unchanged and keeps no state.
 */
package com.estimote.coresdk.recognition.internal.estimators;

class BasicRssiEstimator implements RssiEstimator {

    @Override public int filter(int intRssi, long scanTime) {
        return intRssi;
    }

}
