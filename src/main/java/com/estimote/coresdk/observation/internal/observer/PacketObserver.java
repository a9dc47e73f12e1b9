/*
 * The one step an observer takes per scan cycle: read the SingleScan and report through the
 * messenger.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.service.BeaconServiceMessenger;

public interface PacketObserver {

    void process(SingleScan singleScan, BeaconServiceMessenger messenger);
}
