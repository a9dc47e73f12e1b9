package com.estimote.coresdk.observation.region.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A region of beacons in secure mode: they broadcast one of the secure UUIDs, and the cloud
 * resolves each to its own UUID, major and minor, which the region matches.
 */
public class SecureBeaconRegion extends BeaconRegion {

    /**
     * Parcels through BeaconRegion.writeToParcel and has no fields of its own.
     */
    public SecureBeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        super(identifier, proximityUUID, major, minor);
    }

    /**
     * Without this creator, unparcelling would return a plain BeaconRegion. It reads the inherited
     * layout and rewraps the fields.
     */
    public static final Parcelable.Creator<SecureBeaconRegion> CREATOR = new Parcelable.Creator<SecureBeaconRegion>() {
        @Override
        public SecureBeaconRegion createFromParcel(Parcel source) {
            BeaconRegion region = BeaconRegion.CREATOR.createFromParcel(source);
            return new SecureBeaconRegion(region.getIdentifier(), region.getProximityUUID(), region.getMajor(), region.getMinor());
        }

        @Override
        public SecureBeaconRegion[] newArray(int size) {
            return new SecureBeaconRegion[size];
        }
    };
}
