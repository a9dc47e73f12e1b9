/*
 * Carries one decoded nearable (sticker) advertisement as a parcelable Packet keyed by its
 * identifier. The constructor takes the broadcast fields, which are fixed from then on. type and
 * colour stay mutable and are set later, once known. writeToParcel writes every field in one
 * sequence; CREATOR rebuilds the object through the constructor and then restores type and colour,
 * so the two lists must stay aligned.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;

/**
 * A nearable (sticker) advertisement as decoded, with the type and colour the cloud knows it by
 * (null until resolved).
 */
public class Nearable implements Packet {

    /**
     * Written to parcels with writeSerializable and read back by casting, so the constants must
     * stay consistent between writer and reader.
     */
    public enum BatteryLevel {
        HIGH, MEDIUM, LOW, UNKNOWN
    }

    public enum FirmwareState {
        APP, BOOTLOADER
    }

    /**
     * Returned as the unique key, so packets with the same identifier replace one another.
     */
    public final String identifier;
    /** The iBeacon region the sticker's id stands for. */
    public final BeaconRegion beaconRegion;
    public final FirmwareState firmwareState;
    public final String hardwareVersion;
    public final String firmwareVersion;
    public final String bootloaderVersion;
    public final double temperature;
    public final int rssi;
    /**
     * Goes into the parcel as an int, 1 or 0, because only an int is written for it.
     */
    public final boolean isMoving;
    public final double xAcceleration;
    public final double yAcceleration;
    public final double zAcceleration;
    /** In seconds. */
    public final long currentMotionStateDuration;
    /** In seconds. */
    public final long lastMotionStateDuration;
    public final BatteryLevel batteryLevel;
    public final BroadcastingPower power;
    /**
     * Left out of the constructor, so it is null until set after creation; createFromParcel
     * assigns it once the constructor has run.
     */
    public NearableType type;
    public Color color;

    public Nearable(String identifier, BeaconRegion beaconRegion, FirmwareState firmwareState, String hardwareVersion,
                    String firmwareVersion, String bootloaderVersion, double temperature, int rssi, boolean isMoving,
                    double xAcceleration, double yAcceleration, double zAcceleration, long currentMotionStateDuration,
                    long lastMotionStateDuration, BatteryLevel batteryLevel, BroadcastingPower power) {
        this.identifier = identifier;
        this.beaconRegion = beaconRegion;
        this.firmwareState = firmwareState;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.bootloaderVersion = bootloaderVersion;
        this.temperature = temperature;
        this.rssi = rssi;
        this.isMoving = isMoving;
        this.xAcceleration = xAcceleration;
        this.yAcceleration = yAcceleration;
        this.zAcceleration = zAcceleration;
        this.currentMotionStateDuration = currentMotionStateDuration;
        this.lastMotionStateDuration = lastMotionStateDuration;
        this.batteryLevel = batteryLevel;
        this.power = power;
    }

    @Override
    public String getUniqueKey() {
        return identifier;
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.NEARABLE;
    }

    /**
     * Includes only a summary: identity, the cloud-resolved type and colour, signal, temperature,
     * motion flag, battery, power and firmware; acceleration and durations are left out.
     */
    @Override
    public String toString() {
        return "Nearable{identifier='" + identifier + "', type=" + type + ", color=" + color + ", rssi=" + rssi
                + ", temperature=" + temperature + ", isMoving=" + isMoving + ", batteryLevel=" + batteryLevel
                + ", power=" + power + ", firmwareVersion='" + firmwareVersion + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below is the contract with createFromParcel: the constructor's sixteen fields
        // in parameter order, then type and colour last.
        dest.writeString(identifier);
        dest.writeParcelable(beaconRegion, flags);
        dest.writeSerializable(firmwareState);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(bootloaderVersion);
        dest.writeDouble(temperature);
        dest.writeInt(rssi);
        // Boolean encoded as 1 or 0; the reader turns it back with readInt() != 0, so any non-zero
        // value reads as true.
        dest.writeInt(isMoving ? 1 : 0);
        dest.writeDouble(xAcceleration);
        dest.writeDouble(yAcceleration);
        dest.writeDouble(zAcceleration);
        dest.writeLong(currentMotionStateDuration);
        dest.writeLong(lastMotionStateDuration);
        dest.writeSerializable(batteryLevel);
        dest.writeSerializable(power);
        // type and colour come last because the constructor does not take them; when they are
        // still null, they are parcelled as null.
        dest.writeSerializable(type);
        dest.writeSerializable(color);
    }

    public static final Parcelable.Creator<Nearable> CREATOR = new Parcelable.Creator<Nearable>() {
        @Override
        public Nearable createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so each read lines up with the matching write
            // in writeToParcel, from identifier down to power.
            Nearable nearable = new Nearable(source.readString(),
                    (BeaconRegion) source.readParcelable(BeaconRegion.class.getClassLoader()),
                    (FirmwareState) source.readSerializable(), source.readString(), source.readString(),
                    source.readString(), source.readDouble(), source.readInt(), source.readInt() != 0,
                    source.readDouble(), source.readDouble(), source.readDouble(), source.readLong(),
                    source.readLong(), (BatteryLevel) source.readSerializable(),
                    (BroadcastingPower) source.readSerializable());
            // Must run after the constructor's reads, since type and colour were the last two
            // values written.
            nearable.type = (NearableType) source.readSerializable();
            nearable.color = (Color) source.readSerializable();
            return nearable;
        }

        @Override
        public Nearable[] newArray(int size) {
            return new Nearable[size];
        }
    };
}
