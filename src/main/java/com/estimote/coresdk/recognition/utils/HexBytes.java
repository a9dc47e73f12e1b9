package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import okio.ByteString;

/**
 * What DeviceId and MacAddress share: a value made of bytes, written as hex digits; two values of
 * the same class are equal when their bytes are.
 */
abstract class HexBytes implements Parcelable {

    /**
     * Shared with the subclasses and never copied here. The subclass factories and Parcel reads
     * supply fresh arrays.
     */
    final byte[] bytes;

    HexBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A copy of the bytes; changing it leaves this value as it is. */
    public byte[] toBytes() {
        return bytes.clone();
    }

    /** Lower-case hex digits without separators, the form the cloud uses. */
    public String toHexString() {
        return ByteString.of(bytes).hex();
    }

    @Override
    public boolean equals(Object o) {
        // Because of the class check, a DeviceId and a MacAddress holding the same bytes are not
        // equal.
        return this == o || (o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((HexBytes) o).bytes));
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
        // The length is written with the bytes, and the subclass CREATORs read both back with
        // createByteArray.
        dest.writeByteArray(bytes);
    }
}
