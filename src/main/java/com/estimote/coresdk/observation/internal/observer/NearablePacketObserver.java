/*
 * Reports nearables seen in each scan cycle, strongest signal first, filling gaps in a packet from
 * the same nearable's previous report. Merged results live in processedNearables, keyed by
 * identifier, and each merge replaces that map with only the nearables in the current scan.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NearablePacketObserver implements PacketObserver {

    private static final Comparator<Nearable> RSSI_COMPARATOR = new Comparator<Nearable>() {
        @Override
        public int compare(Nearable lhs, Nearable rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    public static final String UNKNOWN = "Unknown";

    /**
     * Nearables from the latest merged cycle, keyed by identifier; the only state kept between
     * calls.
     */
    private final Map<String, Nearable> processedNearables = new HashMap<>();
    private final AnalyticsManager analyticsManager;

    public NearablePacketObserver(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        messenger.invokeNearableCallbacks(getNearable(singleScan));
    }

    private List<Nearable> getNearable(final SingleScan singleScan) {
        final List<Nearable> nearables = singleScan.getBeaconsOfType(PacketType.NEARABLE);

        merge(nearables);

        // The callback list comes from the merged map, so it holds each identifier at most once.
        final List<Nearable> merged = new ArrayList<>(processedNearables.values());
        Collections.sort(merged, RSSI_COMPARATOR);

        return merged;
    }

    public void merge(List<Nearable> nearables) {
        final Map<String, Nearable> newProcessedNearables = new HashMap<>();

        for (Nearable nearable : nearables) {
            // A nearable reported last cycle keeps its earlier firmware version when the new
            // packet says "Unknown" and its earlier battery level when the new one is UNKNOWN;
            // every other field comes from the new packet.
            if (processedNearables.containsKey(nearable.identifier)) {
                Nearable tempNearable = processedNearables.get(nearable.identifier);
                Nearable updatedNearable = new Nearable(
                    nearable.identifier, nearable.beaconRegion, nearable.firmwareState, nearable.hardwareVersion,
                    UNKNOWN.equals(nearable.firmwareVersion) ? tempNearable.firmwareVersion : nearable.firmwareVersion,
                    nearable.bootloaderVersion, nearable.temperature, nearable.rssi, nearable.isMoving,
                    nearable.xAcceleration, nearable.yAcceleration, nearable.zAcceleration,
                    nearable.currentMotionStateDuration, nearable.lastMotionStateDuration,
                    nearable.batteryLevel == Nearable.BatteryLevel.UNKNOWN ? tempNearable.batteryLevel : nearable.batteryLevel,
                    nearable.power
                );
                // type and color are not constructor arguments, so they are copied from the new
                // packet here.
                updatedNearable.type = nearable.type;
                updatedNearable.color = nearable.color;

                // If one scan holds two packets with the same identifier, the later one overwrites
                // the earlier in the new map.
                newProcessedNearables.put(updatedNearable.identifier, updatedNearable);
            } else {
                newProcessedNearables.put(nearable.identifier, nearable);
            }
        }

        // Replacing the map drops nearables absent from this scan, so a carried battery level or
        // firmware version is lost after one missed cycle.
        processedNearables.clear();
        processedNearables.putAll(newProcessedNearables);
    }
}
