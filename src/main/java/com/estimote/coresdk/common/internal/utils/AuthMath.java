package com.estimote.coresdk.common.internal.utils;

import com.estimote.coresdk.recognition.utils.MacAddress;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * The arithmetic of the two-step key exchange with a device that has no cloud authorization.
 *
 * <p>Both sides pick a random unsigned 32-bit secret and send each other
 * {@link #firstStepSecret(long)} of it, a Diffie-Hellman step modulo the prime 2^32 - 5. Each side
 * then gets the same shared value from its own secret and the other's first step, and sends
 * {@link #secondStepSecret(long, long, MacAddress, byte[])}: the first 16 bytes of
 * HMAC-SHA256 under the fixed key over that shared value (4 bytes, little-endian) followed by the
 * device's address bytes. The call is symmetric, so a device side computes the vector it expects
 * with the same method.
 */
public final class AuthMath {

    /** The key of firmware before 3.0, and of nearables. */
    public static final byte[] FIXED_KEY = ByteString.decodeHex("9292EC62FBE31112940E3536B14D58B3").toByteArray();

    /** The key of firmware 3.0 and later. */
    public static final byte[] NEW_FIXED_KEY = ByteString.decodeHex("356F21B57E9C5462F950B55AC5E805CA").toByteArray();

    /**
     * 2^32 - 5 = 4294967291, so every power taken modulo it fits in an unsigned 32-bit value.
     */
    private static final BigInteger PRIME = BigInteger.valueOf(4294967291L);
    private static final BigInteger GENERATOR = BigInteger.valueOf(5);
    private static final int VECTOR_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    private AuthMath() {
    }

    /** A random value from 0 to 2^32 - 1. */
    public static long randomUnsignedInt() {
        // The mask reads the signed int as unsigned, so -1 becomes 4294967295 and the result is
        // never negative.
        return random.nextInt() & 0xFFFFFFFFL;
    }

    /** GENERATOR^secret mod PRIME, as the bits of an unsigned 32-bit value. */
    public static int firstStepSecret(long secret) {
        // intValue keeps the low 32 bits, so results above 2^31 - 1 come back negative; 4294967290
        // is returned as -6.
        return GENERATOR.modPow(BigInteger.valueOf(secret), PRIME).intValue();
    }

    /**
     * @param secret      this side's secret
     * @param otherFirst  the other side's first step, read as an unsigned 32-bit value
     * @param macAddress  the device's address
     * @param key         {@link #FIXED_KEY} or {@link #NEW_FIXED_KEY}
     */
    public static byte[] secondStepSecret(long secret, long otherFirst, MacAddress macAddress, byte[] key) {
        // Masking undoes that sign, so the int from firstStepSecret and its unsigned long give the
        // same base; -6 is read as 4294967290 again.
        int shared = BigInteger.valueOf(otherFirst & 0xFFFFFFFFL).modPow(BigInteger.valueOf(secret), PRIME).intValue();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Little-endian, low byte first: 0x0A0B0C0D is fed as 0D 0C 0B 0A. Both sides must use
            // this order to get equal vectors.
            mac.update(new byte[]{(byte) shared, (byte) (shared >> 8), (byte) (shared >> 16), (byte) (shared >> 24)});
            mac.update(macAddress.toBytes());
            // Keeps the first 16 of the 32 HMAC bytes.
            return Arrays.copyOf(mac.doFinal(), VECTOR_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
