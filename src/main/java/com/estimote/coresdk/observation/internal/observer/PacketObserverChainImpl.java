/*
 * Keeps one observer per packet type in a map and, on each cycle, passes the scan and messenger to
 * every observer in the map's iteration order, which HashMap leaves unspecified.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.HashMap;
import java.util.Map;

public class PacketObserverChainImpl implements PacketObserverChain {

    private final PacketObserverFactory packetObserverFactory;
    private final AnalyticsManager analyticsManager;
    private final Map<PacketType, PacketObserver> packetObserverMap = new HashMap<>();

    public PacketObserverChainImpl(final PacketObserverFactory packetObserverFactory, final AnalyticsManager analyticsManager) {
        this.packetObserverFactory = packetObserverFactory;
        this.analyticsManager = analyticsManager;
    }

    @Override
    public void add(final PacketType packetType) {
        // A new observer is built on each add, replacing any held for that type, so a re-added
        // nearable observer starts with no remembered state.
        final PacketObserver packetObserver = packetObserverFactory.getObserver(packetType, analyticsManager);
        // Eddystone types map to separate observers, so observing UID and URL together runs two
        // Eddystone observers, each invoking the Eddystone callbacks for the same scan.
        packetObserverMap.put(packetType, packetObserver);
    }

    @Override
    public void remove(final PacketType packetType) {
        packetObserverMap.remove(packetType);
    }

    @Override
    public boolean isObserving() {
        return !packetObserverMap.isEmpty();
    }

    @Override
    public void process(final SingleScan singleScan, final BeaconServiceMessenger messenger) {
        for (PacketObserver packetObserver : packetObserverMap.values()) {
            packetObserver.process(singleScan, messenger);
        }
    }

    @Override
    public void clear() {
        packetObserverMap.clear();
    }
}
