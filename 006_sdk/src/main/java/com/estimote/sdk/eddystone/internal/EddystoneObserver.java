/*
 * Tracks active scan ids and turns each scan's Eddystone UID and telemetry packets into merged
 * objects sorted by signal strength. scanStart and scanStop add and remove ids in one shared set.
 * isObserving and isRanging both report true while any id remains. process pulls the UID and
 * telemetry lists from one scan. merge then copies each UID packet, attaches the telemetry time
 * and data found for the same MAC address, and sorts the result strongest first. Telemetry packets
 * with no matching UID packet do not appear in the result.
 */
package com.estimote.sdk.eddystone.internal;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.eddystone.Eddystone;
import com.estimote.sdk.service.internal.BeaconScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EddystoneObserver {

    private static final Comparator<Eddystone> RSSI_COMPARATOR = new Comparator<Eddystone>() {
        @Override
        public int compare(Eddystone lhs, Eddystone rhs) {
            // Sorts by descending RSSI: for lhs -60 and rhs -70, rhs < lhs returns -1, so -60
            // comes first.
            return (rhs.rssi < lhs.rssi) ? -1 : ((rhs.rssi == lhs.rssi) ? 0 : 1);
        }
    };

    /**
     * A set collapses duplicate ids, so one scanStop undoes any number of scanStart calls made
     * with that id.
     */
    private Set<String> scanIdentifiers = new HashSet<>();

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

    public List<Eddystone> process(BeaconScanner.SingleScan singleScan) {
        List<Eddystone> eddystones = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_UID);
        List<Eddystone> telemetries = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_TELEMETRY);

        return merge(eddystones, telemetries);
    }

    private List<Eddystone> merge(List<Eddystone> eddystones, List<Eddystone> telemetries) {
        List<Eddystone> merged = new ArrayList<>();

        for (Eddystone eddystone : eddystones) {
            Eddystone telemetry = findTelemetry(telemetries, eddystone.macAddress);

            Eddystone merge = new Eddystone(eddystone.macAddress,
                    eddystone.calibratedTxPower, eddystone.rssi,
                    eddystone.namespace, eddystone.instance, eddystone.url,
                    (telemetry == null) ? null : telemetry.telemetryLastSeenMillis,
                    (telemetry == null) ? null : telemetry.telemetry);

            merged.add(merge);
        }

        Collections.sort(merged, RSSI_COMPARATOR);

        return merged;
    }

    private Eddystone findTelemetry(List<Eddystone> telemetries, MacAddress macAddress) {
        for (Eddystone telemetry : telemetries) {
            // When several telemetry packets share a MAC address, the first in scan order wins.
            if (macAddress.equals(telemetry.macAddress)) {
                return telemetry;
            }
        }

        return null;
    }
}
