package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import okio.ByteString;

/**
 * A device's identifier: its bytes as broadcast, or as the cloud writes them in hex. Two ids are
 * equal when their bytes are.
 */
public class DeviceId implements Parcelable {

    private final byte[] bytes;

    private DeviceId(byte[] bytes) {
        this.bytes = bytes;
    }

    public static DeviceId fromBytes(byte[] bytes) {
        return new DeviceId(bytes.clone());
    }

    public static DeviceId fromBytes(byte[] bytes, int offset, int length) {
        return new DeviceId(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** Reads hex digits of either case, e.g. "0a1b2c…". */
    public static DeviceId fromString(String hex) {
        return new DeviceId(ByteString.decodeHex(hex).toByteArray());
    }

    /** A copy of the bytes; changing it leaves the id as it is. */
    public byte[] toBytes() {
        return bytes.clone();
    }

    /** Lower-case hex digits, the form the cloud uses. */
    public String toHexString() {
        return ByteString.of(bytes).hex();
    }

    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DeviceId && Arrays.equals(bytes, ((DeviceId) o).bytes));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    public static final Parcelable.Creator<DeviceId> CREATOR = new Parcelable.Creator<DeviceId>() {
        @Override
        public DeviceId createFromParcel(Parcel source) {
            return new DeviceId(source.createByteArray());
        }

        @Override
        public DeviceId[] newArray(int size) {
            return new DeviceId[size];
        }
    };
}
