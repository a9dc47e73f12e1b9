/*
 * Selects whether RssiCacheBuilder builds a per-device cache or a pass-through one.
 */
package com.estimote.coresdk.recognition.internal.estimators.caches;

public enum CacheType {
    SIMPLE_CACHE, NO_CACHE
}
