package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * <p>Encapsulates data from <a href="https://github.com/google/eddystone">Eddystone</a> advertisements.</p>
 *
 * <p>Normal (UID / URL) packets and telemetry packets from a beacon with the same MAC address
 * are merged, so an {@link Eddystone} instance can carry the telemetry data of its beacon.</p>
 */
public class Eddystone implements Packet {

    /**
     * The MAC address of this beacon
     */
    public final MacAddress macAddress;

    /**
     * The calibrated TX power (in dBm) of this beacon.
     */
    public final int calibratedTxPower;

    /**
     * The RSSI measured on the last packet.
     */
    public final int rssi;

    /**
     * The namespace if this is a UID frame, otherwise null.
     */
    public final String namespace;

    /**
     * The instance if this is a UID frame, otherwise null.
     */
    public final String instance;

    /**
     * The URL if this is a URL frame, otherwise null.
     */
    public final String url;

    /**
     * @hide
     *
     * The time (in milliseconds) when the telemetry was last seen, or null if none was seen.
     */
    public final Long telemetryLastSeenMillis;

    /**
     * @hide
     *
     * The telemetry data, or null if none was seen.
     */
    public final EddystoneTelemetry telemetry;

    /**
     * The ephemeral id and what the cloud resolved it to if this is an EID frame, otherwise null.
     */
    public final EddystoneEID eid;

    /**
     * @hide
     */
    public Eddystone(MacAddress macAddress, int calibratedTxPower, int rssi, String namespace, String instance, String url, Long telemetryLastSeenMillis, EddystoneTelemetry telemetry, EddystoneEID eid) {
        // The MAC address is the only field that must be present; equals and hashCode call it
        // without a null check.
        this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
        this.calibratedTxPower = calibratedTxPower;
        this.rssi = rssi;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.telemetryLastSeenMillis = telemetryLastSeenMillis;
        this.telemetry = telemetry;
        this.eid = eid;
    }

    /**
     * The frame kind; a UID or URL frame merged with telemetry stays UID or URL.
     */
    @Override
    public PacketType getPacketType() {
        if (eid != null) {
            return PacketType.EDDYSTONE_EID;
        } else if (url != null) {
            return PacketType.EDDYSTONE_URL;
        } else if (namespace != null || instance != null) {
            return PacketType.EDDYSTONE_UID;
        } else if (telemetry != null) {
            return PacketType.EDDYSTONE_TELEMETRY;
        }
        return PacketType.EDDYSTONE_GENERAL;
    }

    /**
     * One beacon sends several frame kinds; each kind is tracked on its own.
     */
    @Override
    public String getUniqueKey() {
        return macAddress.toHexString() + ":" + getPacketType();
    }

    /**
     * @return true if this is a UID packet
     */
    public boolean isUid() {
        // Agrees with getPacketType; EID frames and telemetry-only instances whose namespace and
        // instance are null do not count as UID.
        return getPacketType() == PacketType.EDDYSTONE_UID;
    }

    /**
     * @return true if this is a URL packet
     */
    public boolean isUrl() {
        return url != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Eddystone eddystone = (Eddystone) o;

        // Identity is the MAC address plus namespace, instance and URL; RSSI, TX power and
        // telemetry are ignored, so two sightings of one beacon at different signal strengths are
        // equal.
        if (!macAddress.equals(eddystone.macAddress))
            return false;
        if (namespace != null ? !namespace.equals(eddystone.namespace) : eddystone.namespace != null)
            return false;
        if (instance != null ? !instance.equals(eddystone.instance) : eddystone.instance != null)
            return false;
        if (eid != null ? !eid.equals(eddystone.eid) : eddystone.eid != null)
            return false;
        return url != null ? url.equals(eddystone.url) : eddystone.url == null;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, keeping equal instances' hash codes equal.
        int result = macAddress.hashCode();
        result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
        result = 31 * result + (instance != null ? instance.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (eid != null ? eid.hashCode() : 0);
        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match the order of reads in CREATOR field by field, or the
        // fields are restored shifted.
        dest.writeValue(this.macAddress);
        dest.writeInt(this.calibratedTxPower);
        dest.writeInt(this.rssi);
        dest.writeString(this.namespace);
        dest.writeString(this.instance);
        dest.writeString(this.url);
        // The nullable Long is written as Serializable so that null survives the round trip, which
        // writeLong could not express.
        dest.writeSerializable(this.telemetryLastSeenMillis);
        dest.writeParcelable(this.telemetry, flags);
        dest.writeParcelable(this.eid, flags);
    }

    public static final Parcelable.Creator<Eddystone> CREATOR = new Parcelable.Creator<Eddystone>() {
        public Eddystone createFromParcel(Parcel source) {
            // This loader belongs to the anonymous Creator class and is used to restore the nested
            // telemetry parcelable.
            ClassLoader classLoader = getClass().getClassLoader();

            return new Eddystone((MacAddress) source.readValue(MacAddress.class.getClassLoader()),
                                 source.readInt(), source.readInt(), source.readString(),
                                 source.readString(), source.readString(),
                                 (Long) source.readSerializable(),
                                 (EddystoneTelemetry) source.readParcelable(classLoader),
                                 (EddystoneEID) source.readParcelable(classLoader));
        }

        public Eddystone[] newArray(int size) {
            return new Eddystone[size];
        }
    };

    @Override
    public String toString() {
        // Telemetry fields are left out of this text.
        return "Eddystone{" +
                "macAddress='" + macAddress + '\'' +
                ", calibratedTxPower=" + calibratedTxPower +
                ", rssi=" + rssi +
                ", namespace='" + namespace + '\'' +
                ", instance='" + instance + '\'' +
                ", url='" + url + '\'' +
                ", eid=" + eid +
                '}';
    }
}
