package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.MacAddress;

import okio.ByteString;

/**
 * An Eddystone EID frame as scanned, before the cloud resolves its ephemeral id. Frames are equal
 * when their ids are, so the resolver asks the cloud once per id.
 */
public class EddystoneEIDFrame {

    public final MacAddress macAddress;
    public final int calibratedTxPower;
    public final int rssi;
    /**
     * Only eid is compared. Frames that differ in address, TX power or RSSI still count as one
     * when their ids match. eid must be non-null.
     */
    public final ByteString eid;

    public EddystoneEIDFrame(MacAddress macAddress, int calibratedTxPower, int rssi, ByteString eid) {
        this.macAddress = macAddress;
        this.calibratedTxPower = calibratedTxPower;
        this.rssi = rssi;
        this.eid = eid;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof EddystoneEIDFrame && eid.equals(((EddystoneEIDFrame) o).eid));
    }

    @Override
    public int hashCode() {
        return eid.hashCode();
    }
}
