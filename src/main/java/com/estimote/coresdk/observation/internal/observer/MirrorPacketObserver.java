/*
 * Delivers each scan cycle's Mirror packets to the mirror callbacks in descending RSSI order.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MirrorPacketObserver implements PacketObserver {

    /**
     * Higher RSSI first: -40 against -90 compares as -1, placing -40 ahead; equal RSSI compares as
     * 0.
     */
    private static final Comparator<Mirror> RSSI_COMPARATOR = new Comparator<Mirror>() {
        @Override
        public int compare(Mirror lhs, Mirror rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        messenger.invokeMirrorCallbacks(getMirrors(singleScan));
    }

    private List<Mirror> getMirrors(final SingleScan singleScan) {
        final List<Mirror> mirrors = singleScan.getBeaconsOfType(PacketType.MIRROR);
        // The scan's list is sorted in place and returned as is.
        Collections.sort(mirrors, RSSI_COMPARATOR);

        return mirrors;
    }
}
