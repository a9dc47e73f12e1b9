/*
 * Holds one packet of the device protocol: its operation type, a raw error byte with its decoded
 * ErrorType, a register id, and a payload chunk with its chunk counters.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

public class Packet {

  public PacketType type;
  public byte errorCode; // one byte
  public ErrorType error;
  public int registerId;
  public byte chunk;
  public byte lastChunk;
  public byte[] data;


  public enum PacketType {
    READ(0),
    WRITE(1),
    NOTIFY(2);

    byte id;

    PacketType(int id) {
      this.id = (byte)id;
    }
  }


  public enum ErrorType {
    INVALID_CRC(0x01),
    REGISTER_ID_CHANGED(0x02),
    INVALID_CHUNK_INDEX(0x03),
    INVALID_LENGTH(0x04),
    INVALID_VALUE_SIZE(0x05),
    INVALID_VALUE(0x06),
    INVALID_REGISTER_ID(0x07),
    INVALID_OPERATION(0x08),
    TOO_LOW_AUTH_LEVEL(0x09),
    OPERATION_BLOCKED(0x0A);

    public final int errorCode;

    ErrorType(int errorCode) {
      this.errorCode = errorCode;
    }

    /**
     * Scans values() linearly. A code with no constant, such as 0x00 or 0x0B, returns null, so
     * callers must null-check the result.
     */
    public static ErrorType fromErrorCode(int errorCode) {
      for (ErrorType t: values()) {
        if (t.errorCode == errorCode) {
          return t;
        }
      }
      return null;
    }
  }


  @Override
  public String toString() {
    // Prints only the payload length, which shows as 0 when data is null.
    return "Packet{" +
        "type=" + type +
        ", errorCode=" + errorCode +
        ", error=" + error +
        ", registerId=" + registerId +
        ",chunk=" + chunk +
        ", lastChunk=" + lastChunk +
        ", data_len=" + ((data != null) ? data.length : 0) +
        '}';
  }
}
