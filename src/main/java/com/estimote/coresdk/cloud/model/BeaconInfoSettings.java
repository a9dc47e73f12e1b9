/*
 * Carries a beacon's settings as read from JSON through Gson, using boxed types and nullable enums
 * so that any setting can be absent. builder() loads every current field into a new Builder, the
 * caller changes some setters, and build() makes a new instance that cannot change, leaving the
 * original as it was. Instances also travel between Android components as a Parcelable, where
 * writeToParcel and the Parcel constructor must handle the same fourteen values in the same order.
 * equals and hashCode cover all fourteen fields, so two instances match only when every field
 * matches, nulls included.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Configurable settings related to a given beacon.
 */
public class BeaconInfoSettings implements Parcelable {

    /**
     * Boxed, so the field can hold null as well as a number, and the Parcel path keeps that null
     * through writeValue and readValue.
     */
    @SerializedName("battery")
    public final Integer batteryLevel;

    @SerializedName("hardware")
    public final String hardware;

    @SerializedName("firmware")
    public final String firmware;

    /**
     * The JSON key "range" fills a BroadcastingPower enum, which writeToParcel stores by its
     * ordinal.
     */
    @SerializedName("range")
    public final BroadcastingPower broadcastingPower;

    /**
     * Unlike the snake_case keys around it, this JSON key is camelCase, so renaming it to match
     * them would stop Gson from reading the value.
     */
    @SerializedName("advertisingInterval")
    public final Integer advertisingIntervalMillis;

    @SerializedName("basic_power_mode")
    public final Boolean basicPowerMode;

    @SerializedName("smart_power_mode")
    public final Boolean smartPowerMode;

    @SerializedName("conditional_broadcasting")
    public final ConditionalBroadcasting conditionalBroadcasting;

    @SerializedName("broadcasting_scheme")
    public final BroadcastingScheme broadcastingScheme;

    /**
     * Filled from "firmware_newest"; the Builder holds this value under the name isUpToDate.
     */
    @SerializedName("firmware_newest")
    public final Boolean isFirmwareUpToDate;

    @SerializedName("eddystone_namespace_id")
    public final String eddystoneNamespace;

    @SerializedName("eddystone_instance_id")
    public final String eddystoneInstance;

    @SerializedName("eddystone_url")
    public final String eddystoneUrl;

    @SerializedName("security")
    public final Boolean secure;


    /**
     * Parameter order must match the positional call in Builder.build. Several parameters share a
     * type (Boolean, String), so swapping two of them would still compile and would silently move
     * values between fields.
     */
    public BeaconInfoSettings(Integer batteryLevel, String hardware, String firmware,
                              BroadcastingPower broadcastingPower, Integer advertisingIntervalMillis,
                              Boolean basicPowerMode, Boolean smartPowerMode,
                              ConditionalBroadcasting conditionalBroadcasting,
                              BroadcastingScheme broadcastingScheme,
                              Boolean isFirmwareUpToDate,
                              String eddystoneNamespace,
                              String eddystoneInstance,
                              String eddystoneUrl,
                              Boolean secure) {
        this.batteryLevel = batteryLevel;
        this.hardware = hardware;
        this.firmware = firmware;
        this.broadcastingPower = broadcastingPower;
        this.advertisingIntervalMillis = advertisingIntervalMillis;
        this.basicPowerMode = basicPowerMode;
        this.smartPowerMode = smartPowerMode;
        this.conditionalBroadcasting = conditionalBroadcasting;
        this.broadcastingScheme = broadcastingScheme;
        this.isFirmwareUpToDate = isFirmwareUpToDate;
        this.eddystoneNamespace = eddystoneNamespace;
        this.eddystoneInstance = eddystoneInstance;
        this.eddystoneUrl = eddystoneUrl;
        this.secure = secure;
    }

