/*
 * Narrows the inherited beacon parsing to beacons whose UUID EstimoteBeacons.isSecureUUID accepts,
 * returning null for all others.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

public class SecureBeaconParser extends BeaconParser {

    public SecureBeaconParser(RssiCache rssiCache, Listener<Beacon> listener) {
        super(rssiCache, listener);
    }

    @Override
    public Beacon tryParse(UnparsedScanRecord unparsedScanRecord) {
        Beacon beacon = super.tryParse(unparsedScanRecord);
        // Whatever the parent returns is passed to the check as is, so only accepted results reach
        // the caller.
        return EstimoteBeacons.isSecureUUID(beacon) ? beacon : null;
    }
}
