package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import okio.ByteString;

/**
 * A device's Bluetooth address. Android writes it "AA:BB:CC:DD:EE:FF", the cloud as hex digits
 * without separators; both read back to the same bytes. Two addresses are equal when their bytes
 * are.
 */
public class MacAddress implements Parcelable {

    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    public static MacAddress fromBytes(byte[] bytes) {
        return new MacAddress(bytes.clone());
    }

    /** Reads hex digits of either case, with or without ':' between the bytes. */
    public static MacAddress fromString(String address) {
        return new MacAddress(ByteString.decodeHex(address.replace(":", "")).toByteArray());
    }

    /** A copy of the bytes; changing it leaves the address as it is. */
    public byte[] toBytes() {
        return bytes.clone();
    }

    /** Lower-case hex digits without separators, the form the cloud uses. */
    public String toHexString() {
        return ByteString.of(bytes).hex();
    }

    /** Upper-case, ':' between the bytes, the form Android's BluetoothAdapter takes. */
    public String toStandardString() {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return toStandardString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes));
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

    public static final Parcelable.Creator<MacAddress> CREATOR = new Parcelable.Creator<MacAddress>() {
        @Override
        public MacAddress createFromParcel(Parcel source) {
            return new MacAddress(source.createByteArray());
        }

        @Override
        public MacAddress[] newArray(int size) {
            return new MacAddress[size];
        }
    };
}
