/*
 * Turns a raw BLE scan record into a Beacon, or null, by testing two layouts in order. The first
 * needs a record whose device name equals the literal, an empty manufacturer map and a single
 * 7-byte service-data entry under BEACON_SERVICE_DATA; it yields a beacon with the fixed proximity
 * UUID and major and minor of -1. Otherwise a 23-byte manufacturer entry under ID 76 starting with
 * bytes 2 and 21 is decoded into UUID, major, minor and power.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;
import com.estimote.coresdk.recognition.utils.MacAddress;
import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BeaconParser extends AbstractParser<Beacon> {

  private static final ParcelUuid BEACON_SERVICE_DATA = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final int APPLE_MANUFACTURER_ID = 76;
  private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;
  private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 23;

  public BeaconParser(RssiCache rssiCache, Listener<Beacon> listener) {
    super(rssiCache, listener);
  }

  @Override
  public Beacon tryParse(UnparsedScanRecord unparsedScanRecord) {
    ScanRecord scanRecord = unparsedScanRecord.scanRecord;

    // Check for Estimote Bootloader
    if ("estimote".equals(scanRecord.getDeviceName())
        && scanRecord.getManufacturerSpecificData() != null
        && scanRecord.getManufacturerSpecificData().size() == 0
        && scanRecord.getServiceData().size() == 1 /* BEACON_SERVICE_DATA */
        && scanRecord.getServiceData().containsKey(BEACON_SERVICE_DATA)
        && scanRecord.getServiceData().get(BEACON_SERVICE_DATA).length == BOOTLOADER_SERVICE_DATA_LENGTH) {
      byte[] bootloaderSending = scanRecord.getServiceData(BEACON_SERVICE_DATA);
      // Byte 6 is read as a signed Java byte, so 0xC5 gives -59 rather than 197.
      int measuredPower = bootloaderSending[6];

      return new Beacon(
          EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID,
          MacAddress.fromString(unparsedScanRecord.device.getAddress()),
          -1,
          -1,
          measuredPower,
          unparsedScanRecord.rssi
      );
    }

    // Check for iBeacons.
    else if (scanRecord.getManufacturerSpecificData() != null
        && scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) != null
        && scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID).length == MANUFACTURER_SPECIFIC_DATA_LENGTH
        && scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID)[0] == 2
        && scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID)[1] == 21) {

      byte[] iBeaconSending = scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);
      // Offsets in the 23-byte entry: 2..17 are the UUID, 18..19 major, 20..21 minor, and the last
      // byte (22) is measured power.
      byte[] proximityUuidBytes = Arrays.copyOfRange(iBeaconSending, 2, 18);
      byte[] majorBytes = Arrays.copyOfRange(iBeaconSending, 18, 20);
      byte[] minorBytes = Arrays.copyOfRange(iBeaconSending, 20, 22);
      int measuredPower = iBeaconSending[iBeaconSending.length - 1];

      ByteBuffer byteBuffer = ByteBuffer.wrap(proximityUuidBytes);
      // ByteBuffer reads big-endian by default, so the first eight bytes form the UUID's high half
      // and the next eight its low half.
      UUID proximityUUID = new UUID(byteBuffer.getLong(), byteBuffer.getLong());
      // Big-endian unsigned 16-bit: bytes 0x01, 0x2C give 1 * 256 + 44 = 300, so major and minor
      // range from 0 to 65535.
      int major = unsignedByteToInt(majorBytes[0]) * 256 + unsignedByteToInt(majorBytes[1]);
      int minor = unsignedByteToInt(minorBytes[0]) * 256 + unsignedByteToInt(minorBytes[1]);

      return new Beacon(
          proximityUUID,
          MacAddress.fromString(unparsedScanRecord.device.getAddress()),
          major,
          minor,
          measuredPower,
          unparsedScanRecord.rssi
      );

    } else {
      return null;
    }
  }

  /**
   * Masks off sign extension so 0xFF becomes 255 instead of -1.
   */
  private int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }
}
