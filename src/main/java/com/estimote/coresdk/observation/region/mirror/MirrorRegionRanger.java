/*
 * Mirror version of AbstractRegionRanger: matching uses RegionUtils.isMirrorInRegion, ordering
 * uses the packet's rssi field, and each cycle's list goes only to the messenger.
 */
package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.observation.region.AbstractRegionRanger;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

/**
 * Ranges Mirror regions.
 */
public class MirrorRegionRanger extends AbstractRegionRanger<MirrorRegion, Mirror> {

    @Override
    protected boolean isPacketInRegion(Mirror packet, MirrorRegion region) {
        return RegionUtils.isMirrorInRegion(packet, region);
    }

    @Override
    protected int rssiOf(Mirror packet) {
        return packet.rssi;
    }

    @Override
    protected void invokeRangingCallbacks(MirrorRegion region, List<Mirror> packets, BeaconServiceMessenger messenger) {
        // Called for every region each cycle, also with an empty list.
        messenger.invokeRangingCallbacks(region, packets);
    }
}
