/*
 * Decodes Eddystone-style frames from scan records into Eddystone objects, and encodes URLs into
 * the compressed byte form those frames use. parseEddystone first requires the service UUID with
 * non-empty service data. It then picks UID, URL or telemetry by the high nibble of the frame-type
 * byte; any other type gives null. URL decoding and both encoders share the two static tables, one
 * mapping a prefix byte to a scheme and one mapping bytes 0x00..0x0d to domain suffixes.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneTelemetry;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ByteUtils;
import android.bluetooth.le.ScanRecord;
import okio.ByteString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EddystoneParser extends AbstractParser<Eddystone> {

  private static final ParcelUuid EDDYSTONE_SERVICE_UUID = new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

  /**
   * Maps bytes 0x00..0x0d to suffix text; 0x00..0x06 carry a trailing slash and 0x07..0x0d do not.
   */
  private static final Map<Byte, String> BYTE_EXPANSIONS;
  /**
   * Maps prefix bytes 0x00..0x03 to URL schemes.
   */
  private static final Map<Byte, String> URL_SCHEMES;

  static {
    final Map<Byte, String> byteExpansions = new HashMap<>();
    byteExpansions.put((byte) 0x00, ".com/");
    byteExpansions.put((byte) 0x01, ".org/");
    byteExpansions.put((byte) 0x02, ".edu/");
    byteExpansions.put((byte) 0x03, ".net/");
    byteExpansions.put((byte) 0x04, ".info/");
    byteExpansions.put((byte) 0x05, ".biz/");
    byteExpansions.put((byte) 0x06, ".gov/");
    byteExpansions.put((byte) 0x07, ".com");
    byteExpansions.put((byte) 0x08, ".org");
    byteExpansions.put((byte) 0x09, ".edu");
    byteExpansions.put((byte) 0x0a, ".net");
    byteExpansions.put((byte) 0x0b, ".info");
    byteExpansions.put((byte) 0x0c, ".biz");
    byteExpansions.put((byte) 0x0d, ".gov");

    BYTE_EXPANSIONS = Collections.unmodifiableMap(byteExpansions);
    final Map<Byte, String> urlSchemes = new HashMap<>();
    urlSchemes.put((byte) 0x00, "http://www.");
    urlSchemes.put((byte) 0x01, "https://www.");
    urlSchemes.put((byte) 0x02, "http://");
    urlSchemes.put((byte) 0x03, "https://");

    URL_SCHEMES = Collections.unmodifiableMap(urlSchemes);
  }

  public EddystoneParser(RssiCache rssiCache, Listener<Eddystone> listener) {
    super(rssiCache, listener);
  }

  @Override
  public Eddystone tryParse(UnparsedScanRecord scan) {
    return parseEddystone(scan.device, scan.rssi, scan.scanRecord, scan.timestamp);
  }

  public static boolean isEddystone(ScanRecord scanRecord) {
    return scanRecord != null
        && scanRecord.getServiceUuids() != null
        && scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length > 0;
  }

  public Eddystone parseEddystone(BluetoothDevice device, int rssi, ScanRecord scanRecord, long scannedTimestamp) {
    if (!isEddystone(scanRecord)) {
      return null;
    }

    // Service-data byte 1 is read as signed and used as calibrated power for UID and URL frames;
    // telemetry frames pass 0 instead.
    int calibratedTxPower = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[1];

    // Frame type is the high nibble of service-data byte 0: 0x0 means UID and 0x1 means URL, while
    // telemetry is tested on raw byte 11 for 0x2.
    if (isUidPacket(scanRecord)) {
      return new Eddystone(
          MacAddress.fromString(device.getAddress()),
          calibratedTxPower,
          rssi,
          ByteString.of(scanRecord.getBytes(), 13, 10).hex(), // namespace
          ByteString.of(scanRecord.getBytes(), 23, 6).hex(), // instance
          null,
          null,
          null,
          null
      );
    } else if (isUrlPacket(scanRecord)) {
      return new Eddystone(
          MacAddress.fromString(device.getAddress()),
          calibratedTxPower,
          rssi,
          null,
          null,
          url(scanRecord),
          null,
          null,
          null
      );
    } else if (isTelemetryPacket(scanRecord)) {
      return new Eddystone(
          MacAddress.fromString(device.getAddress()),
          0,
          rssi,
          null,
          null,
          null,
          scannedTimestamp,
          extractTelemetry(scanRecord),
          null
      );
    }

    return null;
  }

  private boolean isTelemetryPacket(ScanRecord scanRecord) {
    return (scanRecord.getBytes()[11] & 0xf0) == 0x20;
  }

  private boolean isUidPacket(ScanRecord scanRecord) {
    byte[] data = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
    if (data != null) {
      return (data[0] & 0xf0) == 0x00;
    } else {
      return false;
    }
  }

  private boolean isUrlPacket(ScanRecord scanRecord) {
    byte[] data = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);

    return data != null && ((data[0] & 0xf0) == 0x10);
  }

  public static String url(ScanRecord scanRecord) {
    // Service data shorter than 3 bytes has no scheme byte, so the URL is empty.
    if (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length < 3) {
      return "";
    }

    // Only the low nibble of byte 2 selects the scheme, and the rest of the URL is decoded from
    // byte 3 on.
    return urlScheme((byte) (scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID)[2] & 0x0f)) +
        encodedUrl(scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID), 3);
  }

  public static String urlScheme(byte schemeByte) {
    String urlScheme = URL_SCHEMES.get(schemeByte);
    return urlScheme != null ? urlScheme : "http://";
  }

  public static String encodedUrl(byte[] serviceData, int startByte) {
    StringBuilder urlBuilder = new StringBuilder();
    String expansion;
    // Each byte found in BYTE_EXPANSIONS expands to its suffix, and any other is cast straight to
    // a char: bytes 'a', 'b', 0x07 give "ab.com". Bytes above 0x7f sign-extend to chars
    // 0xff80..0xffff.
    for (int i = startByte; i < serviceData.length; i++) {
      expansion = urlExpansionsForByte(serviceData[i]);
      if (expansion != null) {
        urlBuilder.append(expansion);
      } else {
        urlBuilder.append((char) serviceData[i]);
      }
    }
    return urlBuilder.toString();
  }

  public static String urlExpansionsForByte(byte character) {
    return BYTE_EXPANSIONS.get(character);
  }

  private EddystoneTelemetry extractTelemetry(ScanRecord scanRecord) {
    // Reads big-endian fields from raw offsets: 16 bits at 13; 16 bits at 15, converted with
    // ByteUtils.unsignedToSigned and divided by 256 (a converted 6272 gives 24.5); 32 bits at 17;
    // and 32 bits at 21.
    return new EddystoneTelemetry(
        unsignedBytesToInt16(scanRecord.getBytes(), 13),
        ByteUtils.unsignedToSigned(unsignedBytesToInt16(scanRecord.getBytes(), 15), 16) / 256d,
        unsignedBytesToInt32(scanRecord.getBytes(), 17),
        unsignedBytesToInt32(scanRecord.getBytes(), 21) * 100L // convert to millis
    );
  }

  /**
   * Big-endian 32-bit read; the sum is an int, so a first byte of 0x80 or more yields a negative
   * value.
   */
  private int unsignedBytesToInt32(byte[] data, int startByte) {
    return (unsignedByteToInt(data[startByte])     << 24) +
        (unsignedByteToInt(data[startByte + 1]) << 16) +
        (unsignedByteToInt(data[startByte + 2]) << 8) +
        (unsignedByteToInt(data[startByte + 3]) << 0);
  }

  private int unsignedBytesToInt16(byte[] data, int startByte) {
    // Big-endian 16-bit read: bytes 0x0B, 0xB8 give 11 * 256 + 184 = 3000.
    return unsignedByteToInt(data[startByte + 1]) + (unsignedByteToInt(data[startByte]) << 8);
  }

  private int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }

  /**
   * Encodes a URL for a URL frame. It checks the scheme, swaps a matching scheme for its single
   * prefix byte, then swaps each suffix for its byte. Results over 17 bytes are rejected.
   */
  public static byte[] urlToBytes(String url) {
    Preconditions.checkNotNull(url, "Url cannot be null");
    Preconditions.checkArgument(doesStartWithValidScheme(url), "URL needs to start with " + URL_SCHEMES.values());

    for (Map.Entry<Byte, String> scheme : URL_SCHEMES.entrySet()) {
      if (url.startsWith(scheme.getValue())) {
        url = url.replace(scheme.getValue(), String.valueOf((char) scheme.getKey().byteValue()));
      }
    }

    for (Map.Entry<Byte, String> expansion : BYTE_EXPANSIONS.entrySet()) {
      url = url.replace(expansion.getValue(), String.valueOf((char) expansion.getKey().byteValue()));
    }

    // The limit applies after compression, so a suffix such as ".info/" counts as one byte.
    Preconditions.checkArgument(url.length() <= 17, "URL cannot be bigger than 17 bytes.");

    byte[] urlBytes = new byte[url.length()];
    for (int i = 0; i < url.length(); i++) {
      // Each char is narrowed to a byte, keeping only its low 8 bits.
      urlBytes[i] = (byte) url.charAt(i);
    }

    return urlBytes;
  }

  /**
   * Uses the same compression as urlToBytes, but returns a fixed 16-byte block: byte 0 holds the
   * compressed length and bytes 1..15 the text, zero-padded. A 5-byte result gives [5, five bytes,
   * ten zeros].
   */
  public static byte[] urlToBytesForSticker(String url) {
    Preconditions.checkNotNull(url, "Url cannot be null");
    Preconditions.checkArgument(doesStartWithValidScheme(url), "URL needs to start with " + URL_SCHEMES.values());

    for (Map.Entry<Byte, String> scheme : URL_SCHEMES.entrySet()) {
      if (url.startsWith(scheme.getValue())) {
        url = url.replace(scheme.getValue(), String.valueOf((char) scheme.getKey().byteValue()));
      }
    }

    for (Map.Entry<Byte, String> expansion : BYTE_EXPANSIONS.entrySet()) {
      url = url.replace(expansion.getValue(), String.valueOf((char) expansion.getKey().byteValue()));
    }

    // At most 15 bytes fit after the length byte in the 16-byte block.
    Preconditions.checkArgument(url.length() <= 15, "URL for sticker cannot be bigger than 15 bytes.");

    byte[] urlBytes = new byte[16];
    urlBytes[0] = (byte) url.length();

    for (int i = 1; i < urlBytes.length; i++) {
      if (i-1 < url.length()) {
        urlBytes[i] = (byte) url.charAt(i-1);
      } else {
        urlBytes[i] = 0x00;
      }
    }

    return urlBytes;
  }

  /**
   * Checks the raw URL before any replacement, so the input must begin with one of the four scheme
   * strings.
   */
  private static boolean doesStartWithValidScheme(String url) {
    for (String scheme : URL_SCHEMES.values()) {
      if (url.startsWith(scheme)) {
        return true;
      }
    }

    return false;
  }
}
