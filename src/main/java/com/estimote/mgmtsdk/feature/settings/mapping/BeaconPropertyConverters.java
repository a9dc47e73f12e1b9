/*
 * Converts beacon settings between the raw bytes of a characteristic and typed values. Each
 * constant is a DeviceProperty.Converter: fromBytes decodes a read, isValid screens a value before
 * a write, toBytes encodes it, and expectFormatMessage explains a rejected value. Multi-byte
 * numbers are little-endian, decoded by the private helpers in the middle of the class. Several
 * settings are single bits inside a byte array, so their toBytes edit prevBytes in place and
 * return it, and must be given the current bytes or the other bits are lost. Read-only and
 * write-only settings throw UnsupportedOperationException from the unused direction.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.recognition.internal.parsers.EddystoneParser;
import com.estimote.coresdk.repackaged.android_21.ByteUtils;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteService;
import com.estimote.mgmtsdk.feature.settings.api.MotionState;
import com.google.common.hash.HashCode;
import okio.ByteString;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class BeaconPropertyConverters {

    /**
     * One byte holding the power in dBm; toBytes ignores prevBytes and writes just that byte.
     */
    public static final DeviceProperty.Converter<BroadcastingPower> BROADCASTING_POWER = new DeviceProperty.Converter<BroadcastingPower>() {
        @Override
        public BroadcastingPower fromBytes(byte[] bytes) {
            // Java bytes are signed, so a stored 0xF0 reaches fromDbm as -16 and 0x04 as 4.
            return BroadcastingPower.fromDbm(bytes[0]);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, BroadcastingPower value) {
            return ByteUtils.toByteArray(value.powerInDbm, BluetoothGattCharacteristic.FORMAT_UINT8);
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
        @Override
        public Integer fromBytes(byte[] bytes) {
            // device stores the interval in units of 0.625 ms
            return Math.round(getUnsignedInt16(bytes) * 0.625F);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer advertisingInterval) {
            // Divides into 0.625 ms units and truncates: 100 ms gives 160 and 2000 ms gives 3200
            // exactly, while 101 ms gives 161.6, stored as 161, which fromBytes turns back into
            // Math.round(100.625) = 101.
            int correctedInterval = (int) (advertisingInterval / 0.625);
            return ByteUtils.toByteArray(correctedInterval, BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Integer value) {
            // The 100 to 2000 ms bounds become 160 to 3200 device units in toBytes.
            return value != null && 100 <= value && value <= 2000;
        }

        @Override
        public String expectFormatMessage() {
            return "Advertising advertisingInterval needs to be between 100 and 2000ms.";
        }
    };

    public static final DeviceProperty.Converter<Integer> MAJOR_MINOR = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Little-endian, so bytes {0x39, 0x30} read as 0x3039 = 12345.
            return getUnsignedInt16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Integer value) {
            // Zero is refused; 65535 is the largest value two unsigned bytes can hold.
            return value != null && 1 <= value && value <= 65535;
        }

        @Override
        public String expectFormatMessage() {
            return "Major/minor must be between [1..65535]";
        }
    };

    public static final DeviceProperty.Converter<UUID> UUID_CONVERTER = new DeviceProperty.Converter<UUID>() {
        @Override
        public UUID fromBytes(byte[] bytes) {
            // uuidStringFromBytes groups the bytes in stored order, so no reversal happens here,
            // unlike the Eddystone namespace and instance converters.
            return UUID.fromString(uuidStringFromBytes(bytes));
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, UUID value) {
            // Removing the dashes leaves 32 hex digits, which Guava's HashCode.fromString parses
            // two at a time into 16 bytes, in the same order fromBytes reads them.
            return HashCode.fromString(value.toString().replaceAll("-", "")).asBytes();
        }

        @Override
        public boolean isValid(UUID value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "UUID must be 32 characters without dashes";
        }
    };

    /**
     * Bit 0 of byte 1; toBytes sets or clears just that bit, so prevBytes[1] = 0x03 written with
     * false becomes 0x02 and the smart power bit survives.
     */
    public static final DeviceProperty.Converter<Boolean> BASIC_POWER_MODE = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[1] & 1) == 1;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            if (value) {
                prevBytes[1] |= 0x01;
            } else {
                prevBytes[1] &= (0xfe);
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(Boolean value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Basic power mode is either enabled or disabled";
        }
    };

    /**
     * Bit 1 of byte 1, next to the basic power bit; the 0xfd mask clears only this bit, turning
     * 0x03 into 0x01 for false.
     */
    public static final DeviceProperty.Converter<Boolean> SMART_POWER_MODE = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[1] & 2) == 2;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            if (value) {
                prevBytes[1] |= 0x02;
            } else {
                prevBytes[1] &= (0xfd);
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
            // Only the low two bits of byte 3 count; pattern 3, which toBytes never writes, reads
            // as ESTIMOTE_DEFAULT just like 0.
            switch (bytes[3] & 3) {
                case 0:
                    return BroadcastingScheme.ESTIMOTE_DEFAULT;
                case 1:
                    return BroadcastingScheme.EDDYSTONE_UID;
                case 2:
                    return BroadcastingScheme.EDDYSTONE_URL;
                default:
                    return BroadcastingScheme.ESTIMOTE_DEFAULT;
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, BroadcastingScheme value) {
            // Both scheme bits are cleared before the OR so the field is replaced, not merged;
            // without this, switching from URL (2) to UID (1) would leave 3.
            prevBytes[3] &= 0xfc;

            if (value == BroadcastingScheme.ESTIMOTE_DEFAULT) {
                // ESTIMOTE_DEFAULT is the cleared pattern, so this OR leaves the byte as cleared
                // above.
                prevBytes[3] |= 0x0;
            } else if (value == BroadcastingScheme.EDDYSTONE_UID) {
                prevBytes[3] |= 0x01;
            } else if (value == BroadcastingScheme.EDDYSTONE_URL) {
                prevBytes[3] |= 0x02;
            } else {
                // Any value other than the three handled above, null included, ends here, matching
                // what isValid refuses.
                throw new RuntimeException("Broadcasting Scheme must be ESTIMOTE_DEFAULT, EDDYSTONE_UID or EDDYSTONE_URL");
            }

            return prevBytes;
        }

        @Override
        public boolean isValid(BroadcastingScheme value) {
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
            // okio's hex output is lower case, the same case toBytes passes to the parser.
            return ByteString.of(EstimoteService.reverseBytes(bytes)).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // toLowerCase lets the upper-case digits that isValid accepts reach
            // HashCode.fromString as lower case; 20 digits give 10 bytes, which are reversed
            // before writing.
            return EstimoteService.reverseBytes(HashCode.fromString(value.toLowerCase()).asBytes());
        }

        @Override
        public boolean isValid(String value) {
            // The regex takes either case; 20 digits match the 10 bytes toBytes produces.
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
            // Twelve hex digits make the 6 bytes this property holds; toBytes and fromBytes work
            // as for the namespace.
            return value.length() == 12 && isHexadecimal(value);
        }

        @Override
        public String expectFormatMessage() {
            return "Instance needs to be 12 hex characters";
        }
    };

    /**
     * Stored as one scheme-code byte followed by the encoded URL.
     */
    public static final DeviceProperty.Converter<String> EDDYSTONE_URL = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] readBytes) {
            // An empty read gives an empty string instead of failing on readBytes[0].
            if (readBytes.length == 0) {
                return "";
            }
            // Byte 0 is the scheme code passed to EddystoneParser.urlScheme; the remaining bytes
            // form the encoded URL, decoded from offset 0 of this copy.
            byte[] urlBytes = new byte[readBytes.length - 1];
            System.arraycopy(readBytes, 1, urlBytes, 0, readBytes.length - 1);
            try {
                return EddystoneParser.urlScheme(readBytes[0]) + EddystoneParser.encodedUrl(urlBytes, 0);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String urlStr) {
            // Unlike the bit-field converters, prevBytes is ignored and the whole encoding is
            // replaced.
            return EddystoneParser.urlToBytes(urlStr);
        }

        @Override
        public boolean isValid(String value) {
            try {
                byte[] data = EddystoneParser.urlToBytes(value);
                // A URL that urlToBytes rejects with IllegalArgumentException is invalid;
                // otherwise its encoded form, as urlToBytes builds it, may be at most 17 bytes.
                return data.length <= 17;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }

        @Override
        public String expectFormatMessage() {
            return "URL cannot be bigger than 17 bytes and cannot be empty.";
        }
    };

    /**
     * HEXADECIMAL_PATTERN is declared further down, but static initialization finishes before
     * outside code can call a converter, so it is set by then; the + in the pattern makes an empty
     * string fail.
     */
    private static boolean isHexadecimal(String value) {
        return HEXADECIMAL_PATTERN.matcher(value).matches();
    }


    /**
     * Masks off sign extension, so byte -1 (0xFF) becomes 255 rather than -1.
     */
    private static int unsignedByteToInt(byte value) {
        return value & 0xff;
    }

    /**
     * Byte 0 is the low byte: {0x10, 0x27} gives 0x2710 = 10000.
     */
    private static int getUnsignedInt16(byte[] bytes) {
        return unsignedByteToInt(bytes[0]) +
                (unsignedByteToInt(bytes[1]) << 8);
    }

    /**
     * Same little-endian order over four bytes, byte 0 lowest.
     */
    private static long getUnsignedInt32(byte[] bytes) {
        return unsignedByteToInt(bytes[0]) +
                (unsignedByteToInt(bytes[1]) << 8) +
                (unsignedByteToInt(bytes[2]) << 16) +
                (unsignedByteToInt(bytes[3]) << 24);
    }

    /**
     * Shares byte 0 with ACCELEROMETER_ENABLED_CONVERTER (bit 0) and FLIP_TO_SLEEP_CONVERTER (bit
     * 2).
     */
    public static DeviceProperty.Converter<ConditionalBroadcasting> CONDITIONAL_BROADCASTING = new DeviceProperty.Converter<ConditionalBroadcasting>() {
        @Override
        public ConditionalBroadcasting fromBytes(byte[] bytes) {
            boolean accelerometerOn = (bytes[0] & 0x01) == 0x01;
            boolean flipToSleepOn = (bytes[0] & 0x04) == 0x04;
            // FLIP_TO_SLEEP needs both bits: 0x05 reads as FLIP_TO_SLEEP, while 0x01 or 0x04 alone
            // read as OFF.
            return accelerometerOn && flipToSleepOn ? ConditionalBroadcasting.FLIP_TO_SLEEP : ConditionalBroadcasting.OFF;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, ConditionalBroadcasting value) {
            if (value == ConditionalBroadcasting.OFF) {
                // OFF clears only the flip-to-sleep bit and leaves the accelerometer bit as it
                // was, so 0x07 becomes 0x03; any other value sets bits 0 and 2 together with 0x05.
                prevBytes[0] &= 0xfb;
            } else {
                prevBytes[0] |= 0x05;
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

    /**
     * Bit 2 of byte 0, the flip-to-sleep bit that CONDITIONAL_BROADCASTING sets together with the
     * accelerometer bit; the other bits are kept.
     */
    public static final DeviceProperty.Converter<Boolean> FLIP_TO_SLEEP_CONVERTER = BasicTypesConverters.bitFlipConverter(2);

    public static final DeviceProperty.Converter<Float> TEMPERATURE = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            // Fixed point with 8 fractional bits, little-endian: bytes {0x80, 0x19} give 0x1980 =
            // 6528, and 6528 / 256 = 25.5.
            int rawTemperature = getUnsignedInt16(bytes);
            int temperature = ByteUtils.unsignedToSigned(rawTemperature, 16);
            return temperature / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            throw new UnsupportedOperationException("Temperature is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && -30.0 <= value && value <= 200.0;
        }

        @Override
        public String expectFormatMessage() {
            return "Temperature value should be between -30 and 200 deg C";
        }
    };

    /**
     * Write-only: reading throws, and writes are snapped to quarter degrees before encoding.
     */
    public static final DeviceProperty.Converter<Float> TEMPERATURE_CALIBRATION = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            throw new UnsupportedOperationException("Temperature calibration is write-only");
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // Ensure that the temperature offset is a multiple of 0.25
            final float offset = Math.round(value / 0.25) * 0.25f;
            // truncate last 6 bits almost 0.24℃
            short shortOffset = (short) ((short) (offset * 256) & 0xFFC0);
            // For 21.3: 21.3 / 0.25 = 85.2 rounds to 85, so the offset is 21.25, and times 256
            // that is 5440 = 0x1540; its low six bits are already zero, so the mask keeps it, and
            // the short goes out as two bytes.
            return ByteUtils.toByteArray(shortOffset, BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && 5.0 <= value && value <= 45.0;
        }

        @Override
        public String expectFormatMessage() {
            return "Temperature calibration value should be between 5 and 45 deg C";
        }
    };

    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    /**
     * Bit 0 of byte 0, the bit CONDITIONAL_BROADCASTING also sets and tests, so disabling it here
     * makes that converter read OFF.
     */
    public static final DeviceProperty.Converter<Boolean> ACCELEROMETER_ENABLED_CONVERTER = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[0] & 1) == 1;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            // Sets or clears bit 0 only, leaving bit 2, which CONDITIONAL_BROADCASTING and
            // FLIP_TO_SLEEP_CONVERTER use.
            if (value) {
                prevBytes[0] |= 0x01;
            } else {
                prevBytes[0] &= 0xfe;
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(Boolean value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Accelerometer is either enabled or disabled";
        }
    };

    public static final DeviceProperty.Converter<MotionState> ACCELEROMETER_STATE_CONVERTER = new DeviceProperty.Converter<MotionState>() {
        @Override
        public MotionState fromBytes(byte[] bytes) {
            // The whole byte is compared, so only exactly 1 reads as MOVING; 0, 2 or any other
            // value reads as NOT_MOVING.
            if (bytes[0] == 1) {
                return MotionState.MOVING;
            } else {
                return MotionState.NOT_MOVING;
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, MotionState value) {
            throw new UnsupportedOperationException("Accelerometer state is read only");
        }

        @Override
        public boolean isValid(MotionState value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Accelerometer state should not be null";
        }
    };

    public static final DeviceProperty.Converter<Long> ACCELEROMETER_COUNTER_CONVERTER = new DeviceProperty.Converter<Long>() {
        @Override
        public Long fromBytes(byte[] bytes) {
            // Four little-endian bytes: {0x01, 0x01, 0x00, 0x00} gives 257.
            return getUnsignedInt32(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Long value) {
            throw new UnsupportedOperationException("Accelerometer counter is read only");
        }

        @Override
        public boolean isValid(Long value) {
            return value != null && 0 <= value;
        }

        @Override
        public String expectFormatMessage() {
            return "Counter value must be greater than 0";
        }
    };

    /**
     * Bit 0 of byte 2, edited in place like the power and scheme bits so the other bits of
     * prevBytes are kept.
     */
    public static final DeviceProperty.Converter<Boolean> SECURITY_ENABLED_CONVERTER = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            return (bytes[2] & 1) == 1;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            if (value) {
                prevBytes[2] |= 0x01;
            } else {
                prevBytes[2] &= 0xfe;
            }
            return prevBytes;
        }

        @Override
        public boolean isValid(Boolean value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Security is either enabled or disabled";
        }
    };

    public static final DeviceProperty.Converter<Float> BATTERY_VOLTAGE_CONVERTER = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            // Millivolts in two little-endian bytes: {0xB8, 0x0B} is 3000 mV, read as 3.0 V.
            return getUnsignedInt16(bytes) / 1000.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            throw new UnsupportedOperationException("Battery voltage is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && 0.0 <= value && value <= 8.0;
        }

        @Override
        public String expectFormatMessage() {
            return "Battery value should be between 0.0V and 8V";
        }
    };

    public static final DeviceProperty.Converter<Float> BATTERY_CONVERTER = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            // One byte in steps of 0.03 V: a stored 100 reads as 3.0 V.
            return bytes[0] * 0.03f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            throw new UnsupportedOperationException("Battery voltage is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && 0.0 <= value && value <= 8.0;
        }

        @Override
        public String expectFormatMessage() {
            return "Battery value should be between 0.0V and 8V";
        }
    };

    public static final DeviceProperty.Converter<Integer> BATTERY_PERCENTAGE_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Read unsigned, so 0xFF gives 255, the value the message below names as the unknown
            // state.
            return unsignedByteToInt(bytes[0]);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            throw new UnsupportedOperationException("Battery percentage value is read-only");
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && 0 <= value && value <= 255;
        }

        @Override
        public String expectFormatMessage() {
            return "Battery percentage value should be between 0 - 100 or equal 255 in case of unknown state.";
        }
    };

    /**
     * Write-only: fromBytes throws, toBytes ignores prevBytes, and isValid accepts any non-null
     * Integer.
     */
    public static final DeviceProperty.Converter<Integer> REAL_ID_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            throw new UnsupportedOperationException("This property is write-only");
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 51);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Real ID cannot be null";
        }
    };

    /**
     * Cuts bytes 0 to 15 into groups of 4, 2, 2, 2 and 6 bytes, giving the usual 36-character
     * dashed UUID text; bytes past index 15 are ignored.
     */
    private static String uuidStringFromBytes(byte[] bytes) {
        return String.format("%s-%s-%s-%s-%s",
                ByteString.of(Arrays.copyOfRange(bytes, 0, 4)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 4, 6)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 6, 8)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 8, 10)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 10, 16)).hex());
    }
}
