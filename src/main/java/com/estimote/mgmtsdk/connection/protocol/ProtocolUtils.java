package com.estimote.mgmtsdk.connection.protocol;

/**
 * Helpers of the packet protocol.
 */
public class ProtocolUtils {

  /**
   * CRC-16 of a packet chain's payload, the variant this project chose (a device stand-in must
   * compute the same): polynomial 0x1021, initial value 0xFFFF, bits not reflected, no final XOR
   * (CRC-16/CCITT-FALSE; "123456789" gives 0x29B1).
   */
  public static short calculateCrc16(byte[] data) {
    int crc = 0xFFFF;
    for (byte b : data) {
      // The mask stops sign extension, so byte -1 enters as 0xFF and not as 0xFFFFFFFF.
      crc ^= (b & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    // Shifts are never masked, but higher bits never reach bit 15, so the low 16 bits stay
    // correct. Results above 0x7FFF come out negative, and empty input gives (short) 0xFFFF, which
    // is -1.
    return (short) crc;
  }
}
