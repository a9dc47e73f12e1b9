/*
 * Beacon version of AbstractRegionRanger: a beacon belongs to a region per
 * RegionUtils.isBeaconInRegion, and beacons are ordered by getRssi. Each cycle's sorted list goes
 * to the messenger and then, when ranging analytics is enabled, produces one proximity event per
 * beacon.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.region.AbstractRegionRanger;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

/**
 * Ranges beacon regions; while ranging analytics is on, each ranged beacon's proximity goes to
 * analytics (null when the service runs without).
 */
public class BeaconRegionRanger extends AbstractRegionRanger<BeaconRegion, Beacon> {

    /**
     * May be null; checked before use.
     */
    private final AnalyticsManager analyticsManager;

    public BeaconRegionRanger(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    @Override
    protected boolean isPacketInRegion(Beacon packet, BeaconRegion region) {
        return RegionUtils.isBeaconInRegion(packet, region);
    }

    @Override
    protected int rssiOf(Beacon packet) {
        return packet.getRssi();
    }

    @Override
    protected void invokeRangingCallbacks(BeaconRegion region, List<Beacon> packets, BeaconServiceMessenger messenger) {
        // The client is called first; an empty list still reaches the client but produces no
        // events.
        messenger.invokeRangingCallbacks(region, packets);
        if (analyticsManager != null && EstimoteSDK.isRangingAnalyticsEnabled()) {
            for (Beacon beacon : packets) {
                // For example, measured power -59 and RSSI -69 give 10^(10/20) ≈ 3.16 m, which is
                // beyond 3 m, so FAR.
                analyticsManager.generateEvent(beacon, RegionUtils.computeProximity(beacon));
            }
        }
    }
}
