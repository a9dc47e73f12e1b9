/*
 * Lists the kinds of advertisement packet the SDK recognises, each carrying a readable label in
 * text, for example "Eddystone TLM" for EDDYSTONE_TELEMETRY.
 */
package com.estimote.coresdk.recognition.packets;

public enum PacketType {
    ESTIMOTE_DEFAULT("Estimote default"),
    EDDYSTONE_GENERAL("Eddystone"),
    EDDYSTONE_UID("Eddystone UID"),
    EDDYSTONE_URL("Eddystone URL"),
    EDDYSTONE_EID("Eddystone EID"),
    EDDYSTONE_TELEMETRY("Eddystone TLM"),
    NEARABLE("Nearable"),
    IBEACON("iBeacon"),
    ESTIMOTE_TELEMETRY("Estimote Telemetry"),
    ESTIMOTE_LOCATION("Estimote Location"),
    MIRROR("Mirror"),
    CONFIGURABLE_DEVICE("Configurable device");

    public final String text;

    PacketType(String text) {
        this.text = text;
    }
}
