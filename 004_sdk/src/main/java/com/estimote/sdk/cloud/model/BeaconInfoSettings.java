/*
 * An immutable snapshot of a beacon's settings, filled by Gson from the JSON keys given in
 * SerializedName. It can be sent through Android parcels and copied into a mutable Builder for
 * edits. builder() copies every field into a Builder, and Builder.build() makes a new instance, so
 * the original is never changed. writeToParcel and the Parcel constructor must handle the fields
 * in the same order: enums travel as ordinals, with -1 for null, and booleans travel as single
 * bytes. equals and hashCode use the same twelve fields.
 */
package com.estimote.sdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class BeaconInfoSettings implements Parcelable {

    /**
     * This is a boxed Integer, so a key missing from the JSON stays null rather than becoming
     * zero.
     */
    @SerializedName("battery")
    public final Integer batteryLevel;
    @SerializedName("hardware")
    public final String hardware;
    @SerializedName("firmware")
    public final String firmware;
    @SerializedName("range")
    public final BroadcastingPower broadcastingPower;
    @SerializedName("interval")
    public final Integer advertisingIntervalMillis;
    /**
     * This is a primitive boolean, so a key missing from the JSON leaves it false.
     */
    @SerializedName("basic_power_mode")
    public final boolean basicPowerMode;
    @SerializedName("smart_power_mode")
    public final boolean smartPowerMode;
    @SerializedName("conditional_broadcasting")
    public final ConditionalBroadcasting conditionalBroadcasting;
    @SerializedName("broadcasting_scheme")
    public final BroadcastingScheme broadcastingScheme;
    @SerializedName("eddystone_namespace_id")
    public final String eddystoneNamespace;
    @SerializedName("eddystone_instance_id")
    public final String eddystoneInstance;
    @SerializedName("eddystone_url")
    public final String eddystoneUrl;

    /**
     * No argument is validated; every object field may be null.
     */
    public BeaconInfoSettings(Integer batteryLevel, String hardware, String firmware, BroadcastingPower broadcastingPower, Integer advertisingIntervalMillis, boolean basicPowerMode, boolean smartPowerMode, ConditionalBroadcasting conditionalBroadcasting, BroadcastingScheme broadcastingScheme, String eddystoneNamespace, String eddystoneInstance, String eddystoneUrl) {
        this.batteryLevel = batteryLevel;
        this.hardware = hardware;
        this.firmware = firmware;
        this.broadcastingPower = broadcastingPower;
        this.advertisingIntervalMillis = advertisingIntervalMillis;
        this.basicPowerMode = basicPowerMode;
        this.smartPowerMode = smartPowerMode;
        this.conditionalBroadcasting = conditionalBroadcasting;
        this.broadcastingScheme = broadcastingScheme;
        this.eddystoneNamespace = eddystoneNamespace;
        this.eddystoneInstance = eddystoneInstance;
        this.eddystoneUrl = eddystoneUrl;
    }

    @Override
    public String toString() {
        return "BeaconInfoSettings{" +
                "batteryLevel=" + batteryLevel +
                ", hardware='" + hardware + '\'' +
                ", firmware='" + firmware + '\'' +
                ", broadcastingPower=" + broadcastingPower +
                ", advertisingIntervalMillis=" + advertisingIntervalMillis +
                ", basicPowerMode=" + basicPowerMode +
                ", smartPowerMode=" + smartPowerMode +
                ", conditionalBroadcasting=" + conditionalBroadcasting +
                ", broadcastingScheme=" + broadcastingScheme +
                ", eddystoneNamespace='" + eddystoneNamespace + '\'' +
                ", eddystoneInstance='" + eddystoneInstance + '\'' +
                ", eddystoneUrl='" + eddystoneUrl + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconInfoSettings that = (BeaconInfoSettings) o;

        // The primitive flags are compared first, then object fields null-safely. Enum fields are
        // compared by identity, which is enough for enum constants.
        if (basicPowerMode != that.basicPowerMode) return false;
        if (smartPowerMode != that.smartPowerMode) return false;
        if (batteryLevel != null ? !batteryLevel.equals(that.batteryLevel) : that.batteryLevel != null)
            return false;
        if (hardware != null ? !hardware.equals(that.hardware) : that.hardware != null)
            return false;
        if (firmware != null ? !firmware.equals(that.firmware) : that.firmware != null)
            return false;
        if (broadcastingPower != that.broadcastingPower) return false;
        if (advertisingIntervalMillis != null ? !advertisingIntervalMillis.equals(that.advertisingIntervalMillis) : that.advertisingIntervalMillis != null)
            return false;
        if (conditionalBroadcasting != that.conditionalBroadcasting) return false;
        if (broadcastingScheme != that.broadcastingScheme) return false;
        if (eddystoneNamespace != null ? !eddystoneNamespace.equals(that.eddystoneNamespace) : that.eddystoneNamespace != null)
            return false;
        if (eddystoneInstance != null ? !eddystoneInstance.equals(that.eddystoneInstance) : that.eddystoneInstance != null)
            return false;
        return eddystoneUrl != null ? eddystoneUrl.equals(that.eddystoneUrl) : that.eddystoneUrl == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 fold over the fields equals compares, so equal objects
        // hash alike; a null field adds 0.
        int result = batteryLevel != null ? batteryLevel.hashCode() : 0;
        result = 31 * result + (hardware != null ? hardware.hashCode() : 0);
        result = 31 * result + (firmware != null ? firmware.hashCode() : 0);
        result = 31 * result + (broadcastingPower != null ? broadcastingPower.hashCode() : 0);
        result = 31 * result + (advertisingIntervalMillis != null ? advertisingIntervalMillis.hashCode() : 0);
        // true adds 1 and false adds 0.
        result = 31 * result + (basicPowerMode ? 1 : 0);
        result = 31 * result + (smartPowerMode ? 1 : 0);
        result = 31 * result + (conditionalBroadcasting != null ? conditionalBroadcasting.hashCode() : 0);
        result = 31 * result + (broadcastingScheme != null ? broadcastingScheme.hashCode() : 0);
        result = 31 * result + (eddystoneNamespace != null ? eddystoneNamespace.hashCode() : 0);
        result = 31 * result + (eddystoneInstance != null ? eddystoneInstance.hashCode() : 0);
        result = 31 * result + (eddystoneUrl != null ? eddystoneUrl.hashCode() : 0);
        return result;
    }

    public Builder builder() {
        // The returned Builder is a copy, so settings.builder().setSmartPowerMode(true).build()
        // yields a new object and leaves this one unchanged.
        return new Builder()
                .setBatteryLevel(batteryLevel)
                .setHardware(hardware)
                .setFirmware(firmware)
                .setBroadcastingPower(broadcastingPower)
                .setAdvertisingIntervalMillis(advertisingIntervalMillis)
                .setBasicPowerMode(basicPowerMode)
                .setSmartPowerMode(smartPowerMode)
                .setConditionalBroadcasting(conditionalBroadcasting)
                .setBroadcastingScheme(broadcastingScheme)
                .setEddystoneNamespace(eddystoneNamespace)
                .setEddystoneInstance(eddystoneInstance)
                .setEddystoneUrl(eddystoneUrl);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue writes a type tag before the value, so a null Integer survives the round trip
        // through readValue.
        dest.writeValue(this.batteryLevel);
        dest.writeString(this.hardware);
        dest.writeString(this.firmware);
        // Enums are written by ordinal, with -1 for null. Reading uses values()[ordinal], so
        // reordering the constants makes an old parcel decode to a different constant.
        dest.writeInt(this.broadcastingPower == null ? -1 : this.broadcastingPower.ordinal());
        dest.writeValue(this.advertisingIntervalMillis);
        // Each flag takes one byte: 1 for true, 0 for false.
        dest.writeByte(basicPowerMode ? (byte) 1 : (byte) 0);
        dest.writeByte(smartPowerMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.conditionalBroadcasting == null ? -1 : this.conditionalBroadcasting.ordinal());
        dest.writeInt(this.broadcastingScheme == null ? -1 : this.broadcastingScheme.ordinal());
        dest.writeString(this.eddystoneNamespace);
        dest.writeString(this.eddystoneInstance);
        dest.writeString(this.eddystoneUrl);
    }

    /**
     * Reads must match writeToParcel exactly in order and type; a skipped or swapped read shifts
     * every later field.
     */
    protected BeaconInfoSettings(Parcel in) {
        this.batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        this.hardware = in.readString();
        this.firmware = in.readString();
        int tmpBroadcastingPower = in.readInt();
        // For example, a stored 2 becomes BroadcastingPower.values()[2], and -1 becomes null.
        this.broadcastingPower = tmpBroadcastingPower == -1 ? null : BroadcastingPower.values()[tmpBroadcastingPower];
        this.advertisingIntervalMillis = (Integer) in.readValue(Integer.class.getClassLoader());
        // Any non-zero byte reads as true.
        basicPowerMode = in.readByte() != 0;
        smartPowerMode = in.readByte() != 0;
        int tmpConditionalBroadcasting = in.readInt();
        this.conditionalBroadcasting = tmpConditionalBroadcasting == -1 ? null : ConditionalBroadcasting.values()[tmpConditionalBroadcasting];
        int tmpBroadcastingScheme = in.readInt();
        this.broadcastingScheme = tmpBroadcastingScheme == -1 ? null : BroadcastingScheme.values()[tmpBroadcastingScheme];
        this.eddystoneNamespace = in.readString();
        this.eddystoneInstance = in.readString();
        this.eddystoneUrl = in.readString();
    }

    /**
     * Android's Parcelable machinery looks up this static CREATOR field to rebuild instances and
     * arrays from parcels.
     */
    public static final Parcelable.Creator<BeaconInfoSettings> CREATOR = new Parcelable.Creator<BeaconInfoSettings>() {
        public BeaconInfoSettings createFromParcel(Parcel source) {
            return new BeaconInfoSettings(source);
        }

        public BeaconInfoSettings[] newArray(int size) {
            return new BeaconInfoSettings[size];
        }
    };

    /**
     * A mutable counterpart with public fields. Unset fields keep Java defaults: null for objects
     * and false for the two flags.
     */
    public static class Builder {
        public Integer batteryLevel;
        public String hardware;
        public String firmware;
        public BroadcastingPower broadcastingPower;
        public Integer advertisingIntervalMillis;
        public boolean basicPowerMode;
        public boolean smartPowerMode;
        public ConditionalBroadcasting conditionalBroadcasting;
        public BroadcastingScheme broadcastingScheme;
        public String eddystoneNamespace;
        public String eddystoneInstance;
        public String eddystoneUrl;

        /**
         * Each setter returns this so calls can be chained.
         */
        public Builder setBatteryLevel(Integer batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public Builder setHardware(String hardware) {
            this.hardware = hardware;
            return this;
        }

        public Builder setFirmware(String firmware) {
            this.firmware = firmware;
            return this;
        }

        public Builder setBroadcastingPower(BroadcastingPower power) {
            this.broadcastingPower = power;
            return this;
        }

        public Builder setAdvertisingIntervalMillis(Integer millis) {
            this.advertisingIntervalMillis = millis;
            return this;
        }

        public Builder setBasicPowerMode(boolean enabled) {
            this.basicPowerMode = enabled;
            return this;
        }

        public Builder setSmartPowerMode(boolean enabled) {
            this.smartPowerMode = enabled;
            return this;
        }

        public Builder setConditionalBroadcasting(ConditionalBroadcasting conditionalBroadcasting) {
            this.conditionalBroadcasting = conditionalBroadcasting;
            return this;
        }

        public Builder setBroadcastingScheme(BroadcastingScheme broadcastingScheme) {
            this.broadcastingScheme = broadcastingScheme;
            return this;
        }

        public Builder setEddystoneNamespace(String namespaceId) {
            this.eddystoneNamespace = namespaceId;
            return this;
        }

        public Builder setEddystoneInstance(String instanceId) {
            this.eddystoneInstance = instanceId;
            return this;
        }

        public Builder setEddystoneUrl(String url) {
            this.eddystoneUrl = url;
            return this;
        }

        public BeaconInfoSettings build() {
            // Arguments are positional and several are Strings, so swapping, say, namespace and
            // instance would still compile but store them in the wrong fields.
            return new BeaconInfoSettings(batteryLevel, hardware, firmware, broadcastingPower, advertisingIntervalMillis, basicPowerMode, smartPowerMode, conditionalBroadcasting, broadcastingScheme, eddystoneNamespace, eddystoneInstance, eddystoneUrl);
        }
    }
}
