/*
 * Supplies the Converter objects that turn device setting values into the raw byte arrays sent
 * over Bluetooth and back. Each one pairs fromBytes and toBytes with an isValid check and an
 * expectFormatMessage text that describes what isValid expects. Multi-byte numbers are read low
 * byte first through the private getUint16, getUlong32 and getUint32 helpers. They are written
 * through ByteUtils.toByteArray with a BluetoothGattCharacteristic format constant. Most
 * converters ignore prevBytes and build a new array; the one from bitFlipConverter instead edits a
 * single bit of prevBytes, so several flags can share one byte. None of the converters keeps a
 * mutable field.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

import android.bluetooth.BluetoothGattCharacteristic;

import com.estimote.coresdk.recognition.internal.parsers.EddystoneParser;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ByteUtils;
import okio.ByteString;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.settings.api.Gpio;
import com.estimote.mgmtsdk.feature.settings.api.ScheduledPeriod;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty.Converter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class BasicTypesConverters {
    /**
     * Anchored at both ends and needing at least one digit, so an empty string fails; upper- and
     * lower-case letters both match.
     */
    private static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    public static final Converter<Boolean> BOOLEAN_CONVERTER = new Converter<Boolean>() {
        @Override
        public Boolean fromBytes(byte[] bytes) {
            // Java bytes are signed, so only 0x01 to 0x7F read as true; 0 and 0x80 to 0xFF read as
            // false. An empty array throws ArrayIndexOutOfBoundsException.
            return bytes[0] > 0;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Boolean value) {
            // Unboxing a null value throws here, so isValid has to pass before toBytes is called.
            return new byte[]{(byte) (value ? 1 : 0)};
        }

        @Override
        public boolean isValid(Boolean data) {
            return data != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value is not null";
        }
    };

    public static final Converter<String> STRING_CONVERTER = new Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            // Decodes with the platform default charset and keeps the whole array, including any
            // trailing zero bytes.
            return new String(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // The result's length follows the characters and the default charset; nothing pads or
            // limits it here.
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

    public static final Converter<Byte> BYTE_CONVERTER = new Converter<Byte>() {
        @Override
        public Byte fromBytes(byte[] bytes) {
            // Only the first byte is used; any further bytes are ignored.
            return bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Byte value) {
            return new byte[]{value};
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

    public static final Converter<byte[]> DATA_CONVERTER = new Converter<byte[]>() {
        @Override
        public byte[] fromBytes(byte[] bytes) {
            // Hands back the same array instance, so the caller and this converter share it.
            return bytes;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, byte[] value) {
            // Written without copying, so later changes to value change the bytes that are sent.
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

    public static final Converter<Version> VERSION_CONVERTER = new Converter<Version>() {
        @Override
        public Version fromBytes(byte[] bytes) {
            // The bytes are treated as text, so a round trip depends on Version.toString producing
            // a form that Version.fromString accepts.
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

    /**
     * Shared by the three key and lock-code validators, which also check the length.
     */
    private static boolean isHexadecimal(String value) {
        return HEXADECIMAL_PATTERN.matcher(value).matches();
    }

    public static final Converter<Integer> UINT32_CONVERTER = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Combines the first four bytes with the lowest byte first; any bytes after them are
            // ignored.
            return getUint32(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT32);
        }

        @Override
        public boolean isValid(Integer value) {
            // Zero and negative values are rejected; this converter sets no upper bound.
            return value != null && value > 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }
    };

    public static final Converter<Integer> UINT16_CONVERTER = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Low byte first, so {0x10, 0x27} reads as 0x2710, which is 10000.
            return getUint16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Integer value) {
            // As with UINT32_CONVERTER, only positivity is checked; the 16-bit ceiling is not
            // checked here.
            return value != null && value > 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }
    };

    public static final Converter<Integer> UINT8_CONVERTER = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // The cast keeps the sign, so 0xFF reads as -1, matching the -128 to 127 range that
            // isValid accepts and the signed 8-bit write.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_SINT8);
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

    public static final Converter<Integer> EVENTLOG_COUNT = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // The cast keeps the sign, so a stored byte of 0x80 or above comes back negative.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT8);
        }

        @Override
        public boolean isValid(Integer value) {
            // Zero is accepted here, unlike in the UINT32 and UINT16 converters.
            return value != null && value >= 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }
    };

    public static final Converter<Date> UTC_TIME_CONVERTER = new Converter<Date>() {
        @Override
        public Date fromBytes(byte[] bytes) {
            // The device value counts whole seconds; for example, bytes 3C 00 00 00 give 60 s,
            // which becomes a Date of 60000 ms.
            return new Date(TimeUnit.SECONDS.toMillis(getUlong32(bytes)));
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Date value) {
            // Milliseconds are cut down to whole seconds and narrowed to int before being written
            // as four bytes, so any sub-second part is lost.
            return ByteUtils.toByteArray((int) TimeUnit.MILLISECONDS.toSeconds(value.getTime()), BluetoothGattCharacteristic.FORMAT_UINT32);
        }

        @Override
        public boolean isValid(Date value) {
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive";
        }
    };

    public static final Converter<MacAddress> MAC_ADDRESS_CONVERTER = new Converter<MacAddress>() {
        @Override
        public MacAddress fromBytes(byte[] bytes) {
            // The byte layout is left entirely to MacAddress, in both directions.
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

    public static final Converter<Integer> ADVERTISING_INTERVAL_CONVERTER = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // Read as a 16-bit value, low byte first, like UINT16_CONVERTER.
            return getUint16(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Integer value) {
            // Both ends are inclusive, and 10000 fits in the 16 bits that toBytes writes.
            return value != null && value >= 100 && value <= 10_000;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }
    };

    public static final Converter<ScheduledPeriod> SCHEDULED_ADVERTISING_CONVERTER = new Converter<ScheduledPeriod>() {
        @Override
        public ScheduledPeriod fromBytes(byte[] bytes) {
            // Needs at least eight bytes: bytes 0 to 3 and bytes 4 to 7 each form one
            // low-byte-first number, passed to ScheduledPeriod in that order.
            return new ScheduledPeriod(
                    getUlong32(Arrays.copyOfRange(bytes, 0, 4)),
                    getUlong32(Arrays.copyOfRange(bytes, 4, 8))
            );
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, ScheduledPeriod value) {
            // The layout comes from ScheduledPeriod.toBytes, so it must keep the same two-number
            // order that fromBytes reads.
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

    public static final Converter<Integer> ROTATION_PERIOD = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            // One byte, read with its sign; isValid limits written values to 0 to 15, which fit
            // easily.
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT8);
        }

        @Override
        public boolean isValid(Integer value) {
            return value != null && value >= 0 && value <= 15;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }
    };

    @SuppressWarnings("MagicNumber")
    public static final Converter<Integer> TRANSMIT_POWER = new Converter<Integer>() {
        // Must stay sorted in ascending order, because toBytes finds values with
        // Arrays.binarySearch.
        private final int[] VALID_POWER_VALUES = new int[]{-40, -30, -20, -16, -12, -8, -4, 0, 4, 10};

        @Override
        public Integer fromBytes(byte[] bytes) {
            return (int) bytes[0];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            // On an exact match this is the index; otherwise it is -(insertionPoint) - 1, which
            // the branch below turns back into a position.
            int nearestValue = Arrays.binarySearch(VALID_POWER_VALUES, value);
            if (nearestValue < 0) {
                // not an allowed power level: take the closest allowed one
                int insertionPoint = -nearestValue - 1;
                // Below -40, the lowest level is used.
                if (insertionPoint == 0) {
                    nearestValue = 0;
                } else if (insertionPoint == VALID_POWER_VALUES.length) {
                    // Above 10, the highest level is used.
                    nearestValue = VALID_POWER_VALUES.length - 1;
                } else {
                    // Ties go to the lower level. For example, 7 lies between 4 and 10: the
                    // insertion point is 9, and 7 - 4 = 3 <= 10 - 7 = 3, so index 8 (level 4) is
                    // chosen. Likewise -14 gives insertion point 4 and picks -16.
                    nearestValue = value - VALID_POWER_VALUES[insertionPoint - 1] <= VALID_POWER_VALUES[insertionPoint] - value
                            ? insertionPoint - 1 : insertionPoint;
                }
            }
            // Each listed level fits in a signed byte, so the cast keeps its value.
            return new byte[]{(byte) VALID_POWER_VALUES[nearestValue]};
        }

        @Override
        public boolean isValid(Integer value) {
            // Any whole number in range is accepted, not just listed levels; toBytes rounds it to
            // the nearest listed one.
            return value != null && value >= -40 && value <= 10;
        }

        @Override
        public String expectFormatMessage() {
            return "Value should be not null and positive between 100 and 10000";
        }
    };

    private static int getUint16(byte[] bytes) {
        // Needs at least two bytes; the masked bytes give a result from 0 to 65535, low byte
        // first.
        return unsignedByteToInt(bytes[0]) + (unsignedByteToInt(bytes[1]) << 8);
    }

    private static long getUlong32(byte[] bytes) {
        // Same low-byte-first order as getUint16, over four bytes; the sum is formed in int
        // arithmetic and then returned as long.
        return unsignedByteToInt(bytes[0])
                + (unsignedByteToInt(bytes[1]) << 8)
                + (unsignedByteToInt(bytes[2]) << 16)
                + (unsignedByteToInt(bytes[3]) << 24);
    }

    private static int getUint32(byte[] bytes) {
        // Same arithmetic as getUlong32, returned as int.
        return unsignedByteToInt(bytes[0])
                + (unsignedByteToInt(bytes[1]) << 8)
                + (unsignedByteToInt(bytes[2]) << 16)
                + (unsignedByteToInt(bytes[3]) << 24);
    }

    private static int unsignedByteToInt(byte value) {
        // The mask drops sign extension, so a byte of 0x80 to 0xFF becomes 128 to 255 instead of
        // -128 to -1.
        return value & 0xFF;
    }

    @SuppressWarnings("MagicNumber")
    public static Converter<Boolean> bitFlipConverter(final int bit) {
        return new Converter<Boolean>() {
            @Override
            public Boolean fromBytes(byte[] bytes) {
                int bytePos = bit / 8;
                int bitPos = bit % 8;
                // The byte is widened with its sign before the mask, but a single-bit mask leaves
                // a positive result whenever that bit is set, even bit 7.
                return (bytes[bytePos] & (1 << bitPos)) > 0;
            }

            @Override
            public byte[] toBytes(byte[] prevBytes, Boolean value) {
                int bytePos = bit / 8;
                int bitPos = bit % 8;
                if (value) {
                    // Edits prevBytes in place and returns that same array. prevBytes must
                    // therefore be non-null, reach index bit / 8, and already hold the current
                    // values of the other bits.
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

    /**
     * Needs 16 bytes. It prints them in array order as hex in groups of 4, 2, 2, 2 and 6 bytes,
     * which gives the usual 8-4-4-4-12 digit layout.
     */
    private static String uuidStringFromBytes(byte[] bytes) {
        return String.format("%s-%s-%s-%s-%s",
                ByteString.of(Arrays.copyOfRange(bytes, 0, 4)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 4, 6)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 6, 8)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 8, 10)).hex(),
                ByteString.of(Arrays.copyOfRange(bytes, 10, 16)).hex());
    }

    @SuppressWarnings("MagicNumber")
    public static final Converter<Float> AMBIENT_LIGHT = new Converter<Float>() {

        @Override
        public Float fromBytes(byte[] bytes) {
            // Fixed-point value with 8 fraction bits; for example, a raw value of 384 (0x180)
            // gives 384 / 256 = 1.5.
            return getUlong32(bytes) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // Read-only; writing always throws, whatever is passed.
            throw new UnsupportedOperationException("Light value is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            // Accepts 0 to 10000 inclusive, the same range as the writable threshold below.
            return value != null && 0 <= value && value <= 10_000;
        }

        @Override
        public String expectFormatMessage() {
            return "Ambient light value should be non-negative";
        }
    };

    @SuppressWarnings("MagicNumber")
    public static final Converter<Float> AMBIENT_LIGHT_THRESHOLD = new Converter<Float>() {

        @Override
        public Float fromBytes(byte[] bytes) {
            return getUlong32(bytes) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // The inverse of fromBytes: 1.5 * 256 = 384. The cast cuts off any part below 1/256,
            // and the largest valid value, 10000, gives 2,560,000, which fits in an int.
            return ByteUtils.toByteArray((int) (value * 256.0), BluetoothGattCharacteristic.FORMAT_UINT32);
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


    @SuppressWarnings("MagicNumber")
    public static final Converter<Float> TEMPERATURE_OFFSET = new Converter<Float>() {

        @Override
        public Float fromBytes(byte[] bytes) {
            // The 16-bit raw value is read as signed before scaling, so offsets below zero come
            // back negative; for example, -128 / 256 = -0.5.
            return ByteUtils.unsignedToSigned(getUint16(bytes), 16) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            // should be divisible by 0.25
            float roundedTemp = Math.round(value / 0.25) * 0.25f;
            // temperature data is on bits 15-6
            short calibrationValue = (short) ((short) (256.0 * roundedTemp) & 0xFFC0);
            // Worked example: 1.3 / 0.25 = 5.2 rounds to 5, giving 1.25. Then 1.25 * 256 = 320 =
            // 0x0140, whose low six bits are already clear, so the 0xFFC0 mask leaves 0x0140. Any
            // multiple of 0.25 scaled by 256 is a multiple of 64, which is why the mask only
            // clears bits that are already zero.
            return ByteUtils.toByteArray(calibrationValue,
                    BluetoothGattCharacteristic.FORMAT_UINT16);
        }

        @Override
        public boolean isValid(Float value) {
            // Limits of ±32 scale to ±8192, well inside the short used by toBytes.
            return value != null && -32.0f <= value && value <= 32.0f;
        }

        @Override
        public String expectFormatMessage() {
            return "Temperature offset value should be between -32 and 32 deg C";
        }
    };

    public static final Converter<String> IDENTITY_KEY_CONVERTER = new Converter<String>() {

        @Override
        public String fromBytes(byte[] bytes) {
            // Renders each byte as two lower-case hex digits with okio, so 16 bytes give 32
            // characters.
            return ByteString.of(bytes).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // decodeHex needs an even number of hex digits; the 32-digit rule in isValid means 16
            // bytes are sent.
            return ByteString.decodeHex(value).toByteArray();
        }

        @Override
        public boolean isValid(String value) {
            // The pattern check runs first, so only strings made purely of hex digits reach the
            // length test.
            return value != null && isHexadecimal(value) && value.length() == 32;
        }

        @Override
        public String expectFormatMessage() {
            return "Identity key value must be a 32 character string.";
        }
    };

    public static final Converter<String> ECS_LOCK_CODE_CONVERTER = new Converter<String>() {

        @Override
        public String fromBytes(byte[] bytes) {
            // Same hex rendering as IDENTITY_KEY_CONVERTER.
            return ByteString.of(bytes).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // The string is decoded from hex, two digits per byte.
            return ByteString.decodeHex(value).toByteArray();
        }

        @Override
        public boolean isValid(String value) {
            // 32 hex digits, which decode to 16 bytes.
            return value != null && isHexadecimal(value) && value.length() == 32;
        }

        @Override
        public String expectFormatMessage() {
            return "Lock code value must be a 32 character string.";
        }
    };

    public static final Converter<Gpio.PinConfig> GPIO_CONFIG = new Converter<Gpio.PinConfig>() {
        @Override
        public Gpio.PinConfig fromBytes(byte[] bytes) {
            // Only the two lowest bits pick the constant, so the upper six bits are ignored;
            // PinConfig must declare at least four constants for every pattern to resolve.
            return Gpio.PinConfig.values()[bytes[0] & 0b11];
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Gpio.PinConfig value) {
            // Writes the enum's ordinal, so the byte depends on the order in which PinConfig
            // declares its constants.
            return new byte[]{(byte) value.ordinal()};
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

    public static final Converter<String> VERSION_STRING_CONVERTER = new Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            // Scans up to the first zero byte, or to the end of the array if there is none.
            int indexOfFirstZeroByte = 0;
            while (indexOfFirstZeroByte < bytes.length && bytes[indexOfFirstZeroByte] != 0) {
                indexOfFirstZeroByte++;
            }
            if (indexOfFirstZeroByte == bytes.length - 1 && bytes[indexOfFirstZeroByte] != 0) {
                return "Unknown";
            } else {
                // Copies only the bytes before that zero. With no zero byte, the whole array is
                // used; an empty array gives an empty string.
                byte[] strBytes = new byte[indexOfFirstZeroByte];
                for (int i = 0; i != indexOfFirstZeroByte; i++) {
                    strBytes[i] = bytes[i];
                }
                return new String(strBytes);
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            // Written without adding a terminating zero byte.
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

    public static final Converter<String> STICKER_EDDYSTONE_URL_CONVERTER = new Converter<String>() {
        @Override
        public String fromBytes(byte[] bytes) {
            // An empty array means no URL is stored.
            if (bytes.length == 0) {
                return "";
            } else {
                // Layout: byte 0 holds the length of the scheme byte plus the URL bytes, byte 1 is
                // the scheme code, and the URL bytes start at index 2. For example, {4, s, u1, u2,
                // u3} copies three URL bytes.
                int urlLength = bytes[0] - 1;
                byte[] urlBytes = new byte[urlLength];
                System.arraycopy(bytes, 2, urlBytes, 0, urlLength);
                try {
                    // Any exception from decoding the scheme or URL is turned into an empty
                    // string.
                    return EddystoneParser.urlScheme(bytes[1]) + EddystoneParser.encodedUrl(urlBytes, 0);
                } catch (Exception ex) {
                    return "";
                }
            }
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return EddystoneParser.urlToBytesForSticker(value);
        }

        @Override
        public boolean isValid(String value) {
            try {
                // Validity is found by actually encoding the value: the result must be 16 bytes or
                // fewer, and an input that cannot be encoded fails through
                // IllegalArgumentException.
                byte[] data = EddystoneParser.urlToBytesForSticker(value);
                return data.length <= 16;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public String expectFormatMessage() {
            return "URL cannot be bigger than 15 bytes and cannot be empty.";
        }
    };

    public static final Converter<UUID> UUID_CONVERTER = new Converter<UUID>() {
        @Override
        public UUID fromBytes(byte[] bytes) {
            // The 16 bytes are the standard UUID bytes in fully reversed order: the first eight,
            // read low byte first, form the low half, and the last byte of the array is the top
            // byte of the high half.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            long lsb = buffer.getLong();
            long msb = buffer.getLong();

            return new UUID(msb, lsb);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, UUID value) {
            // Mirrors fromBytes exactly, so toBytes(fromBytes(b)) gives back the same 16 bytes.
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

    public static final Converter<EstimoteNdefMessage> NFC_DATA_CONVERTER = new Converter<EstimoteNdefMessage>() {
        @Override
        public EstimoteNdefMessage fromBytes(byte[] bytes) {
            return null;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, EstimoteNdefMessage value) {
            return null;
        }

        @Override
        public boolean isValid(EstimoteNdefMessage value) {
            // Requires at least one record and a total size of no more than 256.
            return value != null && value.getRecords().length != 0 && value.getSize() <= 256;
        }

        @Override
        public String expectFormatMessage() {
            return "NDEF message size should be less then 256 bytes and should contain at least one record.";
        }
    };

    @SuppressWarnings("MagicNumber")
    public static final Converter<Float> PRESSURE_VALUE_CONVERTER = new Converter<Float>() {

        @Override
        public Float fromBytes(byte[] bytes) {
            // The same 1/256 fixed-point reading as ambient light.
            return getUlong32(bytes) / 256.0f;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Float value) {
            throw new UnsupportedOperationException("Pressure value is read-only");
        }

        @Override
        public boolean isValid(Float value) {
            // Accepts 30000 to 110000 inclusive.
            return value != null && 30_000.0 <= value && value <= 110_000.0;
        }

        @Override
        public String expectFormatMessage() {
            return "Pressure value should be between 30000 and 110000 Pa.";
        }
    };

    public static final Converter<List<String>> MESH_SETTINGS_LIST_CONVERTER = new Converter<List<String>>() {
        @Override
        public List<String> fromBytes(byte[] bytes) {
            List<String> list = new LinkedList<>();
            // Each pair of bytes is stored low byte first but shown high byte first, so {0x34,
            // 0x12} becomes "1234". The array must have an even length, or the last pair reads
            // past its end.
            for (int i = 0; i < bytes.length; i += 2) {
                list.add(twoBytesToHex(bytes[i + 1], bytes[i]));
            }
            return list;
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, List<String> value) {
            // The inverse of fromBytes: "1234" becomes {0x34, 0x12}. The little-endian order
            // setting has no effect on put(byte[]), so hexToTwoBytes alone decides the byte order.
            ByteBuffer buffer = ByteBuffer.allocate(value.size() * 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            for (String s : value) {
                buffer.put(hexToTwoBytes(s));
            }
            return buffer.array();
        }

        @Override
        public boolean isValid(List<String> value) {
            // Only null is rejected; callers must supply strings of at least four hex digits,
            // because hexToTwoBytes reads characters 0 to 3 without checking.
            return value != null;
        }

        @Override
        public String expectFormatMessage() {
            return "Settings list must not be null and have items of size 4 (two bytes register";
        }

        String twoBytesToHex(byte a, byte b) {
            final StringBuilder builder = new StringBuilder();
            // With a Byte argument, %02x prints the unsigned value, so a byte of 0xAB gives "ab"
            // rather than a negative number.
            builder.append(String.format("%02x", a));
            builder.append(String.format("%02x", b));
            return builder.toString();
        }

        byte[] hexToTwoBytes(String s) {
            byte[] data = new byte[2];
            // The first two hex digits form the high byte, stored at index 1; the next two form
            // the low byte at index 0.
            data[1] = (byte) ((Character.digit(s.charAt(0), 16) << 4) + Character.digit(s.charAt(1), 16));
            data[0] = (byte) ((Character.digit(s.charAt(2), 16) << 4) + Character.digit(s.charAt(3), 16));
            return data;
        }
    };

    public static final Converter<Integer> UINT32_ZERO_CONVERTER = new Converter<Integer>() {
        @Override
        public Integer fromBytes(byte[] bytes) {
            return getUint32(bytes);
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, Integer value) {
            return ByteUtils.toByteArray(value, BluetoothGattCharacteristic.FORMAT_UINT32);
        }

        @Override
        public boolean isValid(Integer value) {
            // Zero is accepted here, unlike in UINT32_CONVERTER, which uses the same four-byte
            // encoding.
            return value != null && value >= 0;
        }

        @Override
        public String expectFormatMessage() {
            return "Mesh id should be not null and >= 0";
        }
    };

    public static final Converter<String> MESH_KEY_CONVERTER = new Converter<String>() {

        @Override
        public String fromBytes(byte[] bytes) {
            // The same hex handling as the identity key: 16 bytes become 32 lower-case hex digits.
            return ByteString.of(bytes).hex();
        }

        @Override
        public byte[] toBytes(byte[] prevBytes, String value) {
            return ByteString.decodeHex(value).toByteArray();
        }

        @Override
        public boolean isValid(String value) {
            // 32 hex digits, which decode to 16 bytes in toBytes.
            return value != null && isHexadecimal(value) && value.length() == 32;
        }

        @Override
        public String expectFormatMessage() {
            return "Mesh key value must be a 32 character string.";
        }
    };
}
