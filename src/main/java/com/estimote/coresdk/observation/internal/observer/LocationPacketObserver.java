/*
 * Passes a scan's Estimote Location packets to the location callbacks, sorted so the strongest
 * RSSI comes first.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LocationPacketObserver implements PacketObserver {

    /**
     * Returns -1 when lhs has the higher RSSI, so for -60 and -75 the -60 packet comes first.
     */
    private static final Comparator<EstimoteLocation> RSSI_COMPARATOR = new Comparator<EstimoteLocation>() {
        @Override
        public int compare(EstimoteLocation lhs, EstimoteLocation rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
        }
    };

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        messenger.invokeLocationCallbacks(getLocation(singleScan));
    }

    private List<EstimoteLocation> getLocation(final SingleScan singleScan) {
        final List<EstimoteLocation> proximities = singleScan.getBeaconsOfType(PacketType.ESTIMOTE_LOCATION);
        // Sorts in place the list the scan returned, then passes it on.
        Collections.sort(proximities, RSSI_COMPARATOR);

        return proximities;
    }
}