    /**
     * String fields and also secure are wrapped in quotes, so a null secure prints as 'null'
     * inside quotes.
     */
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
                ", isFirmwareUpToDate=" + isFirmwareUpToDate +
                ", eddystoneNamespace='" + eddystoneNamespace + '\'' +
                ", eddystoneInstance='" + eddystoneInstance + '\'' +
                ", eddystoneUrl='" + eddystoneUrl + '\'' +
                ", secure='" + secure + '\'' +
                '}';
    }

    /**
     * Compares the fields in declaration order and returns at the first mismatch, and a null field
     * equals only a null field. For example, two instances that differ only in firmware, "1.0"
     * against null, are unequal. Because getClass is compared, a subclass instance never equals a
     * plain BeaconInfoSettings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconInfoSettings that = (BeaconInfoSettings) o;

        if (batteryLevel != null ? !batteryLevel.equals(that.batteryLevel) : that.batteryLevel != null)
            return false;
        if (hardware != null ? !hardware.equals(that.hardware) : that.hardware != null)
            return false;
        if (firmware != null ? !firmware.equals(that.firmware) : that.firmware != null)
            return false;
        // Enum constants are singletons, so == is enough here, and it also treats two nulls as
        // equal.
        if (broadcastingPower != that.broadcastingPower) return false;
        if (advertisingIntervalMillis != null ? !advertisingIntervalMillis.equals(that.advertisingIntervalMillis) : that.advertisingIntervalMillis != null)
            return false;
        if (basicPowerMode != null ? !basicPowerMode.equals(that.basicPowerMode) : that.basicPowerMode != null)
            return false;
        if (smartPowerMode != null ? !smartPowerMode.equals(that.smartPowerMode) : that.smartPowerMode != null)
            return false;
        if (conditionalBroadcasting != that.conditionalBroadcasting) return false;
        if (broadcastingScheme != that.broadcastingScheme) return false;
        if (isFirmwareUpToDate != null ? !isFirmwareUpToDate.equals(that.isFirmwareUpToDate) : that.isFirmwareUpToDate != null)
            return false;
        if (eddystoneNamespace != null ? !eddystoneNamespace.equals(that.eddystoneNamespace) : that.eddystoneNamespace != null)
            return false;
        if (eddystoneInstance != null ? !eddystoneInstance.equals(that.eddystoneInstance) : that.eddystoneInstance != null)
            return false;
        if (eddystoneUrl != null ? !eddystoneUrl.equals(that.eddystoneUrl) : that.eddystoneUrl != null)
            return false;
        return secure != null ? secure.equals(that.secure) : that.secure == null;

    }

    /**
     * Matches equals: every field that equals compares feeds the hash, and a null field adds 0.
     * Each step multiplies the running result by 31 and adds the next field's hash. For example,
     * batteryLevel 2 with hardware null gives 2, then 62 after the second step.
     */
    @Override
    public int hashCode() {
        int result = batteryLevel != null ? batteryLevel.hashCode() : 0;
        result = 31 * result + (hardware != null ? hardware.hashCode() : 0);
        result = 31 * result + (firmware != null ? firmware.hashCode() : 0);
        result = 31 * result + (broadcastingPower != null ? broadcastingPower.hashCode() : 0);
        result = 31 * result + (advertisingIntervalMillis != null ? advertisingIntervalMillis.hashCode() : 0);
        result = 31 * result + (basicPowerMode != null ? basicPowerMode.hashCode() : 0);
        result = 31 * result + (smartPowerMode != null ? smartPowerMode.hashCode() : 0);
        result = 31 * result + (conditionalBroadcasting != null ? conditionalBroadcasting.hashCode() : 0);
        result = 31 * result + (broadcastingScheme != null ? broadcastingScheme.hashCode() : 0);
        result = 31 * result + (isFirmwareUpToDate != null ? isFirmwareUpToDate.hashCode() : 0);
        result = 31 * result + (eddystoneNamespace != null ? eddystoneNamespace.hashCode() : 0);
        result = 31 * result + (eddystoneInstance != null ? eddystoneInstance.hashCode() : 0);
        result = 31 * result + (eddystoneUrl != null ? eddystoneUrl.hashCode() : 0);
        result = 31 * result + (secure != null ? secure.hashCode() : 0);
        return result;
    }

    /**
     * A mutable copy of the class with public fields. Every setter returns the same Builder so
     * calls can be chained, and nothing is validated, so build() accepts input where every field
     * is null.
     */
    public static class Builder {
        public Integer batteryLevel;
        public String hardware;
        public String firmware;
        public BroadcastingPower broadcastingPower;
        public Integer advertisingIntervalMillis;
        public Boolean basicPowerMode;
        public Boolean smartPowerMode;
        public ConditionalBroadcasting conditionalBroadcasting;
        public BroadcastingScheme broadcastingScheme;
        /**
         * Named differently from the target field, but build() passes it as isFirmwareUpToDate.
         */
        public Boolean isUpToDate;

        public String eddystoneNamespace;
        public String eddystoneInstance;
        public String eddystoneUrl;

        public Boolean secure;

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

        public Builder setBroadcastingPower(BroadcastingPower broadcastingPower) {
            this.broadcastingPower = broadcastingPower;
            return this;
        }

        public Builder setAdvertisingIntervalMillis(Integer advertisingIntervalMillis) {
            this.advertisingIntervalMillis = advertisingIntervalMillis;
            return this;
        }

        public Builder setBasicPowerMode(Boolean basicPowerMode) {
            this.basicPowerMode = basicPowerMode;
            return this;
        }

        public Builder setSmartPowerMode(Boolean smartPowerMode) {
            this.smartPowerMode = smartPowerMode;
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

        public Builder setIsFirmwareUpToDate(Boolean isFirmwareUpToDate) {
            isUpToDate = isFirmwareUpToDate;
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

        public Builder setSecure(Boolean secure) {
            this.secure = secure;
            return this;
        }

        /**
         * Creates a new instance from the current field values. The Builder stays usable, so
         * further setter calls followed by another build() give a separate instance.
         */
        public BeaconInfoSettings build() {
            return new BeaconInfoSettings(
                    batteryLevel, hardware, firmware, broadcastingPower, advertisingIntervalMillis,
                    basicPowerMode, smartPowerMode, conditionalBroadcasting, broadcastingScheme,
                    isUpToDate, eddystoneNamespace, eddystoneInstance, eddystoneUrl, secure
            );
        }
    }

    /**
     * An instance method, not a static one: it returns a Builder preloaded with this object's
     * values, so changing one setting is builder().setX(v).build() while this object stays as it
     * is. The fields it copies are Strings, boxed values and enums, none of which can be changed
     * through the new object.
     */
    public Builder builder() {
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
                .setIsFirmwareUpToDate(isFirmwareUpToDate)
                .setEddystoneNamespace(eddystoneNamespace)
                .setEddystoneInstance(eddystoneInstance)
                .setEddystoneUrl(eddystoneUrl)
                .setSecure(secure);
    }

    /**
     * Returns 0 because nothing special such as a file descriptor is written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fourteen values in a fixed order that the Parcel constructor reads back one by
     * one. Adding or moving a field means changing both methods together, or every later value is
     * read into the wrong field. Boxed values go through writeValue, which also records a null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.batteryLevel);
        dest.writeString(this.hardware);
        dest.writeString(this.firmware);
        // An enum is written as its ordinal, with -1 for null. Reordering the constants of
        // BroadcastingPower, ConditionalBroadcasting or BroadcastingScheme changes what a stored
        // ordinal means; for BroadcastingScheme, ordinal 1 is currently EDDYSTONE_UID.
        dest.writeInt(this.broadcastingPower == null ? -1 : this.broadcastingPower.ordinal());
        dest.writeValue(this.advertisingIntervalMillis);
        dest.writeValue(this.basicPowerMode);
        dest.writeValue(this.smartPowerMode);
        dest.writeInt(this.conditionalBroadcasting == null ? -1 : this.conditionalBroadcasting.ordinal());
        dest.writeInt(this.broadcastingScheme == null ? -1 : this.broadcastingScheme.ordinal());
        dest.writeValue(this.isFirmwareUpToDate);
        dest.writeString(this.eddystoneNamespace);
        dest.writeString(this.eddystoneInstance);
        dest.writeString(this.eddystoneUrl);
        dest.writeValue(this.secure);
    }

    /**
     * Mirrors writeToParcel step for step. readValue returns the boxed object, or null where null
     * was written, and the class loader argument lets it resolve the type.
     */
    protected BeaconInfoSettings(Parcel in) {
        this.batteryLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        this.hardware = in.readString();
        this.firmware = in.readString();
        int tmpBroadcastingPower = in.readInt();
        // -1 restores null; any other value indexes values() directly, so 0 becomes the first
        // constant.
        this.broadcastingPower = tmpBroadcastingPower == -1 ? null : BroadcastingPower.values()[tmpBroadcastingPower];
        this.advertisingIntervalMillis = (Integer) in.readValue(Integer.class.getClassLoader());
        this.basicPowerMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.smartPowerMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        int tmpConditionalBroadcasting = in.readInt();
        this.conditionalBroadcasting = tmpConditionalBroadcasting == -1 ? null : ConditionalBroadcasting.values()[tmpConditionalBroadcasting];
        int tmpBroadcastingScheme = in.readInt();
        this.broadcastingScheme = tmpBroadcastingScheme == -1 ? null : BroadcastingScheme.values()[tmpBroadcastingScheme];
        this.isFirmwareUpToDate = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.eddystoneNamespace = in.readString();
        this.eddystoneInstance = in.readString();
        this.eddystoneUrl = in.readString();
        this.secure = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates the array,
     * leaving each slot null.
     */
    public static final Parcelable.Creator<BeaconInfoSettings> CREATOR = new Parcelable.Creator<BeaconInfoSettings>() {
        @Override
        public BeaconInfoSettings createFromParcel(Parcel source) {
            return new BeaconInfoSettings(source);
        }

        @Override
        public BeaconInfoSettings[] newArray(int size) {
            return new BeaconInfoSettings[size];
        }
    };
}
