/*
 * Decodes mirror frames, marked by frame code 6 in the low nibble of the first service-data byte,
 * into Mirror packets. Each packet holds the 16-byte device ID, the sender's MAC address, the
 * cache-estimated RSSI and the power byte.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MirrorParser extends AbstractParser<Mirror> {
    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(
            UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    public MirrorParser(RssiCache rssiCache, Listener listener) {
        super(rssiCache, listener);
    }

    /**
     * Requires at least 18 bytes, exactly what tryParse reads: 1 frame byte, 16 ID bytes and 1
     * power byte. Because of this, the reads after it stay in bounds.
     */
    public static boolean isMirror(ScanRecord scanRecord) {
        return scanRecord != null &&
                scanRecord.getServiceData() != null &&
                scanRecord.getServiceData().size() != 0 &&
                scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) != null &&
                scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID).length >= 18 &&
                (scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID)[0] & 0x0f) == 0x06;
    }

    @Override
    protected Mirror tryParse(UnparsedScanRecord unparsedScanRecord) {

        if (!isMirror(unparsedScanRecord.scanRecord)) {
            return null;
        }

        // The MAC address comes from the scanned Bluetooth device, not from the payload.
        MacAddress macAddress = MacAddress.fromString(unparsedScanRecord.device.getAddress());

        byte[] data = unparsedScanRecord.scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);

        ByteBuffer buff = ByteBuffer.wrap(data);
        // skip frame type byte
        buff.get();

        byte[] bytesOfDeviceId = new byte[16];
        buff.get(bytesOfDeviceId);
        DeviceId deviceId = DeviceId.fromBytes(bytesOfDeviceId);

        // Kept as the raw byte, without the code-to-level table the other parsers apply.
        byte broadcastingPower = buff.get();

        // The RSSI is the cache's estimate for this device, built from the raw reading and
        // timestamp.
        return new Mirror(deviceId, macAddress, rssiCache.getEstimatedRssiForDevice(unparsedScanRecord.device, unparsedScanRecord.rssi, unparsedScanRecord.timestamp), broadcastingPower);
    }
}
