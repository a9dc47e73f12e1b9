// Stand-in for the bundled copy of the platform's byte helpers (android_21.ByteUtils), which no
// registry serves: only the members the SDK calls, written from their call sites.
package com.estimote.coresdk.repackaged.android_21;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** Sign-extends the lowest {@code bitSize} bits of {@code value} (two's complement). */
    public static int unsignedToSigned(int value, int bitSize) {
        int shift = 32 - bitSize;
        return (value << shift) >> shift;
    }

    /**
     * {@code value} as the little-endian bytes of a BluetoothGattCharacteristic FORMAT_* type
     * (e.g. FORMAT_UINT8 = 17, FORMAT_UINT16 = 18, FORMAT_UINT32 = 20, FORMAT_SINT8 = 33), whose
     * low four bits give the byte count.
     */
    public static byte[] toByteArray(int value, int formatType) {
        byte[] bytes = new byte[formatType & 0xF];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
