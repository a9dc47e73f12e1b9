/*
 * Converts between the raw byte arrays of a beacon's settings and typed values such as power,
 * interval, IDs, scheme and URL. Each constant implements DeviceProperty.Converter: fromBytes
 * decodes, toBytes(prevBytes, value) encodes, and isValid pairs with expectFormatMessage, which
 * describes the accepted format. The power-mode, scheme and conditional-broadcasting converters
 * change single bits inside prevBytes and return that same array, so prevBytes must already hold
 * the current bytes. The other converters build a new array and ignore prevBytes. Two-byte
 * integers are read little-endian through the private helpers at the bottom.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.Utils;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.internal.HashCode;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.regex.Pattern;

public class BeaconPropertyConverters {

    /**
     * The anchors and "+" require the whole string to be hex digits, so an empty string does not
     * match.
     */
    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    public static final DeviceProperty.Converter<BroadcastingPower> BROADCASTING_POWER = new DeviceProperty.Converter<BroadcastingPower>() {
        @Override
        public BroadcastingPower fromBytes(byte[] bytes) {
            // Only the first byte is read, as a signed dBm value.
            return BroadcastingPower.fromDbm(bytes[0]);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, BroadcastingPower value) {
            // prevBytes is ignored; the array is built from the enum's dBm value alone.
            return ByteUtils.toByteArray(value.powerInDbm, 17);
        }

        @Override
        public boolean isValid(BroadcastingPower value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Broadcasting power must one of values: -30, -20, -16, -12, -8, -4, 0, 4";
        }
    };

    public static final DeviceProperty.Converter<Integer> ADVERTISING_INTERVAL = new DeviceProperty.Converter<Integer>() {
        // The device stores the interval in units of 0.625 ms.
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Example: bytes {0xA0, 0x00} give 160 units, and 160 × 0.625 = 100 ms.
            return Math.round(getUnsignedInt16(bytes) * 0.625f);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            // The cast truncates: 100 ms gives 160 units, and 101 ms gives 161.6, stored as 161,
            // which reads back as round(100.625) = 101.
            int correctedInterval = (int) (value / 0.625);
            return ByteUtils.toByteArray(correctedInterval, 18);
        }

        @Override
        public boolean isValid(Integer value) {
            // The null check comes first so that the comparisons never unbox null; both bounds are
            // inclusive.
            return value != null && 100 <= value && value <= 2000;
        }

        @Override
        public String expectFormatMessage() {
            return "Advertising interval needs to be between 100 and 2000ms.";
        }
    };

    public static final DeviceProperty.Converter<Integer> MAJOR_MINOR = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Decoded with the same little-endian helper, e.g. {0x39, 0x30} gives 0x3039 = 12345.
            return getUnsignedInt16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 18);
        }

        @Override
        public boolean isValid(Integer value) {
            // Zero is rejected; 0xffff is the largest value that fits in the unsigned 16 bits that
            // fromBytes reads.
            return value != null && 1 <= value && value <= 0xffff;
        }

        @Override
        public String expectFormatMessage() {
            return "Major/minor must be between [1..65535]";
        }
    };

    public static final DeviceProperty.Converter<String> PROXIMITY_UUID = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            return HashCode.fromBytes(bytes).toString();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // Dashes are stripped and letters lowercased before parsing, so both dashed and
            // uppercase input are accepted.
            return HashCode.fromString(value.replaceAll("-", "").toLowerCase()).asBytes();
        }

        @Override
        public boolean isValid(String value) {
            // Validity is only whether Utils.normalizeProximityUUID throws; its result is
            // discarded, and any exception counts as invalid.
            try {
                Utils.normalizeProximityUUID(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String expectFormatMessage() {
            return "Proximity UUID must be 32 characters without dashes";
        }
    };

    // Power mode flags live in byte 1: bit 0 is basic power mode, bit 1 is smart power mode.
    public static final DeviceProperty.Converter<Boolean> BASIC_POWER_MODE = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[1] & (1 << 0)) == (1 << 0);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            // The array is changed in place, so every other bit of byte 1 and every other byte
            // keep their current values.
            if (value) {
                prevBytes[1] |= (1 << 0);
            } else {
                // Clears only bit 0, e.g. 0x03 becomes 0x02.
                prevBytes[1] &= ~(1 << 0);
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(Boolean value) {
            // Rejecting null matters because toBytes unboxes the value in its if test.
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Basic power mode is either enabled or disabled";
        }
    };

    public static final DeviceProperty.Converter<Boolean> SMART_POWER_MODE = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[1] & (1 << 1)) == (1 << 1);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            // Sets only bit 1, e.g. 0x01 becomes 0x03 when smart power mode is turned on.
            if (value) {
                prevBytes[1] |= (1 << 1);
            } else {
                prevBytes[1] &= ~(1 << 1);
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(Boolean value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Smart power mode is either enabled or disabled";
        }
    };

    public static final DeviceProperty.Converter<BroadcastingScheme> BROADCASTING_SCHEME = new DeviceProperty.Converter<BroadcastingScheme>() {
        @Override
        public BroadcastingScheme fromBytes(byte[] bytes) {
            // Only the low two bits of byte 3 carry the scheme, e.g. 0x06 & 0x03 = 0x02 gives
            // EDDYSTONE_URL. The unused pattern 0x03 falls back to ESTIMOTE_DEFAULT.
            switch (bytes[3] & 0x03) {
                case 0x00:
                    return BroadcastingScheme.ESTIMOTE_DEFAULT;
                case 0x01:
                    return BroadcastingScheme.EDDYSTONE_UID;
                case 0x02:
                    return BroadcastingScheme.EDDYSTONE_URL;
                default:
                    return BroadcastingScheme.ESTIMOTE_DEFAULT;
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, BroadcastingScheme value) {
            // Clearing the two scheme bits first lets the new scheme replace the old one while the
            // upper six bits stay, e.g. 0x07 becomes 0x04, then 0x06 for EDDYSTONE_URL.
            prevBytes[3] &= 0xfc;
            if (value == BroadcastingScheme.ESTIMOTE_DEFAULT) {
                // ORing 0x00 changes nothing; the default scheme is encoded by the bits cleared
                // above.
                prevBytes[3] |= 0x00;
            }
            else if (value == BroadcastingScheme.EDDYSTONE_UID) {
                prevBytes[3] |= 0x01;
            }
            else if (value == BroadcastingScheme.EDDYSTONE_URL) {
                prevBytes[3] |= 0x02;
            }
            else {
                // Reached for any other value, including null. By then the two low bits of
                // prevBytes[3] have already been cleared.
                throw new RuntimeException("Broadcasting Scheme must be ESTIMOTE_DEFAULT, EDDYSTONE_UID or EDDYSTONE_URL");
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(BroadcastingScheme value) {
            // The accepted set matches exactly the three branches in toBytes, so a value that
            // passes here never reaches the exception.
            return value == BroadcastingScheme.ESTIMOTE_DEFAULT ||
                   value == BroadcastingScheme.EDDYSTONE_UID ||
                   value == BroadcastingScheme.EDDYSTONE_URL;
        }

        @Override
        public String expectFormatMessage() {
            return "Packet type must be one of the enum values: ESTIMOTE_DEFAULT, EDDYSTONE_UID, EDDYSTONE_URL";
        }
    };

    public static final DeviceProperty.Converter<String> EDDYSTONE_NAMESPACE = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            // The bytes pass through EstimoteService.reverseBytes before hex encoding. toBytes
            // applies the same call after parsing, so the two directions mirror each other.
            return ByteString.of(EstimoteService.reverseBytes(bytes)).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return EstimoteService.reverseBytes(HashCode.fromString(value.toLowerCase()).asBytes());
        }

        @Override
        public boolean isValid(String value) {
            // 20 hex characters parse to a 10-byte namespace.
            return value.length() == 20 && isHexadecimal(value);
        }

        @Override
        public String expectFormatMessage() {
            return "Namespace needs to be 20 hex characters";
        }
    };

    public static final DeviceProperty.Converter<String> EDDYSTONE_INSTANCE = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            return ByteString.of(EstimoteService.reverseBytes(bytes)).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return EstimoteService.reverseBytes(HashCode.fromString(value.toLowerCase()).asBytes());
        }

        @Override
        public boolean isValid(String value) {
            // 12 hex characters parse to a 6-byte instance.
            return value.length() == 12 && isHexadecimal(value);
        }

        @Override
        public String expectFormatMessage() {
            return "Instance needs to be 12 hex characters";
        }
    };

    public static final DeviceProperty.Converter<String> EDDYSTONE_URL = new DeviceProperty.Converter<String>() {
        // The first byte is the encoded URL scheme, the rest is the encoded URL body.
        @Override
        public String fromBytes(byte[] bytes) {
            // The copy skips the scheme byte. An empty array makes the length -1, and the array
            // creation throws NegativeArraySizeException.
            byte[] urlBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, urlBytes, 0, bytes.length - 1);
            // The scheme prefix decoded from byte 0 is joined to the decoded body to form the full
            // URL.
            return EddystoneUtils.urlScheme(bytes[0]) + EddystoneUtils.encodedUrl(urlBytes, 0);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // prevBytes is ignored; the whole value is rebuilt from the URL string.
            return EddystoneUtils.urlToBytes(value);
        }

        @Override
        public boolean isValid(String value) {
            // The encoding is run only to see whether it throws IllegalArgumentException; its
            // bytes are discarded, and any other exception propagates.
            try {
                EddystoneUtils.urlToBytes(value);
            } catch(IllegalArgumentException exception) {
                return false;
            }

            return true;
        }

        @Override
        public String expectFormatMessage() {
            return "URL cannot be bigger than 17 bytes.";
        }
    };

    private static int unsignedByteToInt(byte b) {
        // Masking undoes sign extension, e.g. (byte) 0xA0 is -96 as a byte but 160 here.
        return b & 0xff;
    }

    private static boolean isHexadecimal(String value) {
        return HEXADECIMAL_PATTERN.matcher(value).matches();
    }

    // Little-endian unsigned 16-bit value from the first two bytes.
    private static int getUnsignedInt16(byte[] bytes) {
        // Example: {0x40, 0x06} gives 0x40 + (0x06 << 8) = 64 + 1536 = 1600.
        return unsignedByteToInt(bytes[0]) + (unsignedByteToInt(bytes[1]) << 8);
    }

    public static DeviceProperty.Converter<ConditionalBroadcasting> CONDITIONAL_BROADCASTING = new DeviceProperty.Converter<ConditionalBroadcasting>() {
        @Override
        public ConditionalBroadcasting fromBytes(byte[] bytes) {
            // Bit 0 is the accelerometer flag and bit 2 is the flip-to-sleep flag. Only when both
            // are set does the result read FLIP_TO_SLEEP; every other combination reads OFF.
            boolean accelerometerOn = (bytes[0] & 0x01) == 0x01;
            boolean flipToSleepOn = (bytes[0] & 0x04) == 0x04;
            return accelerometerOn && flipToSleepOn ? ConditionalBroadcasting.FLIP_TO_SLEEP : ConditionalBroadcasting.OFF;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, ConditionalBroadcasting value) {
        if (value == ConditionalBroadcasting.OFF) {
            // OFF clears only bit 2 and leaves the accelerometer bit as it was. That bit alone
            // still reads back as OFF, e.g. 0x05 becomes 0x01.
            prevBytes[0] &= 0xfb;
        } else {
            // Any value other than OFF, including null, sets both bit 0 and bit 2, so it reads
            // back as FLIP_TO_SLEEP.
            prevBytes[0] |= 0x01 | 0x04;
        }
        return prevBytes;
    }

        @Override
        public boolean isValid(ConditionalBroadcasting value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Conditional broadcasting must be one of the enum values of ConditionalBroadcasting";
        }
    };

}
