/*
 * Tests the AuthMath key exchange: each side turns its random value into a first-step secret, then
 * combines its own value with the other side's first-step secret, the MAC and a fixed key. The
 * result is a 16-byte vector that matches across the two sides only when both use the same key.
 */
package com.estimote.coresdk.common.internal.utils;

import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AuthMathTest {

    private static final MacAddress MAC = MacAddress.fromString("D0:0F:AB:12:34:56");

    @Test
    public void bothSidesOfTheExchangeDeriveTheSameVectorOnlyUnderTheSameKey() {
        long phone = AuthMath.randomUnsignedInt();
        long device = 0xF00DCAFEL; // above 2^31: read back as an unsigned 32-bit value
        // Masking with 0xFFFFFFFFL keeps only the low 32 bits, so the secret handed to the other
        // side lies in 0..2^32-1.
        long phoneFirst = AuthMath.firstStepSecret(phone) & 0xFFFFFFFFL;
        long deviceFirst = AuthMath.firstStepSecret(device) & 0xFFFFFFFFL;

        byte[] sent = AuthMath.secondStepSecret(phone, deviceFirst, MAC, AuthMath.NEW_FIXED_KEY);

        assertEquals(16, sent.length);
        assertArrayEquals(sent, AuthMath.secondStepSecret(device, phoneFirst, MAC, AuthMath.NEW_FIXED_KEY));
        // The same inputs under FIXED_KEY must give a different vector than under NEW_FIXED_KEY.
        assertFalse(java.util.Arrays.equals(sent, AuthMath.secondStepSecret(device, phoneFirst, MAC, AuthMath.FIXED_KEY)));
    }
}
