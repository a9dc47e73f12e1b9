/*
 * Holds one Mirror advertisement as a Packet that can be parcelled: the device id, the MAC, the
 * RSSI that was read and the device's power. The device id alone keys it, and writeToParcel and
 * CREATOR share one field order.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * A Mirror device's advertisement: its id and address, the RSSI read and its broadcasting power.
 */
public class Mirror implements Packet {

    public final DeviceId deviceId;
    public final MacAddress macAddress;
    /**
     * The RSSI this phone read; power is what the device itself reports broadcasting at.
     */
    public final int rssi;
    public final int power;

    public Mirror(DeviceId deviceId, MacAddress macAddress, int rssi, int power) {
        this.deviceId = deviceId;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.power = power;
    }

    @Override
    public String getUniqueKey() {
        // Keyed by device id only, so packets from the same device share one key even if its MAC
        // changes.
        return deviceId.toHexString();
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.MIRROR;
    }

    @Override
    public String toString() {
        return "Mirror{deviceId=" + deviceId + ", macAddress=" + macAddress + ", rssi=" + rssi + ", power=" + power + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is deviceId, MAC, rssi, power; createFromParcel reads in the same sequence.
        dest.writeParcelable(deviceId, flags);
        dest.writeParcelable(macAddress, flags);
        dest.writeInt(rssi);
        dest.writeInt(power);
    }

    public static final Parcelable.Creator<Mirror> CREATOR = new Parcelable.Creator<Mirror>() {
        @Override
        public Mirror createFromParcel(Parcel source) {
            // The two ints come back as rssi and then power, matching the constructor's parameter
            // order.
            return new Mirror((DeviceId) source.readParcelable(DeviceId.class.getClassLoader()),
                    (MacAddress) source.readParcelable(MacAddress.class.getClassLoader()),
                    source.readInt(), source.readInt());
        }

        @Override
        public Mirror[] newArray(int size) {
            return new Mirror[size];
        }
    };
}
