/*
 * Selects which RssiEstimator the factory builds: the predictive filter or the pass-through one.
 */
package com.estimote.coresdk.recognition.internal.estimators;

public enum EstimatorType {
    FAST_PREDICTIVE_VARIANCE, BASIC
}
