/*
 * Description of a Mirror region that can cross process boundaries as a Parcelable. The identifier
 * and device id are written and read in that order. A null device id stays null through the round
 * trip, and region matching treats it as every mirror.
 */
package com.estimote.coresdk.observation.region.mirror;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.Region;
import com.estimote.coresdk.recognition.utils.DeviceId;

/**
 * The Mirror devices a client ranges or monitors: the one with this device id, or every one when
 * the id is null.
 */
public class MirrorRegion implements Region, Parcelable {

    private final String identifier;
    private final DeviceId deviceId;

    public MirrorRegion(String identifier, DeviceId deviceId) {
        // A null identifier throws NullPointerException, also when a region is unparcelled.
        this.identifier = Preconditions.checkNotNull(identifier, "identifier == null");
        this.deviceId = deviceId;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "MirrorRegion{identifier='" + identifier + "', deviceId=" + deviceId + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        // writeParcelable also writes a null, so a region covering every mirror is still null
        // after reading.
        dest.writeParcelable(deviceId, flags);
    }

    public static final Parcelable.Creator<MirrorRegion> CREATOR = new Parcelable.Creator<MirrorRegion>() {
        @Override
        public MirrorRegion createFromParcel(Parcel source) {
            // DeviceId's own class loader is passed so that readParcelable can find DeviceId's
            // CREATOR.
            return new MirrorRegion(source.readString(), (DeviceId) source.readParcelable(DeviceId.class.getClassLoader()));
        }

        @Override
        public MirrorRegion[] newArray(int size) {
            return new MirrorRegion[size];
        }
    };
}
