/*
 * Builds a fresh estimator on each call. Only FAST_PREDICTIVE_VARIANCE uses the reset threshold,
 * and every other type gets the pass-through estimator.
 */
package com.estimote.coresdk.recognition.internal.estimators;

public class RssiEstimatorFactory {
    public RssiEstimator get(EstimatorType estimatorType, long timeThresholdToReset) {
        switch (estimatorType) {
            case FAST_PREDICTIVE_VARIANCE:
                return new FastPredictiveVarianceRssiEstimator(timeThresholdToReset);
            default:
                return new BasicRssiEstimator();
        }
    }
}
