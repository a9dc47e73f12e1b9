/*
 * Recognises Eddystone advertisements in BLE scan records, decodes them into Eddystone objects,
 * and encodes URLs the other way. parseEddystone checks for the service UUID and reads the TX
 * power from service data byte 1. It then uses the frame-type helpers to pick UID, URL or
 * telemetry decoding. UID and telemetry fields come from fixed offsets in the raw record bytes,
 * while the URL comes from the service data. URL decoding and urlToBytes share the scheme and
 * expansion tables built in the static blocks.
 */
package com.estimote.sdk.eddystone.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.eddystone.Eddystone;
import com.estimote.sdk.eddystone.EddystoneTelemetry;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.ByteUtils;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EddystoneUtils {

    /**
     * Byte to URL expansions described in Eddystone specification
     */
    public static final Map<Byte, String> BYTE_EXPANSIONS;

    static {
        // Codes 0-6 end with a slash and codes 7-13 do not, so byte 0 decodes to ".com/" and byte
        // 7 to ".com".
        Map<Byte, String> byteExpansions = new HashMap<>();
        byteExpansions.put((byte) 0, ".com/");
        byteExpansions.put((byte) 1, ".org/");
        byteExpansions.put((byte) 2, ".edu/");
        byteExpansions.put((byte) 3, ".net/");
        byteExpansions.put((byte) 4, ".info/");
        byteExpansions.put((byte) 5, ".biz/");
        byteExpansions.put((byte) 6, ".gov/");

        byteExpansions.put((byte) 7, ".com");
        byteExpansions.put((byte) 8, ".org");
        byteExpansions.put((byte) 9, ".edu");
        byteExpansions.put((byte) 10, ".net");
        byteExpansions.put((byte) 11, ".info");
        byteExpansions.put((byte) 12, ".biz");
        byteExpansions.put((byte) 13, ".gov");
        BYTE_EXPANSIONS = Collections.unmodifiableMap(byteExpansions);
    }

    /**
     * Scheme to url expansions described in Eddystone specification
     */
    public static final Map<Byte, String> URL_SCHEMES;

    static {
        Map<Byte, String> urlSchemes = new HashMap<>();
        urlSchemes.put((byte) 0, "http://www.");
        urlSchemes.put((byte) 1, "https://www.");
        urlSchemes.put((byte) 2, "http://");
        urlSchemes.put((byte) 3, "https://");
        URL_SCHEMES = Collections.unmodifiableMap(urlSchemes);
    }


    /**
     * Used both for the scan filter and as the key for each record's service data.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    /**
     * The UID path reads raw bytes up to index 28, with the instance at indices 23-28, so it needs
     * at least 29 bytes.
     */
    private static final int UID_PACKET_MIN_LENGTH = 29;

    /**
     * Telemetry decoding reads through index 24, because the last 32-bit field starts at 21, hence
     * the minimum of 25.
     */
    private static final int TELEMETRY_PACKET_MIN_LENGTH = 25;

    @TargetApi(21)
    public static ScanFilter createEddystoneScanFilter() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        scanFilter.setServiceUuid(EDDYSTONE_SERVICE_UUID);

        return scanFilter.build();
    }

    public static Eddystone parseEddystone(BluetoothDevice bluetoothDevice, int rssi,
                                           ScanRecord scanRecord, long millis) {
        if (!isEddystone(scanRecord)) {
            return null;
        }

        byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
        // Byte 0 holds the frame type and byte 1 the TX power, so shorter service data cannot be
        // decoded.
        if (serviceData.length < 2) {
            return null;
        }

        // Java bytes are signed, so a stored 0xEE becomes -18 dBm with no masking.
        int calibratedTxPower = serviceData[1];
        byte[] bytes = scanRecord.getBytes();

        // UID and URL checks read service data byte 0, but the telemetry check reads raw record
        // byte 11.
        if (isUidPacket(scanRecord)) {
            if (bytes == null || bytes.length < UID_PACKET_MIN_LENGTH) {
                return null;
            }
            // The namespace is raw bytes 13-22 and the instance raw bytes 23-28, each rendered as
            // a hex string.
            return new Eddystone(
                    MacAddress.fromString(bluetoothDevice.getAddress()),
                    calibratedTxPower, rssi,
                    ByteString.of(scanRecord.getBytes(), 13, 10).hex(),
                    ByteString.of(scanRecord.getBytes(), 23, 6).hex(),
                    null,
                    null, null);
        } else if (isUrlPacket(scanRecord)) {
            return new Eddystone(
                    MacAddress.fromString(bluetoothDevice.getAddress()),
                    calibratedTxPower, rssi,
                    null, null, url(scanRecord),
                    null,
                    null);
        } else if (isTelemetryPacket(scanRecord)) {
            if (bytes.length < TELEMETRY_PACKET_MIN_LENGTH) {
                return null;
            }
            // A telemetry entry gets TX power 0 and no ids. It keeps the scan time, which
            // EddystoneObserver copies into merged objects as telemetryLastSeenMillis.
            return new Eddystone(
                    MacAddress.fromString(bluetoothDevice.getAddress()), 0, rssi,
                    null, null,
                    null,
                    millis,
                    extractTelemetry(scanRecord));
        }

        return null;
    }

    public static boolean isEddystone(ScanRecord scanRecord) {
        return scanRecord != null && scanRecord.getServiceUuids() != null &&
                scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID) &&
                scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null &&
                scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length > 0;
    }

    static boolean isTelemetryPacket(ScanRecord scanRecord) {
        // eddystone header
        byte[] bytes = scanRecord.getBytes();
        // A high nibble of 0x2 in raw byte 11 marks telemetry; the low nibble is ignored.
        return bytes != null && bytes.length > 11 && (bytes[11] & 0xf0) == 0x20;
    }

    static boolean isUidPacket(ScanRecord scanRecord) {
        byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);

        if (serviceData != null) {
            // A high nibble of 0 in service data byte 0 means UID; isUrlPacket tests for 0x1 the
            // same way.
            return (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[0] & 0xf0) == 0;
        }

        return false;
    }

    static boolean isUrlPacket(ScanRecord scanRecord) {
        byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);

        if (serviceData != null) {
            return (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[0] & 0xf0) == 0x10;
        }

        return false;
    }

    static String url(ScanRecord scanRecord) {
        // Without a scheme byte at index 2, the URL is the empty string.
        if (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length < 3) {
            return "";
        }

        byte schemeByte = (byte)(scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[2] & 0x0f);
        return urlScheme(schemeByte) + encodedUrl(scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID), 3);
    }

    public static String urlScheme(byte schemeByte) {
        String urlScheme = URL_SCHEMES.get(schemeByte);
        return (urlScheme != null) ? urlScheme : "http://";
    }

    public static String encodedUrl(byte[] data, int startPosition) {
        StringBuilder url = new StringBuilder();

        // Bytes 0-13 expand through BYTE_EXPANSIONS and any other byte is appended as a char of
        // its value, so "goo" followed by 7 decodes to "goo.com".
        for (int i = startPosition; i < data.length; i++) {
            String expansion = urlExpansionsForByte(data[i]);

            if (expansion != null) {
                url.append(expansion);
            } else {
                url.append((char)data[i]);
            }
        }

        return url.toString();
    }

    public static byte[] urlToBytes(String url) {

        Preconditions.checkNotNull(url,"Url cannot be null");
        Preconditions.checkArgument(doesStartWithValidScheme(url),
                "URL needs to start with " + URL_SCHEMES.values());

        // replace url schemes
        for (Map.Entry<Byte, String> entry : URL_SCHEMES.entrySet()) {
            if (url.startsWith(entry.getValue())) {
                url = url.replace(entry.getValue(), String.valueOf((char) (byte) entry.getKey()));
            }
        }

        // replace url expansions
        for (Map.Entry<Byte, String> entry : BYTE_EXPANSIONS.entrySet()) {
            // Expansions are replaced anywhere in the string, so "example.com/" can shrink to
            // "example" plus one code char.
            url = url.replace(entry.getValue(), String.valueOf((char) (byte) entry.getKey()));
        }

        // The 17-char limit is checked on the compressed form, so a longer URL can pass once
        // schemes and expansions shrink it.
        Preconditions.checkArgument(url.length() <= 17, "URL cannot be bigger than 17 bytes.");

        byte[] bytes = new byte[url.length()];

        for (int i = 0; i < url.length(); i++) {
            // Each char keeps only its low 8 bits, so the code chars become the bytes 0-13 again.
            bytes[i] = (byte) url.charAt(i);
        }

        return bytes;
    }

    private static boolean doesStartWithValidScheme(String url) {
        for (String scheme : URL_SCHEMES.values()) {
            if (url.startsWith(scheme)) {
                return true;
            }
        }

        return false;
    }

    private static String urlExpansionsForByte(byte character) {
        return BYTE_EXPANSIONS.get(character);
    }

    private static EddystoneTelemetry extractTelemetry(ScanRecord scanRecord) {
        // Raw bytes 13-14 give battery millivolts. Bytes 15-16 are read as 16-bit signed and
        // divided by 256, so 0x1A80 gives 6784/256 = 26.5. Bytes 17-20 give the packet count.
        // Bytes 21-24 are multiplied by 100, so 36000 gives 3,600,000 ms of uptime.
        return new EddystoneTelemetry(
                unsignedBytesToInt16(scanRecord.getBytes(), 13),
                (double)ByteUtils.unsignedToSigned(unsignedBytesToInt16(scanRecord.getBytes(), 15), 16) / 256,
                (long)unsignedBytesToInt32(scanRecord.getBytes(), 17),
                (long)unsignedBytesToInt32(scanRecord.getBytes(), 21) * 100);
    }

    private static int unsignedBytesToInt32(byte[] buf, int offset) {
        // Big-endian, so bytes 00 00 01 02 give 258. A first byte of 0x80 or more makes the int
        // negative, and the later long cast keeps that sign.
        return (unsignedByteToInt(buf[offset + 0]) << 24)
                + (unsignedByteToInt(buf[offset + 1]) << 16)
                + (unsignedByteToInt(buf[offset + 2]) << 8)
                + unsignedByteToInt(buf[offset + 3]);
    }

    private static int unsignedBytesToInt16(byte[] buf, int offset) {
        // Big-endian 16-bit, so bytes 0x0B 0xB8 give 3000.
        return (unsignedByteToInt(buf[offset + 1])) + (unsignedByteToInt(buf[offset]) << 8);
    }

    private static int unsignedByteToInt(byte bite) {
        // Masking undoes sign extension, so byte -1 becomes 255.
        return bite & 0xff;
    }
}
