package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import okio.ByteString;

/**
 * A device's Bluetooth address. Android writes it "AA:BB:CC:DD:EE:FF", the cloud as hex digits
 * without separators; both read back to the same bytes.
 */
public class MacAddress extends HexBytes {

    private MacAddress(byte[] bytes) {
        super(bytes);
    }

    public static MacAddress fromBytes(byte[] bytes) {
        return new MacAddress(bytes.clone());
    }

    /** Reads hex digits of either case, with or without ':' between the bytes. */
    public static MacAddress fromString(String address) {
        // For example, "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" both give the same six bytes.
        return new MacAddress(ByteString.decodeHex(address.replace(":", "")).toByteArray());
    }

    /** Upper-case, ':' between the bytes, the form Android's BluetoothAdapter takes. */
    public String toStandardString() {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // A ':' goes only between bytes, so an empty address prints "".
            if (builder.length() > 0) {
                builder.append(':');
            }
            // %X prints a negative byte as unsigned, so byte -1 gives "FF" and 0x0A gives "0A".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return toStandardString();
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
