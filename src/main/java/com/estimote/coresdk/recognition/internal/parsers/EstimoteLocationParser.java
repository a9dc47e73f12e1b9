/*
 * Decodes location packets from the service data of a BLE scan record into EstimoteLocation values
 * carrying a device ID, RSSI, broadcasting power and channel. tryParse passes the RSSI estimate
 * that the shared RssiCache returns for the device. parse first checks the frame code, then the
 * protocol version in the same byte. Together they fix the ID length and the layout of the
 * trailing power and channel fields.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.utils.DeviceId;
import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EstimoteLocationParser extends AbstractParser<EstimoteLocation> {

    /**
     * Every service-data lookup in this class uses this key, so a record without data under it is
     * rejected.
     */
    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(
            UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * Turns the 2-bit channel index into a channel number: index 0 gives 0, 1 gives 37, 2 gives 38
     * and 3 gives 39.
     */
    private static int[] chanelmap = {0, 37, 38, 39};

    public EstimoteLocationParser(RssiCache rssiCache, Listener<EstimoteLocation> listener) {
        super(rssiCache, listener);
    }

    @Override
    protected EstimoteLocation tryParse(UnparsedScanRecord unparsedScanRecord) {
        // The packet gets the cache's estimate built from the raw RSSI and timestamp, not the raw
        // reading itself.
        return parse(unparsedScanRecord.scanRecord, rssiCache.getEstimatedRssiForDevice(
                unparsedScanRecord.device, unparsedScanRecord.rssi,
                unparsedScanRecord.timestamp));
    }

    /**
     * Matches only when the low nibble of the first byte is 1; the high nibble holds the protocol
     * version and is ignored here. The null and empty checks run before the byte is indexed.
     */
    private static boolean isProximity(ScanRecord scanRecord) {
        return scanRecord != null
                && scanRecord.getServiceData() != null
                && scanRecord.getServiceData().size() != 0
                && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) != null
                && scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID).length > 0
                && (scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID)[0] & 0x0f) == 0x01;
    }

    /**
     * Public entry that takes an already chosen RSSI. It returns null when the record is not a
     * location frame or is too short for its version's layout.
     */
    public EstimoteLocation parse(ScanRecord scanRecord, int rssi) {

        if (!isProximity(scanRecord)) {
            return null;
        }

        byte[] data = scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);
        ByteBuffer buff = ByteBuffer.wrap(data);
        byte protoAndVer = buff.get();
        // For example, a first byte of 0x11 gives version 1 and 0x01 gives version 0.
        int protocolVersion = (protoAndVer & 0xf0) >> 4;


        int deviceIdLength = protocolVersion == 0 ? 8 : 16;
        // Version 0 needs an 8-byte ID plus one packed byte (9 bytes after the header). Later
        // versions need a 16-byte ID plus separate power and channel bytes (18 bytes), so every
        // later get stays in bounds.
        if (buff.remaining() < deviceIdLength + (protocolVersion == 0 ? 1 : 2)) {
            return null;
        }

        byte[] deviceIdBytes = new byte[deviceIdLength];
        buff.get(deviceIdBytes);
        DeviceId deviceId = DeviceId.fromBytes(deviceIdBytes);

        byte broadcastingPower;
        byte channelIndex;

        byte data2 = buff.get();
        if (protocolVersion == 0) {
            // The low nibble is a power code mapped through the table below, and the high nibble
            // is the channel index. For example, 0x25 gives code 5 (LEVEL_6) and channel index 2
            // (38).
            broadcastingPower = (byte) parseBroadcastingPower(data2).powerInDbm;
            channelIndex = (byte) ((data2 >> 4) & 0xf);
        } else {
            // From version 1 on, the byte is the power value itself and is stored unchanged.
            broadcastingPower = data2;
            channelIndex = buff.get();
        }

        // The &3 keeps any index inside the four map entries; for example, a raw 6 becomes index
        // 2, channel 38.
        return new EstimoteLocation(deviceId, rssi, broadcastingPower, chanelmap[channelIndex&3]);
    }

    /**
     * Codes are not in level order: 3 gives LEVEL_7, 4 gives LEVEL_5 and 6 gives LEVEL_4. Codes 8
     * to 15 fall back to LEVEL_4.
     */
    private BroadcastingPower parseBroadcastingPower(byte data) {
        byte broadcastingPowerRaw = (byte) (data & 0x0f);
        BroadcastingPower broadcastingPower;
        switch (broadcastingPowerRaw) {
            case 0:
                broadcastingPower = BroadcastingPower.LEVEL_1;
                break;
            case 1:
                broadcastingPower = BroadcastingPower.LEVEL_2;
                break;
            case 2:
                broadcastingPower = BroadcastingPower.LEVEL_3;
                break;
            case 4:
                broadcastingPower = BroadcastingPower.LEVEL_5;
                break;
            case 6:
                broadcastingPower = BroadcastingPower.LEVEL_4;
                break;
            case 5:
                broadcastingPower = BroadcastingPower.LEVEL_6;
                break;
            case 3:
                broadcastingPower = BroadcastingPower.LEVEL_7;
                break;
            case 7:
                broadcastingPower = BroadcastingPower.LEVEL_8;
                break;
            default:
                broadcastingPower = BroadcastingPower.LEVEL_4;
        }
        return broadcastingPower;
    }
}
