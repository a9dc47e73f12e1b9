/*
 * Decodes Estimote nearable advertisements from BLE scan records and builds the matching Android
 * scan filter. isNearable accepts a record only when its service data is empty and it has a
 * 20-byte manufacturer payload under ID 0x15d. parse then requires protocol byte 1 and reads bytes
 * 1–8 as the hex identifier. It hands single bytes, or byte pairs, to small decoders for each
 * field. Values with no known code become the UNKNOWN string or an UNKNOWN enum, which
 * NearableObserver.merge replaces with earlier readings.
 */
package com.estimote.sdk.service.internal;

import android.bluetooth.le.ScanFilter;

import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableUtils {

    /**
     * With the first 8 hex characters of the identifier appended, this forms a full 36-character
     * UUID string.
     */
    private static final String UUID_STATIC_PART = "d0d3fa86-ca76-45ec-9bd9-6af4";
    public static final String UNKNOWN = "Unknown";
    private static final int ESTIMOTE_MANUFACTURER_ID = 0x15d;
    private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 20;

    public static boolean isNearable(ScanRecord scanRecord) {
        // Service data must be present but empty, and the manufacturer payload must be exactly 20
        // bytes.
        return scanRecord != null
                && scanRecord.getServiceData() != null
                && scanRecord.getServiceData().size() == 0
                && scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) != null
                && scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID).length == MANUFACTURER_SPECIFIC_DATA_LENGTH;
    }

    public static ScanFilter createNearableScanFilter() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        // The empty data array filters on the manufacturer ID alone, leaving the payload bytes
        // unconstrained.
        scanFilter.setManufacturerData(ESTIMOTE_MANUFACTURER_ID, new byte[]{});
        return scanFilter.build();
    }

    public static Nearable parse(ScanRecord scanRecord, int rssi) {
        if (!isNearable(scanRecord)) {
            // Returns null for anything that is not a version-1 nearable, so callers must handle
            // null.
            return null;
        }

        byte[] data = scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID);

        byte protocolVersion = data[0];
        if (protocolVersion != 1) {
            return null;
        }

        // Eight bytes from offset 1 give a 16-character lowercase hex string, which parseRegion
        // splits.
        String identifier = ByteString.of(data, 1, 8).hex();

        Region region = parseRegion(identifier);
        // Byte 19 is read twice: bit 0x40 gives the firmware state and the low nibble gives the
        // broadcasting power.
        Nearable.FirmwareState firmwareState = parseFirmwareState(data[19]);
        String hardwareVersion = parseHardwareVersion(data[9]);
        // Byte 10 feeds both the firmware and bootloader decoders; their codes (0x81/0x82 versus
        // 0x1) do not overlap, so at most one gives a known value.
        String firmwareVersion = parseFirmwareVersion(data[10]);
        String bootloaderVersion = parseBootloaderVersion(data[10]);
        double temperature = parseTemperature(data);
        boolean isMoving = parseMotionState(data[13]);
        double xAcceleration = parseAcceleration(data[14]);
        double yAcceleration = parseAcceleration(data[15]);
        double zAcceleration = parseAcceleration(data[16]);
        long currentMotionStateDuration = parseMotionStateDuration(data[17]);
        long lastMotionStateDuration = parseMotionStateDuration(data[18]);
        // Byte 13 bit 0x80 picks whether the reading is idle or stress; the other getter returns
        // 0.
        Nearable.BatteryLevel batteryLevel = batteryLevel(parseIdleBatteryVoltage(data), parseStressBatteryVoltage(data));
        BroadcastingPower power = parseBroadcastingPower(data[19]);

        return new Nearable(identifier, region, firmwareState, hardwareVersion, firmwareVersion, bootloaderVersion,
                temperature, rssi, isMoving,
                xAcceleration, yAcceleration, zAcceleration,
                currentMotionStateDuration, lastMotionStateDuration,
                batteryLevel, power);
    }

    private static Region parseRegion(String identifier) {
        // Identifier "0123456789abcdef" gives UUID d0d3fa86-ca76-45ec-9bd9-6af401234567, major
        // 0x89ab = 35243 and minor 0xcdef = 52719.
        return new Region("nearable-" + identifier,
                UUID.fromString(UUID_STATIC_PART + identifier.substring(0, 8)),
                Integer.parseInt(identifier.substring(8, 12), 16),
                Integer.parseInt(identifier.substring(12), 16));
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    private static double parseTemperature(byte[] bytes) {
        // The 12 bits come from byte 11 and the low nibble of byte 12, shifted up 4 so the sign
        // bit lands on 0x8000; bytes 0x90, 0x01 give 0x1900, which is 25.0.
        int temperatureRaw = (((bytes[12] & 0xFF) << 8) + (bytes[11] & 0xFF) & 0xFFF) << 4;
        if ((temperatureRaw & 0x8000) == 0) {
            double realTemperature = (temperatureRaw & 0xFFFF) / 256.0;
            return Math.ceil(realTemperature * 1000) / 1000;
        } else {
            // A 12-bit 0xFF0 becomes 0xFF00; 0x7F00 - 32768 = -256, giving -1.0. ceil and floor
            // both round away from zero at three decimals.
            double realTemperature = ((temperatureRaw & 0x7FFF) - 32768) / 256.0;
            return Math.floor(realTemperature * 1000) / 1000;
        }
    }

    private static double parseAcceleration(byte accelerationByte) {
        // Signed byte times 15.625: 64 gives 1000.0 and -128 gives -2000.0.
        return accelerationByte * 15.625;
    }

    private static double parseIdleBatteryVoltage(byte[] bytes) {
        if ((bytes[13] & 0x80) != 0) {
            return 0;
        }
        return countRealVoltage(bytes);
    }

    private static double parseStressBatteryVoltage(byte[] bytes) {
        if ((bytes[13] & 0x80) == 0) {
            return 0;
        }
        return countRealVoltage(bytes);
    }

    private static double countRealVoltage(byte[] bytes) {
        final int ADC_MAX_VALUE = 1023;

        // Takes bits 4–13 of the little-endian word from bytes 12–13, so a reading of 1023 rounds
        // to 3.6.
        int bat = ((bytes[13] & 0xFF) << 8) + (bytes[12] & 0xFF) >>> 4 & 0x03FF;
        // scales the 10-bit ADC reading to volts
        double realVoltage = 3.5999999999999996 * bat / ADC_MAX_VALUE;
        return Math.round(realVoltage * 1000.0) / 1000.0;
    }

    /**
     * Idle voltage of at least 2.95 is HIGH, 2.7 up to 2.95 is MEDIUM, any other positive value is
     * LOW, and 0 (a stress reading) is UNKNOWN; a reading of 800 gives 2.815, so MEDIUM.
     */
    private static Nearable.BatteryLevel batteryLevel(double idleBatteryVoltage, double stressBatteryVoltage) {
        if (idleBatteryVoltage >= 2.95) {
            return Nearable.BatteryLevel.HIGH;
        }
        if (idleBatteryVoltage < 2.95 && idleBatteryVoltage >= 2.7) {
            return Nearable.BatteryLevel.MEDIUM;
        }
        if (idleBatteryVoltage > 0.0) {
            return Nearable.BatteryLevel.LOW;
        }
        return Nearable.BatteryLevel.UNKNOWN;
    }

    private static Nearable.FirmwareState parseFirmwareState(byte input) {
        boolean isApp = (input & 0x40) == 0x40;
        return isApp ? Nearable.FirmwareState.APP : Nearable.FirmwareState.BOOTLOADER;
    }

    private static String parseHardwareVersion(byte hardwareId) {
        String version;

        switch (hardwareId) {
            case 0x1:
                version = "D3.2";
                break;
            case 0x2:
                version = "D3.3";
                break;
            case 0x3:
                version = "D3.4";
                break;
            case 0x4:
                version = "SB0";
                break;
            default:
                version = UNKNOWN;
        }
        return version;
    }

    private static String parseFirmwareVersion(byte input) {
        String version;

        switch (input) {
            // The casts are needed because 0x81 and 0x82 are ints above the byte range and would
            // not match a byte switch otherwise.
            case (byte) 0x81:
                version = "SA1.0.0";
                break;
            case (byte) 0x82:
                version = "SA1.0.1";
                break;
            default:
                version = UNKNOWN;
        }

        return version;
    }

    private static String parseBootloaderVersion(byte input) {
        String version;

        switch (input) {
            case 0x1:
                version = "SB1.0.0";
                break;
            default:
                version = UNKNOWN;
        }

        return version;
    }

    private static BroadcastingPower parseBroadcastingPower(byte input) {
        // Only the low nibble counts; codes 0–7 map to levels in the order listed, and 8–15 fall
        // back to LEVEL_4.
        switch ((byte) (input & 0x0F)) {
            case 0x0:
                return BroadcastingPower.LEVEL_1;
            case 0x1:
                return BroadcastingPower.LEVEL_2;
            case 0x2:
                return BroadcastingPower.LEVEL_3;
            case 0x3:
                return BroadcastingPower.LEVEL_7;
            case 0x4:
                return BroadcastingPower.LEVEL_5;
            case 0x5:
                return BroadcastingPower.LEVEL_6;
            case 0x6:
                return BroadcastingPower.LEVEL_4;
            case 0x7:
                return BroadcastingPower.LEVEL_8;
            default:
                return BroadcastingPower.LEVEL_4;
        }
    }

    private static long parseMotionStateDuration(byte input) {

        // The top two bits give the unit and the low six bits the count: 0x45 is 5 minutes (300
        // s), and 0xE3 is unit 3, count 35, so 3 weeks (1814400 s).
        final byte unit = (byte) (input >>> 6 & 0x03);
        final byte duration = (byte) (input & 0x3F);

        switch (unit) {
            case 0x0:
                return duration;
            case 0x1:
                return TimeUnit.MINUTES.toSeconds(duration);
            case 0x2:
                return TimeUnit.HOURS.toSeconds(duration);
            default:
                // days or weeks
                if (duration < 32) {
                    // days
                    return TimeUnit.DAYS.toSeconds(duration);
                } else {
                    // weeks
                    return 7 * TimeUnit.DAYS.toSeconds(duration - 32);
                }
        }
    }

    private static boolean parseMotionState(byte motionStateByte) {
        // Bit 0x40 of byte 13 is the motion flag; the same byte also holds the voltage bits and
        // the idle/stress bit.
        return (motionStateByte & 0x40) == 0x40;
    }
}
