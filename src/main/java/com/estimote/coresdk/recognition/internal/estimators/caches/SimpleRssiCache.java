/*
 * Smooths RSSI separately for each BluetoothDevice by keeping one RssiEstimator per device in a
 * map, created on the device's first reading with the configured type and reset threshold. Each
 * call stamps the device's last-seen time, evicts devices unseen for over 30 seconds at most once
 * per 30 seconds, and then filters the reading. All timing uses the caller's scanTime, so an
 * evicted device that returns starts with a fresh estimator.
 */
package com.estimote.coresdk.recognition.internal.estimators.caches;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.recognition.internal.estimators.EstimatorType;
import com.estimote.coresdk.recognition.internal.estimators.RssiEstimator;
import com.estimote.coresdk.recognition.internal.estimators.RssiEstimatorFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  estimator per device cache
 */
class SimpleRssiCache implements RssiCache {
    /**
     * default value for timeThresholdToReset
     */
    public static final int DEFAULT_CACHE_RESET_THRESHOLD = 10000;

    /**
     * This age is used both for eviction and as the minimum spacing between eviction passes, and
     * both are compared against scanTime.
     */
    private static final long MAX_DEVICE_AGE_MS = 30 * 1000;

    private static class EstimatorWrapper {
        RssiEstimator estimator;
        long lastSeenTimestamp;
    }

    /**
     * BluetoothDevice equality compares the hardware address, so the same device seen again maps
     * to the same estimator.
     */
    private final Map<BluetoothDevice, EstimatorWrapper> estimatorPerDevice = new ConcurrentHashMap<>();


    private final long timeThresholdToReset;
    private final EstimatorType estimatorType;

    /**
     * This stays null until the first call, which forces an eviction pass right away.
     */
    private Long lastGarbageCollection;

    SimpleRssiCache() {
        timeThresholdToReset = DEFAULT_CACHE_RESET_THRESHOLD;
        estimatorType = EstimatorType.BASIC;
    }

    SimpleRssiCache(long timeThresholdToReset, EstimatorType estimatorType) {
        this.timeThresholdToReset = timeThresholdToReset;
        this.estimatorType = estimatorType;
    }

    @Override
    public int getEstimatedRssiForDevice(BluetoothDevice device, int rssi, long scanTime) {
        EstimatorWrapper estimatorWrapper = estimatorPerDevice.get(device);
        if (estimatorWrapper == null) {
            estimatorWrapper = createEstimatorWrapper(device);
        }

        // The device is stamped before eviction, so the device being served is never removed
        // during this call.
        estimatorWrapper.lastSeenTimestamp = scanTime;

        // For example, after a pass at scanTime 1000, the next pass runs only once scanTime
        // exceeds 31000.
        if (lastGarbageCollection == null || scanTime - lastGarbageCollection > MAX_DEVICE_AGE_MS) {
            garbageCollect(scanTime);
            lastGarbageCollection = scanTime;
        }

        return estimatorWrapper.estimator.filter(rssi, scanTime);
    }

    private EstimatorWrapper createEstimatorWrapper(BluetoothDevice device) {
        EstimatorWrapper wrapper = new EstimatorWrapper();
        wrapper.estimator = new RssiEstimatorFactory().get(estimatorType, timeThresholdToReset);
        estimatorPerDevice.put(device, wrapper);
        return wrapper;
    }

    private void garbageCollect(long timestamp) {
        Set<BluetoothDevice> devicesToRemove = new HashSet<>();
        for (Map.Entry<BluetoothDevice, EstimatorWrapper> mapEntry : estimatorPerDevice.entrySet()) {
            EstimatorWrapper estimatorWrapper = mapEntry.getValue();
            long timeDiff = timestamp - estimatorWrapper.lastSeenTimestamp;
            if (timeDiff > MAX_DEVICE_AGE_MS) {
                devicesToRemove.add(mapEntry.getKey());
            }
        }

        for (BluetoothDevice device : devicesToRemove) {
            estimatorPerDevice.remove(device);
        }
    }

}
