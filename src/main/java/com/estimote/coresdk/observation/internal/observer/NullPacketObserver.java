/*
 * Observer that ignores every scan; the factory returns it for packet types with no dedicated
 * observer.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.service.BeaconServiceMessenger;

class NullPacketObserver implements PacketObserver {

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        // Do nothing, this class is null observer.
    }
}
