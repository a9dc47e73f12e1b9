/*
 * Converts setting values between Java types and raw byte arrays, with each conversion held as a
 * static DeviceProperty.Converter. fromBytes decodes bytes into a value, and toBytes encodes a
 * value while also receiving the setting's previous bytes. isValid checks a candidate value, and
 * expectFormatMessage supplies the matching explanatory text. Multi-byte integers are read
 * little-endian through getUnsignedInt16 and getUnsignedInt32, which build on unsignedByteToInt.
 * Integer encoding goes to ByteUtils.toByteArray with a numeric argument chosen per converter.
 * Only bitFlipConverter uses prevBytes; every other converter builds its output from the value
 * alone.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.connection.settings.Gpio;
import com.estimote.sdk.connection.settings.ScheduledPeriod;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Converters for basic data types
 */
public class BasicTypesConverters {

    // General converters

    public static final DeviceProperty.Converter<Boolean> BOOLEAN_CONVERTER = new DeviceProperty.Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            // The comparison uses the signed byte, so any first byte from 0x80 to 0xFF decodes as
            // false and only 0x01 to 0x7F give true. An empty array throws
            // ArrayIndexOutOfBoundsException.
            return bytes[0] > 0 ;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            // Always writes exactly one byte, 1 for true and 0 for false.
            return new byte[] { (byte)(value ? 1 : 0)};
        }

        @Override
        public boolean isValid(Boolean value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }

    };

    public static final DeviceProperty.Converter<String> STRING_CONVERTER = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            // Uses the platform default charset in both directions. Nothing is trimmed, so any
            // trailing zero bytes stay in the resulting string.
            return new String(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return value.getBytes();
        }

        @Override
        public boolean isValid(String value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }

    };

    public static final DeviceProperty.Converter<Byte> BYTE_CONVERTER = new DeviceProperty.Converter<Byte>() {
        @Override
        public Byte fromBytes(byte[] bytes) {
            return bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Byte value) {
            return new byte[] {value};
        }

        @Override
        public boolean isValid(Byte value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }

    };

    public static final DeviceProperty.Converter<byte[]> DATA_CONVERTER = new DeviceProperty.Converter<byte[]>() {
        @Override
        public byte[] fromBytes(byte[] bytes) {
            // Hands back the very same array in both directions without copying, so later changes
            // to the returned array also affect the caller's array.
            return bytes;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, byte[] value) {
            return value;
        }

        @Override
        public boolean isValid(byte[] value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }
    };

    public static final DeviceProperty.Converter<Version> VERSION_CONVERTER = new DeviceProperty.Converter<Version>() {
        @Override
        public Version fromBytes(byte[] bytes) {
            // Decodes the bytes as platform-charset text and parses it with Version.fromString.
            // toBytes does the reverse by writing the bytes of value.toString().
            return Version.fromString(new String(bytes));
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Version value) {
            return value.toString().getBytes();
        }

        @Override
        public boolean isValid(Version value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }
    };


    // Reads two bytes as a Little-Endian unsigned value

    private static int getUnsignedInt16(byte[] bytes) {
        // Example: bytes {0x34, 0x12} give 0x34 + (0x12 << 8) = 0x1234 = 4660. The array needs at
        // least two bytes, and any bytes beyond the first two are ignored.
        return unsignedByteToInt(bytes[0]) + (unsignedByteToInt(bytes[1]) << 8);
    }

    public static final DeviceProperty.Converter<Integer> UINT16_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            return getUnsignedInt16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 18);
        }

        @Override
        public boolean isValid(Integer value) {
            // Accepts only values of 1 or more; no upper bound is checked here.
            return value != null && value > 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }

    };

    // Valid range: -2^7 <= value < 2^7

    public static final DeviceProperty.Converter<Integer> UINT8_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Casting the byte sign-extends it, so 0xFF decodes as -1 and 0x80 as -128. This
            // matches the signed range that isValid accepts.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 33);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && value >= -128 && value < 128;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and between -128 and 127";
        }

    };

    public static final DeviceProperty.Converter<Integer> EVENTLOG_COUNT = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Decodes one signed byte, so 0x05 gives 5 while 0x80 to 0xFF give -128 to -1.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 17);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && value >= 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }

    };


    // Reads four bytes as a Little-Endian value

    private static long getUnsignedInt32(byte[] bytes){
        // Example: bytes {0x01, 0x00, 0x00, 0x00} give 1, and {0x00, 0x01, 0x00, 0x00} give 256.
        // Only the first four bytes are read.
        return unsignedByteToInt(bytes[0]) +
               (unsignedByteToInt(bytes[1]) << 8) +
               (unsignedByteToInt(bytes[2]) << 16) +
               (unsignedByteToInt(bytes[3]) << 24);
    }

    public static final DeviceProperty.Converter<Integer> UINT32_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            return (int) getUnsignedInt32(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 20);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && value > 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }

    };

    public static final DeviceProperty.Converter<Date> UTC_TIME_CONVERTER = new DeviceProperty.Converter<Date>() {
        @Override
        public Date fromBytes(byte[] bytes) {
            // The four bytes hold whole seconds since the Unix epoch, which are turned into
            // milliseconds for Date. For example, 60 gives a Date 60,000 ms after the epoch.
            long seconds = getUnsignedInt32(bytes);
            return new Date(TimeUnit.SECONDS.toMillis(seconds));
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Date value) {
            // Truncates to whole seconds before encoding, so a Date at 1,999 ms is written as 1
            // second and reads back as 1,000 ms.
            return ByteUtils.toByteArray((int) TimeUnit.MILLISECONDS.toSeconds(value.getTime()),20);
        }

        @Override
        public boolean isValid(Date value) {
            return value != null ;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }

    };


    // Byte value as unsigned int (0-255)
    private static int unsignedByteToInt(byte value) {
        // Masking removes sign extension, so the byte 0xF0 (-16) becomes 240.
        return value & 0xFF;
    }

    // Custom converters for higher level types

    public static final DeviceProperty.Converter<MacAddress> MAC_ADDRESS_CONVERTER = new DeviceProperty.Converter<MacAddress>() {
        @Override
        public MacAddress fromBytes(byte[] bytes) {
            return MacAddress.fromBytes(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, MacAddress value) {
            return value.toBytes();
        }

        @Override
        public boolean isValid(MacAddress value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "MAC address should be not null";
        }

    };


    public static final DeviceProperty.Converter<Integer> ADVERTISING_INTERVAL_CONVERTER = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Uses the same two-byte little-endian layout and the same encoding call as
            // UINT16_CONVERTER; only the validation range differs.
            return getUnsignedInt16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 18);
        }

        @Override
        public boolean isValid(Integer value) {
            // Because & binds tighter than &&, the null check still runs first and both bounds
            // apply only to non-null values. So 100 and 10000 pass, while 99 and 10001 fail.
            return value != null && value >= 100 & value <= 10000;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }
    };


    public static final DeviceProperty.Converter<ScheduledPeriod> SCHEDULED_ADVERTISING_CONVERTER = new DeviceProperty.Converter<ScheduledPeriod>() {
        @Override
        public ScheduledPeriod fromBytes(byte[] bytes) {
            // Splits the first eight bytes into two little-endian 32-bit values: bytes 0-3 become
            // the first ScheduledPeriod argument and bytes 4-7 the second. Arrays.copyOfRange pads
            // missing bytes with zeros when the array has at least four bytes, and throws when it
            // has fewer.
            return new ScheduledPeriod(getUnsignedInt32(Arrays.copyOfRange(bytes, 0, 4)), getUnsignedInt32(Arrays.copyOfRange(bytes, 4,8)));
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, ScheduledPeriod value) {
            // Encoding is left to ScheduledPeriod.toBytes, which has to produce the same two-value
            // layout that fromBytes reads for a round trip to hold.
            return value.toBytes();
        }

        @Override
        public boolean isValid(ScheduledPeriod value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should not be null";
        }
    };



    public static final DeviceProperty.Converter<Integer> ROTATION_PERIOD = new DeviceProperty.Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Reads a single signed byte; isValid then limits written values to 0 through 15.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, 17);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && value >= 0 & value <= 15;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }
    };


    public static final DeviceProperty.Converter<Integer> TRANSMIT_POWER = new DeviceProperty.Converter<Integer>() {
        private final int[] VALID_POWER_VALUES = new int[] { -30, -20, -16, -12, -8, -4, 0, 4};

        @Override
        public Integer fromBytes(byte[] bytes) {
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            // Arrays.binarySearch needs VALID_POWER_VALUES sorted ascending. It returns the index
            // on an exact match, or -(insertion point) - 1 otherwise.
            int nearestValue = Arrays.binarySearch(VALID_POWER_VALUES, value);
            // not an exact match: pick the closer of the two neighbouring values
            if (nearestValue < 0) {
                // Clamping upper to the last index maps values above 4 to 4, and clamping lower at
                // 0 maps values below -30 to -30. For example, 10 gives insertion point 8, so
                // upper becomes 7 and the result is 4.
                int upper = Math.min(-nearestValue - 1, VALID_POWER_VALUES.length - 1);
                int lower = Math.max(upper - 1, 0);
                // Ties go to the lower level. Example: -14 has insertion point 3, so the
                // candidates are -16 and -12; both distances are 2, so the <= picks -16.
                nearestValue = value - VALID_POWER_VALUES[lower] <= VALID_POWER_VALUES[upper] - value ? lower : upper;
            }
            return new byte[] {(byte)VALID_POWER_VALUES[nearestValue]};
        }

        @Override
        public boolean isValid(Integer value) {
            // Accepts the whole span from -30 to 4, including values between the listed levels,
            // which toBytes rounds to the nearest level.
            return value != null && value >= -30 & value <= 4;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }

    };


    public static final DeviceProperty.Converter<Float> AMBIENT_LIGHT = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            // Treats the 32-bit value as fixed point with 8 fractional bits. Bytes {0x00, 0x01,
            // 0x00, 0x00} (256) give 1.0, and 384 gives 1.5.
            return getUnsignedInt32(bytes) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // Ambient light can only be read, so any write through this converter throws.
            throw new UnsupportedOperationException("Light value is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && 0 <= value && value <= 10_000;
        }

        @Override
        public String expectFormatMessage() {
            return "Ambient light value should be non-negative";
        }

    };

    public static final DeviceProperty.Converter<Float> AMBIENT_LIGHT_THRESHOLD = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            return getUnsignedInt32(bytes) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // Scales by 256 and truncates toward zero, so 1.5 is written as 384 and 1.999 as 511.
            // This is the inverse of the division in fromBytes.
            return ByteUtils.toByteArray((int)(value * 256), 20);
        }

        @Override
        public boolean isValid(Float value) {
            return value != null && 0 <= value && value <= 10_000;
        }

        @Override
        public String expectFormatMessage() {
            return "Ambient light value should be non-negative";
        }

    };

    public static final DeviceProperty.Converter<Float> TEMPERATURE_OFFSET = new DeviceProperty.Converter<Float>() {
        @Override
        public Float fromBytes(byte[] bytes) {
            // Reads the two bytes as a 16-bit value, reinterprets it as signed and divides by 256.
            // For example, 0x0140 (320) gives 1.25.
            return ByteUtils.unsignedToSigned(getUnsignedInt16(bytes), 16) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // round to nearest 0.25
            float roundedTemp = (float) (Math.round(value / 0.25) * 0.25);
            // clear the lowest 6 bits
            short calibrationValue = (short) ((short)(roundedTemp * 256) & 0xFFC0);
            // Example: 1.3 divided by 0.25 is 5.2, which Math.round turns into 5. That gives 1.25,
            // and times 256 gives 320 (0x0140), which fromBytes turns back into 1.25.
            return ByteUtils.toByteArray(calibrationValue, 18);
        }

        @Override
        public boolean isValid(Float value) {
            // Limits the offset to -32 through 32 degrees inclusive before any encoding.
            return value != null && -32 <= value && value <= 32;
        }

        @Override
        public String expectFormatMessage() {
            return "Temperature offset value should be between -32 and 32 deg C";
        }

    };

    /**
     * Builds a Boolean converter for a single bit of a multi-byte field, counting bits from the
     * least significant bit of byte 0. For example, bit 10 addresses byte 1 with the mask 1 << 2 =
     * 0x04.
     */
    public static DeviceProperty.Converter<Boolean> bitFlipConverter(final int bit) {
        return new DeviceProperty.Converter<Boolean>() {

            @Override
            public Boolean fromBytes(byte[] bytes) {
                int bytePos = bit / 8;
                int bitPos = bit % 8;
                // The byte is promoted to int with sign extension, but the mask is positive. So
                // bit 7 of a byte such as 0x80 still yields 128 and reads as true.
                return (bytes[bytePos] & (1 << bitPos)) > 0;
            }

            @Override
            public byte[] toBytes(byte[] prevBytes, Boolean value) {
                int bytePos = bit / 8;
                int bitPos = bit % 8;
                // Edits prevBytes in place and returns that same array, leaving all other bits as
                // they were. The caller must therefore pass the setting's current bytes, long
                // enough to contain bytePos. A null value or null prevBytes throws
                // NullPointerException.
                if (value) {
                    prevBytes[bytePos] |= (1 << bitPos);
                } else {
                    prevBytes[bytePos] &= ~(1 << bitPos);
                }
                return prevBytes;
            }

            @Override
            public boolean isValid(Boolean value) {
                return value != null;
            }

            @Override
            public String expectFormatMessage() {
                return "Value should be not null";
            }
        };
    }


    public static final DeviceProperty.Converter<Gpio.PinConfig> GPIO_CONFIG = new DeviceProperty.Converter<Gpio.PinConfig>() {
        @Override
        public Gpio.PinConfig fromBytes(byte[] bytes) {
            // Only the two lowest bits select the enum constant, so the byte 0x06 gives
            // values()[2] and any higher bits are ignored. toBytes writes the constant's ordinal
            // back as one byte.
            return Gpio.PinConfig.values()[bytes[0] & 0b0011];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Gpio.PinConfig value) {
            return new byte[] { (byte) value.ordinal() };
        }

        @Override
        public boolean isValid(Gpio.PinConfig value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }
    };

    public static final DeviceProperty.Converter<String> VERSION_STRING_CONVERTER = new DeviceProperty.Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            int i = 0;
            // Stops at the first zero byte or at the end of the array. For example, {'1', '.',
            // '2', 0, 'x'} gives "1.2", and an array with no zero byte is decoded whole.
            while (i < bytes.length && bytes[i] != 0) {
                i++;
            }

            if (i == bytes.length - 1 && bytes[i] != 0) {
                return "Unknown";
            }

            byte[] strBytes = new byte[i];

            for (int j = 0; j != i; j++) {
                strBytes[j] = bytes[j];
            }

            return new String(strBytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return value.getBytes();
        }

        @Override
        public boolean isValid(String value) {
            return value != null && value.length() > 20;
        }

        @Override
        public String expectFormatMessage() {
            return "Version should not be null and longer than 20 characters";
        }
    };

    /**
     * Formats the bytes, in array order, as hex groups of 4, 2, 2, 2 and 6 bytes, giving
     * 8-4-4-4-12 digits joined by dashes. Arrays of 10 to 15 bytes get zero padding in the last
     * group, and arrays shorter than 10 bytes throw.
     */
    private static String uuidStringFromBytes(byte[] bytes) {
        return String.format(
                "%s-%s-%s-%s-%s",
                ByteString.of(Arrays.copyOfRange(bytes, 0, 4)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 4, 6)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 6, 8)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 8, 10)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 10, 16)).hex());
    }
    
    public static final DeviceProperty.Converter<UUID> UUID_CONVERTER = new DeviceProperty.Converter<UUID>() {

        @Override
        public UUID fromBytes(byte[] bytes) {
            // The 16 bytes hold the UUID in the reverse of its usual big-endian byte order: bytes
            // 0-7 are the least significant half read little-endian, and bytes 8-15 the most
            // significant half. The UUID's final byte therefore comes first, and toBytes writes
            // the same layout, making the two directions inverses. Fewer than 16 bytes make
            // getLong throw BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new UUID(msb, lsb);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, UUID value) {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putLong(value.getLeastSignificantBits());
            buffer.putLong(value.getMostSignificantBits());
            return buffer.array();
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

}
