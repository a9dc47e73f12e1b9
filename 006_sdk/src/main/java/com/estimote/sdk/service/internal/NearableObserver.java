/*
 * Keeps a set of active scan IDs and a map of nearables from the latest scan, keyed by identifier.
 * process pulls nearable packets out of a SingleScan and passes them to merge, which rebuilds the
 * map from that batch alone. For an identifier already in the map, merge keeps the earlier
 * firmware version or battery level when the new packet reports it as unknown. process then
 * returns the map's values sorted by signal strength. isObserving and isRanging both only report
 * whether any scan ID is registered.
 */
package com.estimote.sdk.service.internal;

import com.estimote.sdk.Nearable;
import com.estimote.sdk.connection.internal.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NearableObserver {
    /**
     * Sorts by descending RSSI: for lhs -60 and rhs -80, rhs < lhs gives -1, so the -60 reading
     * comes first.
     */
    private static final Comparator<Nearable> RSSI_COMPARATOR = new Comparator<Nearable>() {
        @Override
        public int compare(Nearable lhs, Nearable rhs) {
            return rhs.rssi < lhs.rssi ? -1 :
                    rhs.rssi == lhs.rssi ? 0 : 1;
        }
    };

    /**
     * Duplicate IDs collapse, so a single scanStop removes an ID however many times it was
     * started.
     */
    private final Set<String> scanIdentifiers = new HashSet<>();
    private final Map<String, Nearable> processedNearables = new HashMap<>();

    public void scanStart(String scanId) {
        scanIdentifiers.add(scanId);
    }

    public void scanStop(String scanId) {
        scanIdentifiers.remove(scanId);
    }

    public boolean isObserving() {
        return !scanIdentifiers.isEmpty();
    }

    public boolean isRanging() {
        return !scanIdentifiers.isEmpty();
    }

    public List<Nearable> process(BeaconScanner.SingleScan singleScan) {
        List<Nearable> nearables = singleScan.getBeaconsOfType(PacketType.NEARABLE);

        merge(nearables);

        // The map holds only identifiers seen in this scan, so a nearable missing from one scan
        // drops out of the returned list.
        List<Nearable> merged = new ArrayList<>(processedNearables.values());
        Collections.sort(merged, RSSI_COMPARATOR);
        return merged;
    }

    public void merge(List<Nearable> nearables) {
        Map<String, Nearable> newProcessedNearables = new HashMap<>();

        for (Nearable nearable : nearables) {

            // The old record is used only to fill in firmware version and battery level when the
            // new packet has "Unknown" or UNKNOWN; every other field comes from the new packet.
            if (processedNearables.containsKey(nearable.identifier)) {
                Nearable tempNearable = processedNearables.get(nearable.identifier);

                Nearable updatedNearable = new Nearable(nearable.identifier, nearable.region, nearable.firmwareState,
                        nearable.hardwareVersion,
                        "Unknown".equals(nearable.firmwareVersion) ? tempNearable.firmwareVersion : nearable.firmwareVersion,
                        nearable.bootloaderVersion, nearable.temperature,
                        nearable.rssi, nearable.isMoving,
                        nearable.xAcceleration, nearable.yAcceleration, nearable.zAcceleration,
                        nearable.currentMotionStateDuration, nearable.lastMotionStateDuration,
                        nearable.batteryLevel == Nearable.BatteryLevel.UNKNOWN ? tempNearable.batteryLevel : nearable.batteryLevel,
                        nearable.power);
                newProcessedNearables.put(updatedNearable.identifier, updatedNearable);
            } else {
                newProcessedNearables.put(nearable.identifier, nearable);
            }
        }

        // The map is replaced by this batch, so an empty list leaves it empty.
        processedNearables.clear();
        processedNearables.putAll(newProcessedNearables);
    }
}
