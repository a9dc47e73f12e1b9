/*
 * Fluent builder for RssiCache. The constructor fixes the cache type and sets the defaults (5000
 * ms reset, predictive estimator), the setters override them in any order, and build creates the
 * cache.
 */
package com.estimote.coresdk.recognition.internal.estimators.caches;

import com.estimote.coresdk.recognition.internal.estimators.EstimatorType;

public class RssiCacheBuilder {
    private static final int DEFAULT_RESET_THRESHOLD_MILLIS = 5 * 1000;
    private static final EstimatorType DEFAULT_ESTIMATOR_TYPE = EstimatorType.FAST_PREDICTIVE_VARIANCE;

    private CacheType cacheType;
    private long timeThresholdToReset;
    private EstimatorType estimatorType;

    public RssiCacheBuilder(CacheType cacheType) {
        this.cacheType = cacheType;
        // This value is in milliseconds, and the predictive estimator converts it to seconds.
        timeThresholdToReset = DEFAULT_RESET_THRESHOLD_MILLIS;
        estimatorType = DEFAULT_ESTIMATOR_TYPE;
    }

    public RssiCacheBuilder resetThresholdMillis(long millis) {
        timeThresholdToReset = millis;
        return this;
    }

    public RssiCacheBuilder estimatorType(EstimatorType type) {
        estimatorType = type;
        return this;
    }

    public RssiCache build() {
        // The threshold and estimator type only reach SIMPLE_CACHE, and NO_CACHE ignores them.
        switch (cacheType) {
            case SIMPLE_CACHE:
                return new SimpleRssiCache(timeThresholdToReset, estimatorType);
            default:
                return new NoRssiCache();
        }
    }
}
