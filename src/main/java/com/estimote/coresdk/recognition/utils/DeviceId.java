package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import okio.ByteString;

/**
 * A device's identifier: its bytes as broadcast, or as the cloud writes them in hex.
 */
public class DeviceId extends HexBytes {

    private DeviceId(byte[] bytes) {
        super(bytes);
    }

    public static DeviceId fromBytes(byte[] bytes) {
        // HexBytes keeps the array it is given, so cloning stops later changes by the caller from
        // altering this id.
        return new DeviceId(bytes.clone());
    }

    public static DeviceId fromBytes(byte[] bytes, int offset, int length) {
        // Copies bytes offset to offset + length - 1. For example, offset 2 with length 4 copies
        // bytes 2 to 5. Past the end of the array the copy is padded with zeros.
        return new DeviceId(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** Reads hex digits of either case, e.g. "0a1b2c…". */
    public static DeviceId fromString(String hex) {
        // decodeHex rejects an odd number of digits.
        return new DeviceId(ByteString.decodeHex(hex).toByteArray());
    }

    @Override
    public String toString() {
        return toHexString();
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
