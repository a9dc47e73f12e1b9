/*
 * Combines a scan's Eddystone frames into one list for the Eddystone callbacks: general, UID, URL
 * and EID frames are each paired with the telemetry frame that shares their MAC address, then the
 * results are ordered by descending RSSI.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class EddystonePacketObserver implements PacketObserver {

    /**
     * Descending RSSI, so -55 sorts ahead of -80; equal values compare as 0.
     */
    private static final Comparator<Eddystone> RSSI_COMPARATOR = new Comparator<Eddystone>() {
        @Override
        public int compare(Eddystone lhs, Eddystone rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        messenger.invokeEddystoneCallbacks(getEddystones(singleScan));
    }

    private List<Eddystone> getEddystones(SingleScan singleScan) {
        final List<Eddystone> eddystoneGeneral = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_GENERAL);
        final List<Eddystone> eddystoneUids = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_UID);
        final List<Eddystone> eddystoneUrls = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_URL);
        final List<Eddystone> eddystoneEids = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_EID);

        // Telemetry frames are kept apart and never listed on their own; a telemetry frame whose
        // MAC matches no other frame is dropped.
        final List<Eddystone> telemetries = singleScan.getBeaconsOfType(PacketType.EDDYSTONE_TELEMETRY);

        final List<Eddystone> allEddystones = new LinkedList<>();

        allEddystones.addAll(eddystoneGeneral);
        allEddystones.addAll(eddystoneUids);
        allEddystones.addAll(eddystoneUrls);
        allEddystones.addAll(eddystoneEids);

        return merge(allEddystones, telemetries);
    }

    private List<Eddystone> merge(List<Eddystone> eddystones, List<Eddystone> telemetries) {
        final List<Eddystone> merged = new ArrayList<>();

        for (Eddystone eddystone : eddystones) {
            final Eddystone telemetry = findTelemetry(telemetries, eddystone.macAddress);
            // Each entry is a new Eddystone copying the frame's identity, power and RSSI, with
            // telemetry fields null when no match was found; a UID and a URL frame from one device
            // become two entries carrying the same telemetry.
            merged.add(new Eddystone(
                    eddystone.macAddress,
                    eddystone.calibratedTxPower,
                    eddystone.rssi,
                    eddystone.namespace,
                    eddystone.instance,
                    eddystone.url,
                    telemetry == null ? null : telemetry.telemetryLastSeenMillis,
                    telemetry == null ? null : telemetry.telemetry,
                    eddystone.eid
            ));
        }

        Collections.sort(merged, RSSI_COMPARATOR);
        return merged;
    }

    /**
     * Linear scan returning the first telemetry frame whose MAC address equals the given one, or
     * null when none does.
     */
    private Eddystone findTelemetry(List<Eddystone> telemetries, MacAddress macAddress) {
        for (Eddystone telemetry : telemetries) {
            if (macAddress.equals(telemetry.macAddress)) {
                return telemetry;
            }
        }
        return null;
    }
}
