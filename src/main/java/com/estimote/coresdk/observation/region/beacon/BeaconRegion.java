/*
 * Immutable description of an iBeacon region that can cross process boundaries as a Parcelable.
 * Only the identifier is required; the UUID, major and minor may each be null. writeToParcel and
 * CREATOR must handle the fields in the same order: identifier, UUID, major, minor.
 */
package com.estimote.coresdk.observation.region.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.Region;

import java.util.UUID;

/**
 * The iBeacons a client ranges or monitors: those with this proximity UUID, major and minor. A
 * null UUID, major or minor matches any value.
 */
public class BeaconRegion implements Region, Parcelable {

    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        // A null identifier throws NullPointerException here, also when a region is read back from
        // a parcel.
        this.identifier = Preconditions.checkNotNull(identifier, "identifier == null");
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        // getSimpleName lets a subclass print its own name, e.g.
        // SecureBeaconRegion{identifier='a', ...}.
        return getClass().getSimpleName() + "{identifier='" + identifier + "', proximityUUID=" + proximityUUID
                + ", major=" + major + ", minor=" + minor + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        // writeSerializable and writeValue both accept null, so wildcard fields survive the round
        // trip as null.
        dest.writeSerializable(proximityUUID);
        dest.writeValue(major);
        dest.writeValue(minor);
    }

    /**
     * SecureBeaconRegion's CREATOR reads through this one, so a change in field order here affects
     * both classes.
     */
    public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            // writeValue tags each Integer or null with its type, so readValue needs no class
            // loader for these two fields.
            return new BeaconRegion(source.readString(), (UUID) source.readSerializable(),
                    (Integer) source.readValue(null), (Integer) source.readValue(null));
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
