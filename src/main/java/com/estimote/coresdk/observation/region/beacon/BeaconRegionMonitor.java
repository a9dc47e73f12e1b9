/*
 * Beacon version of AbstractRegionMonitor. Matching uses RegionUtils.isBeaconInRegion on the
 * decorated region. Found beacons collect in the decorator, one per unique key. On enter and on
 * exit the collected beacons go to the messenger and then, when monitoring analytics is enabled,
 * to analytics as ENTER or EXIT events.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.region.AbstractRegionMonitor;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;
import java.util.Set;

/**
 * Monitors beacon regions: enter and exit go to the client, and to analytics (null when the
 * service runs without) while monitoring analytics is on.
 */
public class BeaconRegionMonitor extends AbstractRegionMonitor<BeaconRegionDecorator, Beacon> {

    /**
     * May be null; generateEvents checks it before every use.
     */
    private final AnalyticsManager analyticsManager;

    public BeaconRegionMonitor(SystemTime timer, AnalyticsManager analyticsManager) {
        super(timer);
        this.analyticsManager = analyticsManager;
    }

    @Override
    protected boolean isPacketInRegion(Beacon packet, BeaconRegionDecorator regionDecorator) {
        return RegionUtils.isBeaconInRegion(packet, regionDecorator.region);
    }

    @Override
    protected void processFoundPacketsInRegion(BeaconRegionDecorator regionDecorator, Set<Beacon> packets) {
        // A newer packet from the same device replaces the older one, so each beacon appears once
        // with its latest reading.
        regionDecorator.addPackets(packets);
    }

    @Override
    protected void invokeEnterRegionCallbacks(BeaconRegionDecorator regionDecorator, BeaconServiceMessenger messenger) {
        // getPackets returns a copy and keeps the set, so the client and analytics see the same
        // list while the decorator keeps collecting.
        List<Beacon> beacons = regionDecorator.getPackets();
        messenger.invokeEnterRegionCallbacks(regionDecorator.region, beacons);
        generateEvents(beacons, EventType.ENTER);
    }

    @Override
    protected void invokeExitRegionCallbacks(BeaconRegionDecorator regionDecorator, BeaconServiceMessenger messenger) {
        // takePackets empties the decorator, so the next entry starts with only newly seen beacons
        // instead of this visit's.
        List<Beacon> beacons = regionDecorator.takePackets();
        messenger.invokeExitRegionCallbacks(regionDecorator.region, beacons);
        generateEvents(beacons, EventType.EXIT);
    }

    private void generateEvents(List<Beacon> beacons, EventType type) {
        // Both conditions are checked on every enter and exit, not once at construction.
        if (analyticsManager != null && EstimoteSDK.isMonitoringAnalyticsEnabled()) {
            analyticsManager.generateEvents(beacons, type);
        }
    }
}
