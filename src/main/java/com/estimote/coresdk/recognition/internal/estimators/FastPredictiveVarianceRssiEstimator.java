/*
 * Smooths one device's RSSI readings with a two-state Kalman-style filter: x tracks the RSSI, v
 * its change per second, and the four p terms their variances and covariance. Each filter call
 * predicts from the seconds elapsed since the previous reading, blends in the new reading and
 * returns the floored estimate. All state lives in the instance, so each device needs its own
 * instance to stay independent.
 */
package com.estimote.coresdk.recognition.internal.estimators;

class FastPredictiveVarianceRssiEstimator implements RssiEstimator {
    private static final double kInitialRssi = -128;
    private static final double kInitialVariance = 100000000;
    private static final double kRssiModelNoise = 2;
    private static final double kRssiMeasurementNoiseVariance = 81;
    private static final double kRssiVelocityModelNoise = 0.04;
    private static final double kTimeScale = 0.5;

    private double x;
    private double v;
    private double filteredRssi;
    private Long lastUpdateTime;
    private double pXX;
    private double pXV;
    private double pVX;
    private double pVV;

    private double timeThresholdToReset = 5;

    FastPredictiveVarianceRssiEstimator(long timeThresholdToReset) {
        // The threshold arrives in milliseconds and is stored in seconds to match dT, so the
        // builder's default 5000 becomes 5.0.
        this.timeThresholdToReset = (double) timeThresholdToReset / 1000;
        resetAllValues();
    }

    @Override public int filter(int intRssi, long scanTime) {
        // Readings above 20 are returned as is and leave the state and lastUpdateTime untouched.
        if (intRssi > 20) {
            return intRssi;
        }
        double rssi = (double) intRssi;
        if (rssi > 20) {
            return intRssi;
        }
        double dT = 0;
        if (lastUpdateTime != null) {
            dT = (double) (scanTime - lastUpdateTime) / 1000;
            // A gap past the threshold restarts from the initial state, while dT keeps the full
            // gap.
            if (dT > timeThresholdToReset) {
                resetAllValues();
                lastUpdateTime = scanTime;
            }
        }
        lastUpdateTime = scanTime;

        double x_ = x;
        double v_ = v;
        double pXX_ = pXX;
        double pXV_ = pXV;
        double pVX_ = pVX;
        double pVV_ = pVV;

        v = v_ - ((pVV_ * dT) + pVX_) * kTimeScale * (x_ + (v_ * dT) - rssi) / (2 * dT + kTimeScale * (pXX_ + pXV_ * dT + (pVX_ + pVV_ * dT) * dT + kRssiMeasurementNoiseVariance));
        x = rssi + ((81 * kTimeScale * (x_ + (v_ * dT) - rssi)) / (2 * dT + kTimeScale * (pXX_ + pXV_ * dT + (pVX_ + pVV_ * dT) * dT + kRssiMeasurementNoiseVariance)));
        pVV = pVV_ + kRssiVelocityModelNoise * dT / kTimeScale - ((((pXV_ + pVV_ * dT) * (pVX_ + pVV_ * dT)) * kTimeScale) / (2 * dT + kTimeScale * (pXX_ + pXV_ * dT + (pVX_ + pVV_ * dT) * dT + kRssiMeasurementNoiseVariance)));
        pVX = ((pVX_ + pVV_ * dT) * kTimeScale * kRssiMeasurementNoiseVariance) / (2 * dT + kTimeScale * (pXX_ + pXV_ * dT + (pVX_ + pVV_ * dT) * dT + kRssiMeasurementNoiseVariance));
        pXV = pVX;
        // 3280.5 equals kRssiMeasurementNoiseVariance squared times kTimeScale (81 * 81 * 0.5).
        pXX = kRssiMeasurementNoiseVariance - (3280.5 / (2 * dT + kTimeScale * (pXX_ + pXV_ * dT + (pVX_ + pVV_ * dT) * dT + kRssiMeasurementNoiseVariance)));
        filteredRssi = x;

        // On the first call dT is 0 and the huge initial variance puts the estimate just below the
        // reading: -70 gives about -70.00005, which Math.floor turns into -71.
        return (int) Math.floor(filteredRssi);
    }

    private void resetAllValues() {
        x = kInitialRssi;
        v = 0;
        filteredRssi = x;
        pXX = kInitialVariance;
        pVV = kInitialVariance;
        pVX = 0;
        pXV = 0;
    }
}
