package com.estimote.sdk.service.internal.filters;

import android.bluetooth.BluetoothDevice;

import com.estimote.sdk.connection.internal.PacketType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a signal filter per device and periodically garbage collects entries that haven't been used for
 * a while
 */
public class SignalFilterManager {

  private static final long MAX_DEVICE_AGE_MS = 30000;
  private static final long DEFAULT_RESET_TIME_MS = 3000;
  private static final long NEARABLE_RESET_TIME_MS = 10000;

  private static class FilterWrapper {
    SignalFilter filter;
    long lastSeenTimestamp;
  }

  private Map<BluetoothDevice, FilterWrapper> filtersPerDevice = new ConcurrentHashMap<>();
  /**
   * Null until the first call, which always triggers a collection.
   */
  private Long lastGarbageCollection;

  /**
   * Filter RSSI signal from particular device.
   *
   * @return possibly RSSI value estimated with filtering algorithm
   */
  public int filter(BluetoothDevice device, int rssi, long timestamp, PacketType packetType) {

    FilterWrapper filterWrapper = filtersPerDevice.get(device);
    if (filterWrapper == null) {
      filterWrapper = new FilterWrapper();
      // The reset time is fixed when the filter is created, so a device keeps the value chosen by
      // its first packet type.
      filterWrapper.filter = new PredictiveVarianceFilter(packetType == PacketType.NEARABLE ? NEARABLE_RESET_TIME_MS : DEFAULT_RESET_TIME_MS);
      filtersPerDevice.put(device, filterWrapper);
    }
    // Refreshed before the collection below runs, so the device being filtered now is never
    // removed in the same call.
    filterWrapper.lastSeenTimestamp = timestamp;

    // Drop filters of devices not seen recently, at most once per MAX_DEVICE_AGE_MS.
    if (lastGarbageCollection == null || timestamp - lastGarbageCollection > 30000) {
      garbageCollect(timestamp);
      lastGarbageCollection = timestamp;
    }

    return filterWrapper.filter.filter(rssi, timestamp);
  }

  private void garbageCollect(long nowMillis) {
    Set<BluetoothDevice> objectsToRemove = new HashSet<>();

    for (Map.Entry<BluetoothDevice, FilterWrapper> entry : filtersPerDevice.entrySet()) {
      // A device is dropped only when its last sample is more than 30000 ms older than the current
      // timestamp; exactly 30000 ms keeps it.
      if (nowMillis - entry.getValue().lastSeenTimestamp > MAX_DEVICE_AGE_MS) {
        objectsToRemove.add(entry.getKey());
      }
    }

    // Keys are gathered first and removed afterwards rather than while walking the entry set.
    for (BluetoothDevice obj : objectsToRemove) {
      filtersPerDevice.remove(obj);
    }
  }

}
