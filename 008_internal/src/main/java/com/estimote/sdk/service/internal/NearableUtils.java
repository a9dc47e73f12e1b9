/*
 * Decodes a Bluetooth LE scan record into a Nearable when the record has an empty service-data map
 * and a 20-byte manufacturer-specific block under the Estimote ID. parse first checks the record
 * with isNearable and then checks the protocol byte at index 0. It then passes fixed offsets of
 * the block to small private decoders. Bytes 1–8 form the hex identifier, which also yields a
 * Region, and bytes 9–19 carry versions, temperature, motion, acceleration, battery and power. The
 * decoders keep no state, so their order inside parse does not matter.
 */
package com.estimote.sdk.service.internal;

import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableUtils {

  /**
   * Returned by the version decoders when a byte matches none of their known values.
   */
  public static final String UNKNOWN = "Unknown";
  private static final int ESTIMOTE_MANUFACTURER_ID = 349;
  /**
   * isNearable requires exactly this length, which keeps every fixed index from 0 to 19 used by
   * parse inside the array.
   */
  private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 20;
  private static final String UUID_STATIC_PART = "d0d3fa86-ca76-45ec-9bd9-6af4";


  /**
   * The service-data map must exist but be empty, so a null map or any entry rejects the record,
   * as does a missing or wrongly sized manufacturer block.
   */
  public static boolean isNearable(ScanRecord scanRecord) {
    return scanRecord != null && scanRecord.getServiceData() != null &&
        scanRecord.getServiceData().size() == 0 &&
        scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) != null &&
        scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID).length ==
            MANUFACTURER_SPECIFIC_DATA_LENGTH;
  }

  public static Nearable parse(ScanRecord scanRecord, int rssi) {
    if (!isNearable(scanRecord)) {
      return null;
    }
    byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(
        ESTIMOTE_MANUFACTURER_ID);
    // Only protocol version 1 is decoded; any other value yields null, the same as a record that
    // is not a nearable.
    byte protocolVersion = manufacturerSpecificData[0];
    if (protocolVersion != 0x01) {
      return null;
    }
    // Bytes 1 through 8 become a 16-character lowercase hex string, used both as the nearable ID
    // and as the source of its region.
    String identifier = ByteString.of(manufacturerSpecificData, 1, 8).hex();
    Region region = parseRegion(identifier);
    // Byte 19 is shared: bit 6 gives the firmware state and its low nibble gives the broadcasting
    // power. Byte 10 likewise feeds both the firmware and the bootloader version lookups.
    Nearable.FirmwareState firmwareState = parseFirmwareState(manufacturerSpecificData[19]);
    String hardwareVersion = parseHardwareVersion(manufacturerSpecificData[9]);
    String firmwareVersion = parseFirmwareVersion(manufacturerSpecificData[10]);
    String bootloaderVersion = parseBootloaderVersion(manufacturerSpecificData[10]);
    double temperature = parseTemperature(manufacturerSpecificData);
    boolean isMoving = parseMotionState(manufacturerSpecificData[13]);
    double xAcceleration = parseAcceleration(manufacturerSpecificData[14]);
    double yAcceleration = parseAcceleration(manufacturerSpecificData[15]);
    double zAcceleration = parseAcceleration(manufacturerSpecificData[16]);
    long currentMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[17]);
    long lastMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[18]);
    Nearable.BatteryLevel batteryLevel = batteryLevel(
        parseIdleBatteryVoltage(manufacturerSpecificData),
        parseStressBatteryVoltage(manufacturerSpecificData));
    BroadcastingPower broadcastingPower = parseBroadcastingPower(manufacturerSpecificData[19]);
    return new Nearable(identifier, region, firmwareState, hardwareVersion, firmwareVersion,
                        bootloaderVersion, temperature, rssi, isMoving, xAcceleration, yAcceleration,
                        zAcceleration, currentMotionStateDuration, lastMotionStateDuration,
                        batteryLevel, broadcastingPower
    );
  }

  /**
   * Splits the 16 hex characters: the first 8 finish the UUID, the next 4 give the major and the
   * last 4 the minor. For example, "0123456789abcdef" gives UUID suffix 01234567, major 0x89ab =
   * 35243 and minor 0xcdef = 52719.
   */
  private static Region parseRegion(String identifier) {
    return new Region("nearable-" + identifier,
        UUID.fromString(UUID_STATIC_PART + identifier.substring(0, 8)),
        Integer.parseInt(identifier.substring(8, 12), 16),
        Integer.parseInt(identifier.substring(12), 16));
  }

  private static double parseTemperature(byte[] manufacturerSpecificData) {
    // 12 bits, 4 fraction bits
    int temperatureRaw =
        ((((manufacturerSpecificData[12] & 0xFF) << 8) + (manufacturerSpecificData[11] & 0xFF)) &
            0xFFF) <<
        4;
    // The 12-bit value from byte 11 and the low nibble of byte 12 is shifted left 4 so that its
    // top bit lands on bit 15 as a sign. For example, 0x190 becomes 0x1900 = 6400, giving 25.0,
    // while 0xFF0 becomes 0xFF00, giving (0x7F00 - 32768) / 256 = -1.0.
    if ((temperatureRaw & 0x8000) == 0x0000) {
      double realTemperature = (temperatureRaw & 0xFFFF) / 256.0;
      // Positive readings round up here and negative ones round down below, so both move away from
      // zero at the third decimal.
      return Math.ceil(realTemperature * 1000) / 1000d;
    } else {
      double realTemperature = ((temperatureRaw & 0x7FFF) - 32768) / 256.0;
      return Math.floor(realTemperature * 1000) / 1000d;
    }
  }

  /**
   * The signed byte is scaled linearly, so -64 gives -1000.0 and 127 gives 1984.375.
   */
  private static double parseAcceleration(byte accelerationByte) {
    return accelerationByte * 15.625;
  }

  /**
   * Bit 7 of byte 13 says which kind of reading the voltage bits hold: clear means idle and set
   * means stress, and the other getter returns 0.0.
   */
  private static double parseIdleBatteryVoltage(byte[] manufacturerSpecificData) {
    if ((manufacturerSpecificData[13] & 0x80) != 0) {
      return 0.0;
    } else {
      return countRealVoltage(manufacturerSpecificData);
    }
  }

  private static double parseStressBatteryVoltage(byte[] manufacturerSpecificData) {
    if ((manufacturerSpecificData[13] & 0x80) == 0) {
      return 0.0;
    } else {
      return countRealVoltage(manufacturerSpecificData);
    }
  }

  private static double countRealVoltage(byte[] manufacturerSpecificData) {
    // Takes bits 4–13 of the little-endian pair of bytes 12–13 as a 10-bit value, so this uses the
    // high nibble of byte 12 while the temperature uses its low nibble.
    int bat =
        (((((manufacturerSpecificData[13] & 0xFF) << 8) + (manufacturerSpecificData[12] & 0xFF))) >>>
            4) &
            0x3FF;
    // A raw value of 1023 maps to 3.6 and 0 maps to 0.0, and the result is rounded to three
    // decimals.
    double realVoltage = 3.5999999999999996 * bat / 1023.0;
    return Math.round(realVoltage * 1000) / 1000d;
  }

  /**
   * Only the idle voltage decides the level: 2.95 and above is HIGH, 2.7 up to 2.95 is MEDIUM and
   * any other positive value is LOW. A value of 0.0, which a stress reading leaves here, gives
   * UNKNOWN.
   */
  private static Nearable.BatteryLevel batteryLevel(double idleBatteryVoltage, double stressBatteryVoltage) {
    if (idleBatteryVoltage >= 2.95) {
      return Nearable.BatteryLevel.HIGH;
    } else if (idleBatteryVoltage < 2.95 && idleBatteryVoltage >= 2.7) {
      return Nearable.BatteryLevel.MEDIUM;
    } else if (idleBatteryVoltage > 0) {
      return Nearable.BatteryLevel.LOW;
    }
    return Nearable.BatteryLevel.UNKNOWN;
  }

  private static Nearable.FirmwareState parseFirmwareState(byte input) {
    boolean isApp = (input & 0x40) == 0x40;
    return isApp ? Nearable.FirmwareState.APP : Nearable.FirmwareState.BOOTLOADER;
  }

  private static String parseHardwareVersion(byte hardwareId) {
    switch (hardwareId) {
      case 0x01:
        return "D3.2";
      case 0x02:
        return "D3.3";
      case 0x03:
        return "D3.4";
      case 0x04:
        return "SB0";
      default:
        return UNKNOWN;
    }
  }

  private static String parseFirmwareVersion(byte input) {
    switch (input) {
      case (byte) 0x81:
        return "SA1.0.0";
      case (byte) 0x82:
        return "SA1.0.1";
      default:
        return UNKNOWN;
    }
  }

  private static String parseBootloaderVersion(byte input) {
    switch (input) {
      case 0x01:
        return "SB1.0.0";
      default:
        return UNKNOWN;
    }
  }

  private static BroadcastingPower parseBroadcastingPower(byte input) {
    // Only the low nibble selects the level, and codes 8–15 fall back to LEVEL_4, the same as code
    // 6.
    byte powerIndex = (byte) (input & 0x0F);
    switch (powerIndex) {
      case 0x00:
        return BroadcastingPower.LEVEL_1;
      case 0x01:
        return BroadcastingPower.LEVEL_2;
      case 0x02:
        return BroadcastingPower.LEVEL_3;
      case 0x03:
        return BroadcastingPower.LEVEL_7;
      case 0x04:
        return BroadcastingPower.LEVEL_5;
      case 0x05:
        return BroadcastingPower.LEVEL_6;
      case 0x06:
        return BroadcastingPower.LEVEL_4;
      case 0x07:
        return BroadcastingPower.LEVEL_8;
      default:
        return BroadcastingPower.LEVEL_4;
    }
  }

  private static long parseMotionStateDuration(byte input) {
    // Bits 7–6 choose the unit and bits 5–0 the count, and the result is in seconds; for example,
    // 0x45 is 5 minutes, or 300. The mask drops the sign extension that >>> carries for a negative
    // byte.
    byte unitsIndex = (byte) ((input >>> 6) & 0x03);
    byte interval = (byte) (input & 0x3F);
    switch (unitsIndex) {
      case 0:
        return interval;
      case 1:
        return TimeUnit.MINUTES.toSeconds(interval);
      case 2:
        return TimeUnit.HOURS.toSeconds(interval);
      default:
        // With the top unit, counts below 32 are days, and counts from 32 to 63 are weeks after 32
        // is subtracted. For example, 0xC5 gives 5 days = 432000 and 0xE2 gives 2 weeks = 1209600.
        if (interval < 32) {
          return TimeUnit.DAYS.toSeconds(interval);
        } else {
          return 7 * TimeUnit.DAYS.toSeconds(interval - 0x20);
        }
    }
  }

  /**
   * A set bit 6 of byte 13 means the nearable is moving.
   */
  private static boolean parseMotionState(byte motionStateByte) {
    return (motionStateByte & 0x40) == 0x40;
  }
}
