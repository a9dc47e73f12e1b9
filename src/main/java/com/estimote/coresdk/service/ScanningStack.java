/*
 * Control surface of the service's scanning layer. It groups calls for observing packet types, for
 * monitoring and ranging regions, for stack-wide control, and for pausing and resuming. Regions
 * are started with region objects but stopped by a String id, so callers must keep the id they
 * started with.
 */
package com.estimote.coresdk.service;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

interface ScanningStack {

    void setForegroundScanPeriod(ScanPeriodData scanPeriod);

    void setBackgroundScanPeriod(ScanPeriodData scanPeriod);

    void setRegionExitExpiration(long millis);

    // -----
    // Observing
    // -----

    boolean isObserving();

    void startObserving(PacketType packetType);

    void stopObserving(PacketType packetType);

    // -----
    // Monitoring
    // -----

    boolean isMonitoring();

    void startMonitoring(BeaconRegion region);

    void startMonitoring(MirrorRegion region);

    /**
     * The id identifies the region to remove, matching the one registered by startMonitoring.
     */
    void stopMonitoring(String uniqueId);

    // -----
    // Ranging
    // -----

    boolean isRanging();

    void startRanging(BeaconRegion region);

    void startRanging(MirrorRegion region);

    void stopRanging(String uniqueId);

    // -----
    // Stack control
    // -----

    boolean isActive();

    void stopAll();

    void wakeup();

    void destroy();

    // -----
    // Reactivity
    // -----

    void pause();

    void resume();
}
