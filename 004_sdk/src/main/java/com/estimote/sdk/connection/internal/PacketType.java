package com.estimote.sdk.connection.internal;

/**
 * Unlike BroadcastingScheme, this covers all packet kinds, including telemetry, nearable and
 * iBeacon.
 */
public enum PacketType {
    ESTIMOTE_DEFAULT,
    EDDYSTONE_UID,
    EDDYSTONE_URL,
    EDDYSTONE_TELEMETRY,
    NEARABLE,
    IBEACON
}
