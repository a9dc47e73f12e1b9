/*
 * Holds one decoded iBeacon sighting as an immutable value that can be sent between components as
 * a Parcel. Its identity is the proximity UUID, major, minor and MAC address: getUniqueKey, equals
 * and hashCode all build on those. Measured power and RSSI are carried along as readings only.
 * writeToParcel and CREATOR must read and write the fields in the same order.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.UUID;

/**
 * An iBeacon advertisement: proximity UUID, major and minor, with the power measured at 1 m that
 * the beacon broadcasts and the RSSI this phone read.
 */
public class Beacon implements Packet {

    /**
     * Compared with equals and never null there, since equals calls proximityUUID.equals directly.
     */
    private final UUID proximityUUID;
    private final MacAddress macAddress;
    private final int major;
    private final int minor;
    /**
     * The power the beacon reports for 1 m, kept apart from rssi, which is what this phone
     * actually read.
     */
    private final int measuredPower;
    private final int rssi;

    public Beacon(UUID proximityUUID, MacAddress macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String getUniqueKey() {
        // The MAC is part of the key, so two devices broadcasting the same UUID, major and minor
        // stay separate entries, e.g. "<uuid>:1:2:aabbccddeeff".
        return proximityUUID + ":" + major + ":" + minor + ":" + macAddress.toHexString();
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.IBEACON;
    }

    /**
     * The same device broadcasting the same ids: measured power and RSSI are readings, not identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Beacon beacon = (Beacon) o;
        return major == beacon.major && minor == beacon.minor
                && proximityUUID.equals(beacon.proximityUUID)
                && (macAddress != null ? macAddress.equals(beacon.macAddress) : beacon.macAddress == null);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal beacons always hash alike; the RSSI and
        // power readings are left out on purpose.
        int result = proximityUUID.hashCode();
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        return "Beacon{macAddress=" + macAddress + ", proximityUUID=" + proximityUUID + ", major=" + major
                + ", minor=" + minor + ", measuredPower=" + measuredPower + ", rssi=" + rssi + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is UUID, MAC, major, minor, measuredPower, rssi; createFromParcel depends on
        // exactly this order.
        dest.writeSerializable(proximityUUID);
        dest.writeParcelable(macAddress, flags);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(measuredPower);
        dest.writeInt(rssi);
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four readInt calls fill major, minor,
            // measuredPower and rssi in the order they were written.
            return new Beacon((UUID) source.readSerializable(),
                    (MacAddress) source.readParcelable(MacAddress.class.getClassLoader()),
                    source.readInt(), source.readInt(), source.readInt(), source.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
