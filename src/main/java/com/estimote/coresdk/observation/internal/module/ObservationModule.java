/*
 * Declares what a scan service drives: packets and scan-cycle ends come in through onFound and
 * onScanCycleCompleted. The set and remove methods register packet types to observe and beacon or
 * mirror regions to monitor or range. getHardwareFilters returns Android ScanFilter objects for
 * the scanner to use.
 */
package com.estimote.coresdk.observation.internal.module;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.List;

/**
 * Module responsible for handling gathered packets from Bluetooth scanner.
 * Handles Beacon Monitoring, Beacon Ranging and observes other packets.
 */
public interface ObservationModule {

    void onFound(Packet packet, long timestamp);

    void onScanCycleCompleted();

    void setRegionExitExpiration(long expiration);

    boolean isActive();

// PACKET OBSERVER

    boolean isObserving();

    void setObserving(PacketType packetType);

    void removeObserving(PacketType packetType);

// MONITORING

    boolean isMonitoring();

    void setMonitoring(BeaconRegion beaconRegion);

    void setMonitoring(MirrorRegion mirrorRegion);

    /**
     * Takes only an identifier, so one call covers beacon and mirror regions alike.
     */
    void removeMonitoring(String regionIdentifier);

    boolean isInsideAnyRegion();

// RANGING

    boolean isRanging();

    void setRanging(BeaconRegion beaconRegion);

    void setRanging(MirrorRegion mirrorRegion);

    void removeRanging(String regionIdentifier);

// FILTERS

    List<ScanFilter> getHardwareFilters();

// DESTROY

    void stopAll();

    void destroy();

}
