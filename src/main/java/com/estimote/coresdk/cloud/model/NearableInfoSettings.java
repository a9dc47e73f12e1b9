/*
 * Holds nearable settings mapped from JSON, compares them by value, and passes them between
 * Android components as a Parcelable. equals and hashCode cover the same eight fields, so equal
 * instances always hash alike. writeToParcel and the Parcel constructor must keep one field order.
 * Any field may be null, and the parcel code preserves null for every field, writing -1 for a
 * missing broadcastingScheme.
 */
package com.estimote.coresdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NearableInfoSettings implements Parcelable {

    @SerializedName("power")
    public Integer power;
    @SerializedName("interval")
    public Integer interval;
    @SerializedName("motion_only_enabled")
    public Boolean motionOnlyEnabled;
    @SerializedName("protocol")
    public String protocol;
    @SerializedName("firmware")
    public String firmware;
    @SerializedName("hardware")
    public String hardware;
    @SerializedName("broadcasting_scheme")
    public NearableMode broadcastingScheme;
    @SerializedName("eddystone_url")
    public String eddystoneUrl;

    /**
     * Leaves every field null, for Gson or for callers that fill fields later.
     */
    public NearableInfoSettings() {
    }

    /**
     * Sets only power and interval, and forces motionOnlyEnabled to false instead of null; the
     * string fields and broadcastingScheme stay null.
     */
    public NearableInfoSettings(Integer power, Integer interval) {
        this.power = power;
        this.interval = interval;
        this.motionOnlyEnabled = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NearableInfoSettings that = (NearableInfoSettings) o;

        if (power != null ? !power.equals(that.power) : that.power != null) return false;
        if (interval != null ? !interval.equals(that.interval) : that.interval != null)
            return false;
        if (motionOnlyEnabled != null ? !motionOnlyEnabled.equals(that.motionOnlyEnabled) : that.motionOnlyEnabled != null)
            return false;
        if (firmware != null ? !firmware.equals(that.firmware) : that.firmware != null)
            return false;
        if (hardware != null ? !hardware.equals(that.hardware) : that.hardware != null)
            return false;
        if (protocol != null ? !protocol.equals(that.protocol) : that.protocol != null)
            return false;
        if (broadcastingScheme != that.broadcastingScheme)
            return false;
        return eddystoneUrl != null ? eddystoneUrl.equals(that.eddystoneUrl) : that.eddystoneUrl == null;

    }

    @Override
    public int hashCode() {
        int result = power != null ? power.hashCode() : 0;
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + (motionOnlyEnabled != null ? motionOnlyEnabled.hashCode() : 0);
        result = 31 * result + (firmware != null ? firmware.hashCode() : 0);
        result = 31 * result + (hardware != null ? hardware.hashCode() : 0);
        result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
        result = 31 * result + (broadcastingScheme != null ? broadcastingScheme.hashCode() : 0);
        result = 31 * result + (eddystoneUrl != null ? eddystoneUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints all eight fields, with nulls shown as the text null.
        return "NearableInfoSettings{" +
                "power=" + power +
                ", interval=" + interval +
                ", motionOnlyEnabled=" + motionOnlyEnabled +
                ", firmware='" + firmware + '\'' +
                ", hardware='" + hardware + '\'' +
                ", protocol='" + protocol + '\'' +
                ", broadcastingScheme=" + broadcastingScheme +
                ", eddystoneUrl='" + eddystoneUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps null for power and interval, so a record filled by Gson with those
        // keys missing can still be parceled.
        dest.writeValue(this.power);
        dest.writeValue(this.interval);
        // writeValue keeps null for the Boolean as well.
        dest.writeValue(this.motionOnlyEnabled);
        dest.writeString(this.protocol);
        dest.writeString(this.firmware);
        dest.writeString(this.hardware);
        // Stores the enum as its ordinal, so parceled data depends on the declaration order of
        // NearableMode; -1 stands for null.
        dest.writeInt(this.broadcastingScheme == null ? -1 : this.broadcastingScheme.ordinal());
        dest.writeString(this.eddystoneUrl);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch shifts every
     * later value.
     */
    private NearableInfoSettings(Parcel in) {
        // The cast relies on writeValue having stored an Integer or null at this position; a
        // written null comes back as null.
        this.power = (Integer) in.readValue(Integer.class.getClassLoader());
        this.interval = (Integer) in.readValue(Integer.class.getClassLoader());
        this.motionOnlyEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.protocol = in.readString();
        this.firmware = in.readString();
        this.hardware = in.readString();
        int tmpBroadcastingScheme = in.readInt();
        // Maps -1 back to null and otherwise indexes NearableMode.values(); an ordinal outside
        // that range throws ArrayIndexOutOfBoundsException.
        this.broadcastingScheme = tmpBroadcastingScheme == -1 ? null : NearableMode.values()[tmpBroadcastingScheme];
        this.eddystoneUrl = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NearableInfoSettings> CREATOR = new Parcelable.Creator<NearableInfoSettings>() {
        @Override
        public NearableInfoSettings createFromParcel(Parcel source) {
            return new NearableInfoSettings(source);
        }

        @Override
        public NearableInfoSettings[] newArray(int size) {
            return new NearableInfoSettings[size];
        }
    };
}
