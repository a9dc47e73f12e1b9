/*
 * Recognises frames carrying an ephemeral identifier in scan records and wraps them as
 * EddystoneEIDFrame, or returns null. A record passes when it lists the service UUID with
 * non-empty service data for it, and raw byte 11 has high nibble 3.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.utils.MacAddress;
import android.bluetooth.le.ScanRecord;
import okio.ByteString;

import java.util.UUID;

public class EddystoneEidParser extends AbstractParser<EddystoneEIDFrame> {

  private static final ParcelUuid EDDYSTONE_SERVICE_UUID = new ParcelUuid(
      UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb")
  );

  public EddystoneEidParser(RssiCache rssiCache, Listener<EddystoneEIDFrame> listener) {
    super(rssiCache, listener);
  }

  @Override
  protected EddystoneEIDFrame tryParse(UnparsedScanRecord scan) {
    return parseEddystoneEid(scan.device, scan.rssi, scan.scanRecord, scan.timestamp);
  }

  public EddystoneEIDFrame parseEddystoneEid(
      BluetoothDevice device,
      int rssi,
      ScanRecord scanRecord,
      long scannedTimestamp
  ) {
    // The && order matters: isEidPacket indexes the raw bytes directly and is reached only after
    // isEddystone has passed.
    if (isEddystone(scanRecord) && isEidPacket(scanRecord)) {
      return new EddystoneEIDFrame(
          MacAddress.fromString(device.getAddress()),
          scanRecord.getBytes()[12],
          rssi,
          ByteString.of(scanRecord.getBytes(), 13, 8)
      );
    } else {
      return null;
    }
  }

  public boolean isEddystone(ScanRecord scanRecord) {
    return scanRecord != null
        && scanRecord.getServiceUuids() != null
        && scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length > 0;
  }

  public boolean isEidPacket(ScanRecord scanRecord) {
    return (scanRecord.getBytes()[11] & 0xf0) == 0x30;
  }
}
