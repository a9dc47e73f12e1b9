/*
 * Keeps one FastPredictiveVarianceFilter per Bluetooth device and routes each reading to it,
 * creating the filter on the device's first reading. Each entry records when its device was last
 * heard. At most once per 30 seconds of reading timestamps, the whole map is swept to drop devices
 * silent for longer than that. A flag read through the Context on every call bypasses filtering
 * altogether and returns the raw RSSI.
 */
package com.estimote.sdk.service.internal.filters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.internal.Flags;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Manages multiple filters for all devices on one or multiple scans. */
public class SignalFilterManager {

    private static final long MAX_DEVICE_AGE_MS = 30 * 1000;

    private static final long DEFAULT_RESET_TIME_MS = 5000;
    private static final long NEARABLE_RESET_TIME_MS = 10000;

    private Map<BluetoothDevice, FilterWrapper> filtersPerDevice = new ConcurrentHashMap<>();
    private Long lastGarbageCollection;

    private Context context;

    public SignalFilterManager(Context context) {
        this.context = context;
    }

    public int filter(BluetoothDevice device, int rssi, long timestamp, PacketType deviceType) {
        if (Flags.DISABLE_SIGNAL_FILTERING.isSet(context)) {
            return rssi;
        }

        FilterWrapper filterForDevice = filtersPerDevice.get(device);
        if (filterForDevice == null) {
            filterForDevice = new FilterWrapper();

            // The reset gap is fixed by the packet type seen first: nearable readings get 10 s,
            // anything else 5 s.
            long resetThreshold = deviceType == PacketType.NEARABLE ? NEARABLE_RESET_TIME_MS : DEFAULT_RESET_TIME_MS;
            filterForDevice.filter = new FastPredictiveVarianceFilter(resetThreshold);

            filtersPerDevice.put(device, filterForDevice);
        }
        // Updated before the sweep so the device being filtered is never removed by it.
        filterForDevice.lastSeenTimestamp = timestamp;

        // At this point either the filter is new, or it's been filtering this device for awhile.
        if ((lastGarbageCollection == null) || (timestamp - lastGarbageCollection) > MAX_DEVICE_AGE_MS) {
            garbageCollect(timestamp);
            lastGarbageCollection = timestamp;
        }

        return filterForDevice.filter.filter(rssi, timestamp);
    }

    private void garbageCollect(long timestamp) {
        // Keys are gathered first and removed afterwards, so the map is not altered while its
        // entries are being walked.
        Set<BluetoothDevice> devicesToRemove = new HashSet<>();
        for (Map.Entry<BluetoothDevice, FilterWrapper> filterEntry : filtersPerDevice.entrySet()) {
            long diffSinceLastPacket = timestamp - filterEntry.getValue().lastSeenTimestamp;
            if (diffSinceLastPacket > MAX_DEVICE_AGE_MS) {
                devicesToRemove.add(filterEntry.getKey());
            }
        }
        for (BluetoothDevice deviceToRemove : devicesToRemove) {
            filtersPerDevice.remove(deviceToRemove);
        }
    }

    /**
     * Pairs a filter with the timestamp of its device's latest reading, which the sweep compares
     * against.
     */
    private static class FilterWrapper {
        SignalFilter filter;
        long lastSeenTimestamp;
    }

}
