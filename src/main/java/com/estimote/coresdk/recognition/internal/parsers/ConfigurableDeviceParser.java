/*
 * Recognises a configurable device from a scan record, returning a ConfigurableDevice or null.
 * tryParse tries the location-beacon layout first, keyed on service data under DEVICE_ID_SERVICE.
 * Only when that yields nothing does it try the proximity-beacon layout, which accepts several
 * advertisement shapes but requires one of two fixed device names. Both paths require the
 * connectable bit in the advertise flags. Version strings are unpacked from nibbles of three
 * service-data bytes.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import android.bluetooth.BluetoothUuid;
import android.bluetooth.le.ScanRecord;
import com.google.common.base.Objects;

public class ConfigurableDeviceParser extends AbstractParser<ConfigurableDevice> {

  private static final ParcelUuid DEVICE_ID_SERVICE = BluetoothUuid.parseUuidFrom(new byte[]{(byte) 0x9A, (byte) 0xFE});
  private static final ParcelUuid BEACON_SERVICE_DATA = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final int IBEACON_MANUF_ID = 76;
  private static final int ESTIMOTE_MANUFACTURER_ID = 0x0000015D;
  private static final int ESTIMOTE_PACKET_TYPE = 0x81;
  private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;
  private static final int VERSION_BYTES_OFFSET = 17;
  private static final int VERSION_BYTES_LENGTH = 3;

  public ConfigurableDeviceParser(RssiCache rssiCache, Listener<ConfigurableDevice> listener) {
    super(rssiCache, listener);
  }

  @Override
  protected ConfigurableDevice tryParse(UnparsedScanRecord scanRecord) {
    ConfigurableDevice locationBeacon = checkForLocationBeacon(scanRecord);
    if (locationBeacon == null) {
      return checkForProximityBeacon(scanRecord);
    } else {
      return locationBeacon;
    }
  }

  private ConfigurableDevice checkForProximityBeacon(UnparsedScanRecord scanRecord) {
    // Only manufacturer data under ID 76 is considered; when the record has no manufacturer map at
    // all this stays null, which isBootloader relies on.
    byte[] manufData = scanRecord.scanRecord.getManufacturerSpecificData() != null ? scanRecord.scanRecord.getManufacturerSpecificData(IBEACON_MANUF_ID) : null;
    ScanRecord androidScanRecord = scanRecord.scanRecord;

    boolean isEddystone = EddystoneParser.isEddystone(scanRecord.scanRecord);
    // Any non-empty entry counts here, without the length or prefix checks BeaconParser applies.
    boolean isIBeacon = manufData != null && manufData.length > 0;
    boolean isBootloader = androidScanRecord.getServiceData() != null
            && androidScanRecord.getServiceData().size() == 1 /* BEACON_SERVICE_DATA */
            && androidScanRecord.getServiceData().containsKey(BEACON_SERVICE_DATA)
            && androidScanRecord.getServiceData().get(BEACON_SERVICE_DATA).length == BOOTLOADER_SERVICE_DATA_LENGTH
            && manufData == null;

    // The name must be exactly one of the two literals; Objects.equal returns false for a null
    // device name rather than throwing.
    if ((isIBeacon || isEddystone || isBootloader)
            && (Objects.equal("EST", androidScanRecord.getDeviceName())
            || Objects.equal("estimote", androidScanRecord.getDeviceName()))
            && isConnectable(androidScanRecord)) {
      ConfigurableDevice proximityBeacon = new ConfigurableDevice(
              DeviceType.PROXIMITY_BEACON,
              DeviceId.fromString(scanRecord.device.getAddress().replaceAll(":", "")),
              MacAddress.fromString(scanRecord.device.getAddress()),
              "",
              ""
      );

      int measuredPower = 0;

      if (isEddystone) {
        byte calibratedPower = androidScanRecord.getBytes()[12];
        measuredPower = calibratedPower - 41;
      } else if (isIBeacon) {
        measuredPower = manufData[manufData.length - 1];
      } else if (isBootloader) {
        measuredPower = androidScanRecord.getServiceData(BEACON_SERVICE_DATA)[6];
      }

      return proximityBeacon;
    } else {
      return null;
    }
  }

  private ConfigurableDevice checkForLocationBeacon(UnparsedScanRecord unparsedRecord) {
    ScanRecord scanRecord = unparsedRecord.scanRecord;
    byte[] serviceData = scanRecord.getServiceData() != null ? scanRecord.getServiceData(DEVICE_ID_SERVICE) : null;
    byte[] manufactureSpecificData = scanRecord.getManufacturerSpecificData() != null ? scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) : null;

    // Service data that is missing or 4 bytes or shorter returns null here.
    if (serviceData != null && serviceData.length > 4) {
      // Only the low nibble of the first byte is the packet type, so 0x10 and 0x00 both give 0.
      int packetType = serviceData[0] & 0xF;

      // A location beacon needs type 0, the connectable flag and at least 20 bytes so the version
      // bytes at 17..19 exist; a miss falls through to the final return null.
      if ((packetType == 0) && isConnectable(scanRecord)
          && serviceData.length >= VERSION_BYTES_OFFSET + VERSION_BYTES_LENGTH) {
        // The serial takes length - 4 bytes starting at index 1: a 20-byte entry gives 16 bytes at
        // indexes 1..16, stopping before the version bytes.
        byte[] serialNumberBytes = new byte[serviceData.length - 4];
        System.arraycopy(serviceData, 1, serialNumberBytes, 0, serviceData.length - 4);

        byte[] versionBytes = new byte[VERSION_BYTES_LENGTH];
        System.arraycopy(serviceData, VERSION_BYTES_OFFSET, versionBytes, 0, VERSION_BYTES_LENGTH);

        boolean isShaken = false;
        boolean isClose = false;

        // Motion and proximity bits are read only from manufacturer data longer than 2 bytes whose
        // first byte equals ESTIMOTE_PACKET_TYPE; otherwise both flags stay false.
        if ((manufactureSpecificData != null) && (manufactureSpecificData.length > 2) && ((manufactureSpecificData[0] & 0xff) == ESTIMOTE_PACKET_TYPE)) {
          isShaken = (manufactureSpecificData[1] & 0b1) > 0;
          // Bit 1 of byte 1 alone is not enough: byte 5, read as signed, must also be at or below
          // the current RSSI, so -70 against an RSSI of -60 counts as close.
          isClose = ((manufactureSpecificData[1] >> 1) & 0b1) > 0
              && manufactureSpecificData.length > 5
              && manufactureSpecificData[5] <= unparsedRecord.rssi;
        }

        ConfigurableDevice locationBeacon = new ConfigurableDevice(
                DeviceType.LOCATION_BEACON,
                DeviceId.fromBytes(serialNumberBytes),
                MacAddress.fromString(unparsedRecord.device.getAddress()),
                getAppVersionFromBytes(versionBytes),
                getBootloaderVersionFromBytes(versionBytes),
                isShaken,
                isClose,
                unparsedRecord.rssi,
                -12,
                unparsedRecord.timestamp
        );

        return locationBeacon;
      }
    } else {
      return null;
    }

    return null;
  }


  /**
   * Tests bit 1 (0x2) of the advertise flags: flags 0x06 pass, 0x04 fail.
   */
  private boolean isConnectable(ScanRecord androidScanRecord) {
    return (androidScanRecord.getAdvertiseFlags() & 0x2) == 0x2;
  }

  /**
   * App version is the low nibble of byte 1, then the high and low nibbles of byte 0, so bytes
   * 0x34, 0x12 give "2.3.4".
   */
  private String getAppVersionFromBytes(byte[] versionBytes) {
    int major = versionBytes[1] & 0xf;
    int minor = (versionBytes[0] & 0xf0) >> 4;
    int bugFix = versionBytes[0] & 0xf;

    return major + "." + minor + "." + bugFix;
  }

  /**
   * Bootloader version is the high and low nibbles of byte 2, then the high nibble of byte 1, so
   * byte 2 = 0x41 and byte 1 = 0x12 give "4.1.1"; byte 1 is shared with the app major.
   */
  private String getBootloaderVersionFromBytes(byte[] versionBytes) {
    int major = (versionBytes[2] & 0xf0) >> 4;
    int minor = versionBytes[2] & 0xf;
    int bugFix = (versionBytes[1] & 0xf0) >> 4;

    return major + "." + minor + "." + bugFix;
  }
}
