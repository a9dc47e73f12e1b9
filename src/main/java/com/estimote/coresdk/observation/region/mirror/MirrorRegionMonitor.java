/*
 * Mirror version of AbstractRegionMonitor: matching uses RegionUtils.isMirrorInRegion and the
 * decorator keeps the latest packet of each mirror. Enter and exit go only to the messenger, with
 * no analytics.
 */
package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.region.AbstractRegionMonitor;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.Set;

/**
 * Monitors Mirror regions: enter and exit go to the client.
 */
public class MirrorRegionMonitor extends AbstractRegionMonitor<MirrorRegionDecorator, Mirror> {

    public MirrorRegionMonitor(SystemTime timer) {
        super(timer);
    }

    @Override
    protected boolean isPacketInRegion(Mirror packet, MirrorRegionDecorator regionDecorator) {
        return RegionUtils.isMirrorInRegion(packet, regionDecorator.region);
    }

    @Override
    protected void processFoundPacketsInRegion(MirrorRegionDecorator regionDecorator, Set<Mirror> packets) {
        // Keyed by each packet's unique key, so a newer packet from the same mirror replaces the
        // older one.
        regionDecorator.addPackets(packets);
    }

    @Override
    protected void invokeEnterRegionCallbacks(MirrorRegionDecorator regionDecorator, BeaconServiceMessenger messenger) {
        // getPackets returns a copy and leaves the set in place for the rest of the visit.
        messenger.invokeEnterRegionCallbacks(regionDecorator.region, regionDecorator.getPackets());
    }

    @Override
    protected void invokeExitRegionCallbacks(MirrorRegionDecorator regionDecorator, BeaconServiceMessenger messenger) {
        // takePackets empties the decorator, so the next entry starts without this visit's
        // mirrors.
        messenger.invokeExitRegionCallbacks(regionDecorator.region, regionDecorator.takePackets());
    }
}
