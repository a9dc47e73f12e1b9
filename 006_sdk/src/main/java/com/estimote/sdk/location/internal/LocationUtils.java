/*
 * Decodes location advertisements from the service data of a BLE scan record, for one fixed
 * service UUID, into EstimoteLocation objects. isProximity picks out matching packets. parse reads
 * the device id, transmit power and channel, using a layout chosen by the protocol version.
 */
package com.estimote.sdk.location.internal;

import android.os.ParcelUuid;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.location.EstimoteLocation;
import com.estimote.sdk.repackaged.android_21.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class LocationUtils {

  private final static ParcelUuid ESTIMOTE_SERVICE_UUID =
      new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));;

  public static boolean isProximity(ScanRecord scanRecord) {
    // Matches only when the low nibble of the first service-data byte is 1. The high nibble is the
    // protocol version that parse reads.
    return scanRecord != null && scanRecord.getServiceData() != null && scanRecord.getServiceData().size() != 0 && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) != null
        && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID).length > 0
        && (scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID)[0] & 0x0F) == 1;
  }
  /**
   * Maps the two low bits of the channel value to a channel number; index 0 gives 0.
   */
  private static int[] chanelMap = {0, 37, 38, 39};

  public static EstimoteLocation parse(ScanRecord scanRecord, int rssi) {
    if (!isProximity(scanRecord)) { return null; }

    byte[] data = scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);

    ByteBuffer parser = ByteBuffer.wrap(data);
    byte versionProtocol = parser.get();
    int protocolVersion = (versionProtocol & 0xF0) >> 4;

    // Version 0 carries an 8-byte id and one trailing byte, and any other version carries a
    // 16-byte id and two trailing bytes. For example, a first byte of 0x01 needs at least 9 more
    // bytes, and 0x11 needs at least 18.
    int payloadLength = protocolVersion == 0 ? 8 : 16;
    int trailingLength = protocolVersion == 0 ? 1 : 2;
    if (parser.remaining() < payloadLength + trailingLength) { return null; }

    byte[] payload = new byte[payloadLength];
    parser.get(payload);
    DeviceId deviceId = DeviceId.fromBytes(payload);

    byte advPower = parser.get();

    byte txPower;
    byte channel;
    if (protocolVersion == 0) {
      txPower = (byte) parseBroadcastingPower(advPower).powerInDbm;
      // Version 0 packs power and channel into one byte. For example, 0x26 gives power code 6,
      // which maps to LEVEL_4, and channel bits 2, which map to 38. The mask strips the sign bits
      // that the shift carries in from a byte.
      channel = (byte) (((byte) (advPower >> 4)) & 0x0F);
    } else {
      txPower = advPower;
      channel = parser.get();
    }

    return new EstimoteLocation(deviceId, rssi, txPower, chanelMap[channel & 0x3]);
  }

  /**
   * Only the low nibble is looked up, so any code from 8 to 15 falls back to LEVEL_4.
   */
  private static BroadcastingPower parseBroadcastingPower(byte advPowerByte) {
    byte advPower = (byte) (advPowerByte & 0x0f);

    switch (advPower) {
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
}
