package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.cloud.google.ProximityBeaconCloud;
import com.estimote.coresdk.cloud.google.model.Beacons;

/**
 * An Eddystone ephemeral id, with the beacon the Proximity Beacon API resolved it to (null when it
 * knew none).
 */
public class EddystoneEID implements Parcelable {

    /** The ephemeral id as broadcast, in hex. */
    public final String ephemeralId;

    /**
     * Null when the cloud resolved no beacon. It takes no part in equals or hashCode.
     */
    public final Beacons.BeaconInfo beaconInfo;

    public EddystoneEID(String ephemeralId, Beacons.BeaconInfo beaconInfo) {
        this.ephemeralId = ephemeralId;
        this.beaconInfo = beaconInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ephemeral id counts, so the same id with different beaconInfo compares equal.
        // ephemeralId must be non-null here and in hashCode.
        return this == o || (o instanceof EddystoneEID && ephemeralId.equals(((EddystoneEID) o).ephemeralId));
    }

    @Override
    public int hashCode() {
        return ephemeralId.hashCode();
    }

    @Override
    public String toString() {
        return "EddystoneEID{ephemeralId='" + ephemeralId + "', beaconName="
                + (beaconInfo != null ? beaconInfo.beaconName : null) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The cloud's model is not Parcelable; it travels as the JSON it came in. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ephemeralId);
        // A null beaconInfo is written as a null string, and createFromParcel turns a null string
        // back into null.
        dest.writeString(beaconInfo != null ? ProximityBeaconCloud.createCommonGsonAdapter().toJson(beaconInfo) : null);
    }

    public static final Parcelable.Creator<EddystoneEID> CREATOR = new Parcelable.Creator<EddystoneEID>() {
        @Override
        public EddystoneEID createFromParcel(Parcel source) {
            // Read in write order: the id first, then the JSON.
            String ephemeralId = source.readString();
            String beaconInfo = source.readString();
            return new EddystoneEID(ephemeralId, beaconInfo != null
                    ? ProximityBeaconCloud.createCommonGsonAdapter().fromJson(beaconInfo, Beacons.BeaconInfo.class) : null);
        }

        @Override
        public EddystoneEID[] newArray(int size) {
            return new EddystoneEID[size];
        }
    };
}
