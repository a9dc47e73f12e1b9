/*
 * Maps a packet type to a fresh observer instance; all five Eddystone types share one observer
 * class that reads every Eddystone frame in the scan.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.recognition.packets.PacketType;

public class PacketObserverFactory {

    public PacketObserver getObserver(final PacketType packetType, final AnalyticsManager analyticsManager) {
        Preconditions.checkNotNull(packetType);
        switch (packetType) {
            case EDDYSTONE_GENERAL:
            case EDDYSTONE_EID:
            case EDDYSTONE_UID:
            case EDDYSTONE_URL:
            case EDDYSTONE_TELEMETRY:
                return new EddystonePacketObserver();
            case NEARABLE:
                // Only the nearable observer receives the analytics manager.
                return new NearablePacketObserver(analyticsManager);
            case ESTIMOTE_TELEMETRY:
                return new TelemetryPacketObserver();
            case MIRROR:
                return new MirrorPacketObserver();
            case ESTIMOTE_LOCATION:
                return new LocationPacketObserver();
            case CONFIGURABLE_DEVICE:
                return new ConfigurableDevicesPacketObserver();
            // Any other type, such as IBEACON, gets a do-nothing observer that still counts toward
            // isObserving once added to the chain.
            default:
                return new NullPacketObserver();
        }
    }
}
