/*
 * Decodes nearable advertisements from manufacturer-specific data into Nearable values. A record
 * qualifies only with a 20-byte payload under manufacturer ID 349, a non-null but empty
 * service-data map and protocol byte 1. The 8-byte identifier feeds both the hex identifier string
 * and a derived BeaconRegion. The remaining fixed offsets hold packed sensor, version and battery
 * fields. Some bytes are shared by several decoders: byte 10 for firmware and bootloader versions,
 * byte 12 for temperature and battery, byte 13 for motion and battery, and byte 19 for firmware
 * state and power.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Nearable;
import android.bluetooth.le.ScanRecord;
import okio.ByteString;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableParser extends AbstractParser<Nearable> {

    private static final int ESTIMOTE_MANUFACTURER_ID = 349;
    private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 20;
    /**
     * The static UUID prefix is joined with the first 8 hex characters of the identifier to form a
     * 36-character UUID.
     */
    private static final String UUID_STATIC_PART = "d0d3fa86-ca76-45ec-9bd9-6af4";
    public static final String UNKNOWN = "Unknown";

    public NearableParser(RssiCache rssiCache, Listener<Nearable> listener) {
        super(rssiCache, listener);
    }

    @Override
    protected Nearable tryParse(UnparsedScanRecord unparsedScanRecord) {
        // Uses the raw RSSI from the record; no cache estimate is applied here.
        return parseNearable(unparsedScanRecord.scanRecord, unparsedScanRecord.rssi);
    }

    private Nearable parseNearable(final ScanRecord scanRecord,
                                   final int rssi) {
        if (!isNearable(scanRecord)) {
            return null;
        }

        final byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID);
        final byte protocolVersion = manufacturerSpecificData[0];

        if (protocolVersion != 1) {
            return null; // currently in use protocol
        }

        // Bytes 1 to 8 become 16 lowercase hex characters, which later name the region and supply
        // its UUID tail, major and minor.
        final String identifier = ByteString.of(manufacturerSpecificData, 1, 8).hex();
        final BeaconRegion region = parseRegion(identifier);
        final Nearable.FirmwareState firmwareState = parseFirmwareState(manufacturerSpecificData[19]);
        final String hardwareVersion = parseHardwareVersion(manufacturerSpecificData[9]);
        final String firmwareVersion = parseFirmwareVersion(manufacturerSpecificData[10]);
        // The same byte feeds both version lookups, which match different values (0x81/0x82 versus
        // 0x01), so at most one of them is known.
        final String bootloaderVersion = parseBootloaderVersion(manufacturerSpecificData[10]);
        final double temperature = parseTemperature(manufacturerSpecificData);
        final boolean isMoving = parseMotionState(manufacturerSpecificData[13]);
        final double xAcceleration = parseAcceleration(manufacturerSpecificData[14]);
        final double yAcceleration = parseAcceleration(manufacturerSpecificData[15]);
        final double zAcceleration = parseAcceleration(manufacturerSpecificData[16]);
        final long currentMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[17]);
        final long lastMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[18]);
        final double idleVoltage = parseIdleBatteryVoltage(manufacturerSpecificData);
        final double stressVoltage = parseStressBatteryVoltage(manufacturerSpecificData);
        // Both voltages are derived first, because bit 7 of byte 13 decides which of the two holds
        // the reading and which is 0.
        final Nearable.BatteryLevel batteryLevel = batteryLevel(idleVoltage, stressVoltage);
        final BroadcastingPower broadcastingPower = parseBroadcastingPower(manufacturerSpecificData[19]);

        return new Nearable(identifier, region, firmwareState, hardwareVersion,
                firmwareVersion, bootloaderVersion, temperature,
                rssi, isMoving, xAcceleration, yAcceleration, zAcceleration,
                currentMotionStateDuration, lastMotionStateDuration, batteryLevel, broadcastingPower);
    }

    /**
     * Requires service data to be present but empty, which separates these packets from frames
     * that use the service-data parsers. It also requires the exact 20-byte length, so every fixed
     * index used later is in range.
     */
    public static boolean isNearable(final ScanRecord scanRecord) {
        return scanRecord != null &&
                scanRecord.getServiceData() != null &&
                scanRecord.getServiceData().size() == 0 &&
                scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) != null &&
                scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID).length == MANUFACTURER_SPECIFIC_DATA_LENGTH;
    }

    /**
     * For example, identifier "0123456789abcdef" gives a UUID ending in "01234567", major 0x89ab =
     * 35243 and minor 0xcdef = 52719, in a region named "nearable-0123456789abcdef".
     */
    private BeaconRegion parseRegion(final String identifier) {
        return new BeaconRegion("nearable-" + identifier,
                UUID.fromString(UUID_STATIC_PART + identifier.substring(0, 8)),
                Integer.parseInt(identifier.substring(8, 12), 16), /* major */
                Integer.parseInt(identifier.substring(12), 16)); /* minor */
    }

    private double parseTemperature(final byte[] scanRecord) {
        // The 12-bit value is the low nibble of byte 12 followed by byte 11, shifted into the top
        // of 16 bits so that bit 15 is its sign.
        final int temperatureRaw = (((scanRecord[12] & 0xff) << 8) +
                (scanRecord[11] & 0xff) & 0x0FFF) << 4;

        // Positive values are divided by 256 and rounded up to 3 decimals. For example, bytes 11 =
        // 0x90 and 12 = 0x01 give 0x1900 = 6400, then 25.0.
        if ((temperatureRaw & 0x8000) == 0) { /* not negative */
            double realTemperature = (temperatureRaw & 0xFFFF) / 256.;
            return Math.ceil(realTemperature * 1000) / 1000;
        } else {
            // Negative values subtract 32768 from the low 15 bits and round down. For example, raw
            // 0xFFF0 gives -16/256 = -0.0625.
            double realTemperature = ((temperatureRaw & 0x7FFF) - 32768) / 256.;
            return Math.floor(realTemperature * 1000) / 1000;
        }
    }

    private double parseAcceleration(final byte accelerationByte) {
        // Signed byte times 15.625, so -64 gives -1000.0 and 64 gives 1000.0.
        return accelerationByte * 15.625;
    }

    private double parseIdleBatteryVoltage(final byte[] scanRecord) {
        // Bit 7 of byte 13 set means the reading is a stress measurement, so the idle voltage is
        // reported as 0.
        if ((scanRecord[13] & 0x80) != 0) {
            return 0;
        }

        return countRealVoltage(scanRecord);
    }

    private double parseStressBatteryVoltage(final byte[] scanRecord) {
        // The counterpart check: with bit 7 clear the reading is idle, so the stress voltage is 0.
        if ((scanRecord[13] & 0x80) == 0) {
            return 0;
        }

        return countRealVoltage(scanRecord);
    }

    private double countRealVoltage(final byte[] scanRecord) {
        // Takes 10 bits from the top nibble of byte 12 and the low 6 bits of byte 13, leaving out
        // the flag bits 6 and 7.
        final int battery = (((scanRecord[13] & 0xff) << 8) + (scanRecord[12] & 0xff) >>> 4) & 0x03FF;
        // Scales the 0 to 1023 range to about 0 to 3.6 and rounds to 3 decimals. For example, 1023
        // gives 3.6 and 512 gives about 1.802.
        double realVoltage = 3.5999999999999996 * battery / 1023;
        return (double) Math.round(realVoltage * 1000) / 1000;
    }

    /**
     * Thresholds apply to the idle voltage: 2.95 or more is HIGH, 2.7 up to 2.95 is MEDIUM, and
     * above 0 is LOW. An idle voltage of 0, as on any stress-flagged packet, gives UNKNOWN.
     */
    private Nearable.BatteryLevel batteryLevel(final double idleVoltage, final double stressVoltage) {
        if (idleVoltage >= 2.95) {
            return Nearable.BatteryLevel.HIGH;
        } else if (idleVoltage < 2.95 && idleVoltage >= 2.7) {
            return Nearable.BatteryLevel.MEDIUM;
        } else if (idleVoltage > 0) {
            return Nearable.BatteryLevel.LOW;
        } else {
            return Nearable.BatteryLevel.UNKNOWN;
        }
    }

    /**
     * Bit 6 of byte 19 set means the application is running; otherwise the state is bootloader.
     */
    private Nearable.FirmwareState parseFirmwareState(final byte firmwareByte) {
        final boolean isAppRunning = (firmwareByte & 0x40) == 0x40;
        return isAppRunning ? Nearable.FirmwareState.APP : Nearable.FirmwareState.BOOTLOADER;
    }

    private String parseHardwareVersion(final byte hardwareByte) {
        switch (hardwareByte) {
            case 0x1:
                return "D3.2";
            case 0x2:
                return "D3.3";
            case 0x3:
                return "D3.4";
            case 0x4:
                return "SB0";
            default:
                return UNKNOWN;
        }
    }

    private String parseFirmwareVersion(final byte firmwareByte) {
        switch (firmwareByte) {
            case (byte) 0x81:
                return "SA1.0.0";
            case (byte) 0x82:
                return "SA1.0.1";
            default:
                return UNKNOWN;
        }
    }

    private String parseBootloaderVersion(final byte bootloaderByte) {
        switch (bootloaderByte) {
            case 0x1:
                return "SB1.0.0";
            default:
                return UNKNOWN;
        }
    }

    /**
     * Same code-to-level table as the location parser, read from the low nibble of byte 19; codes
     * 8 to 15 fall back to LEVEL_4.
     */
    private BroadcastingPower parseBroadcastingPower(final byte data) {
        final byte broadcastingPowerRaw = (byte) (data & 0x0F);
        final BroadcastingPower broadcastingPower;
        switch (broadcastingPowerRaw) {
            case 0x0:
                broadcastingPower = BroadcastingPower.LEVEL_1;
                break;
            case 0x1:
                broadcastingPower = BroadcastingPower.LEVEL_2;
                break;
            case 0x2:
                broadcastingPower = BroadcastingPower.LEVEL_3;
                break;
            case 0x4:
                broadcastingPower = BroadcastingPower.LEVEL_5;
                break;
            case 0x6:
                broadcastingPower = BroadcastingPower.LEVEL_4;
                break;
            case 0x5:
                broadcastingPower = BroadcastingPower.LEVEL_6;
                break;
            case 0x3:
                broadcastingPower = BroadcastingPower.LEVEL_7;
                break;
            case 0x7:
                broadcastingPower = BroadcastingPower.LEVEL_8;
                break;
            default:
                broadcastingPower = BroadcastingPower.LEVEL_4;
        }
        return broadcastingPower;
    }

    /**
     * Returns seconds. The top 2 bits choose the unit and the low 6 bits the count. For example,
     * 0x45 gives 5 minutes = 300 s.
     */
    private long parseMotionStateDuration(final byte data) {
        final byte timeUnit = (byte) (data >>> 6 & 0x03);
        final byte timeValue = (byte) (data & 0x3F);

        switch (timeUnit) {
            case 0x0:
                return timeValue;
            case 0x1:
                return TimeUnit.MINUTES.toSeconds(timeValue);
            case 0x2:
                return TimeUnit.HOURS.toSeconds(timeValue);
            default:
                if (timeValue < 32) {
                    return TimeUnit.DAYS.toSeconds(timeValue);
                } else {
                    // In the day unit, counts 32 to 63 are weeks offset by 32. For example, 0xE4
                    // gives value 36, which is 4 weeks = 2419200 s.
                    return 7 * TimeUnit.DAYS.toSeconds(timeValue - 32);
                }
        }
    }

    /**
     * Bit 6 of byte 13 set means moving; bit 7 of the same byte is the battery-mode flag.
     */
    private boolean parseMotionState(final byte motionStateByte) {
        return (motionStateByte & 0x40) == 0x40;
    }

}
