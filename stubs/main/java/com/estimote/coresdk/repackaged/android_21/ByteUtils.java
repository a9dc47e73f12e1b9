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
}
