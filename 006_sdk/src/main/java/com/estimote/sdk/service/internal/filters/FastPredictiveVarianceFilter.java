/*
 * Smooths a stream of RSSI readings with a two-state Kalman filter that tracks a level x, its rate
 * of change v and their 2x2 covariance. Each call to filter measures the seconds since the
 * previous call, predicts forward by that gap, blends in the new reading and returns the floored
 * estimate. All state lives in the instance, so readings from different sources fed to one
 * instance are blended together. A gap longer than the reset threshold restarts the filter from an
 * uninformed prior.
 */
package com.estimote.sdk.service.internal.filters;

/** Kalman filter for efficient Bluetooth LE signal strength smoothing. */
public class FastPredictiveVarianceFilter implements SignalFilter {

    private static final double kInitialRssi = -128;
    private static final double kTimeScale = 1 / 2.0;
    /**
     * Variance assumed for each raw reading; it sets how strongly a new sample pulls the estimate.
     */
    private static final double kRssiMeasurementNoiseVariance = 81;
    private static final double kRssiModelNoise = 2;
    private static final double kRssiVelocityModelNoise = 0.04;
    /**
     * So large that the first reading after construction or a reset overrides the -128 prior
     * almost entirely.
     */
    private static final double kInitialVariance = 1e8;

    /**
     * Gap in seconds after which the next reading restarts the filter; the constructor overwrites
     * this default.
     */
    private double timeThresholdToReset = 5.0;

    private double pXX;
    private double pXV;
    private double pVX;
    private double pVV;
    private double x;
    private double v;
    private double filteredRssi;
    private Long lastUpdateTime;

    public FastPredictiveVarianceFilter(long timeThresholdToResetMillis) {
        // Converts milliseconds to the seconds used for dT, for example 5000 ms becomes 5.0.
        this.timeThresholdToReset = timeThresholdToResetMillis / 1000.0;
        resetAllValues();
    }

    @Override
    public int filter(int rssi, long timestamp) {
        // Readings above 20 are returned unchanged and leave the filter state untouched.
        if (rssi > 20) {
            return rssi;
        }

        if (rssi > 20.) {
            return rssi;
        }
        // dT stays 0 on the very first call, so that reading is fused with no prediction step.
        double dT = 0;
        if (lastUpdateTime != null) {
            dT = (timestamp - lastUpdateTime) / 1000.0;
            // A gap past the threshold discards the old estimate; dT keeps the long gap value and
            // is still used in the update below.
            if (dT > timeThresholdToReset) {
                resetAllValues();
                lastUpdateTime = timestamp;
            }
        }
        lastUpdateTime = timestamp;

        // Snapshot of the previous state: these locals shadow the fields, so every formula below
        // reads old values even after earlier lines have overwritten this.v or this.x.
        final double x = this.x;
        final double v = this.v;
        final double pXX = this.pXX;
        final double pXV = this.pXV;
        final double pVX = this.pVX;
        final double pVV = this.pVV;

        // All five updates share one denominator: predicted level variance plus measurement noise,
        // halved, plus dT times model noise. First call with rssi -70: dT is 0 and pXX is 1e8, so
        // the denominator is about 5e7 and the correction to x is 40.5 * (70 - 128) / 5e7, about
        // -0.00005.
        this.v = v - (dT * pVV + pVX) * 0.5 * (-rssi + dT * v + x)
                / ((dT * (dT * pVV + pVX + pXV) + pXX + kRssiMeasurementNoiseVariance) * 0.5 + dT * kRssiModelNoise);

        // New level is the reading pulled toward the prediction dT*v + x; with a huge prior
        // variance the pull is tiny, so the -70 example gives x just below -70.
        this.x = rssi + 0.5 * kRssiMeasurementNoiseVariance * (-rssi + dT * v + x)
                / ((dT * (dT * pVV + pVX + pXV) + pXX + kRssiMeasurementNoiseVariance) * 0.5 + dT * kRssiModelNoise);

        this.pVV = pVV + dT * kRssiVelocityModelNoise / kTimeScale - (dT * pVV + pVX) * (dT * pVV + pXV) * 0.5
                / ((dT * (dT * pVV + pVX + pXV) + pXX + kRssiMeasurementNoiseVariance) * 0.5 + dT * kRssiModelNoise);

        this.pVX = (dT * pVV + pVX) * kRssiMeasurementNoiseVariance * 0.5
                / ((dT * (dT * pVV + pVX + pXV) + pXX + kRssiMeasurementNoiseVariance) * 0.5 + dT * kRssiModelNoise);

        // The covariance stays symmetric, so the cross term is copied rather than recomputed.
        this.pXV = this.pVX;

        // With pXX at 1e8 this yields roughly 81, so after the first reading the level uncertainty
        // is about the measurement noise.
        this.pXX = kRssiMeasurementNoiseVariance - kRssiMeasurementNoiseVariance * kRssiMeasurementNoiseVariance * 0.5
                / ((dT * (dT * pVV + pVX + pXV) + pXX + kRssiMeasurementNoiseVariance) * 0.5 + dT * kRssiModelNoise);

        this.filteredRssi = this.x;

        // Rounds down, not to nearest: the -70 example ends slightly below -70 and returns -71.
        return (int) Math.floor(filteredRssi);
    }

    /**
     * Restores the prior: velocity 0, no cross covariance and both variances at 1e8;
     * lastUpdateTime is left to the caller.
     */
    private void resetAllValues() {
        x = kInitialRssi;
        v = 0.0;

        filteredRssi = x;
        pXX = kInitialVariance;
        pVV = kInitialVariance;
        pVX = 0.0;
        pXV = 0.0;
    }

}
