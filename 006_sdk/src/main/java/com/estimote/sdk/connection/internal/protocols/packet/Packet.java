/*
 * Holds one decoded Nearable packet as public mutable fields, plus enums that map its operation
 * type and device error code to and from numbers. toString summarises the packet, giving the
 * payload only by its length, 0 when data is null.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

/**
 * Represents deserialized packet from Nearable.
 */
public class Packet {

    public static enum PacketType {
        READ(0),
        WRITE(1),
        NOTIFY(2);

        byte id;

        PacketType(int id) {
            // Masking with 0xFF before the byte cast keeps the low eight bits; the ids used, 0 to
            // 2, pass through unchanged.
            this.id = ((byte) (id & 0xFF));
        }
    }


    public Packet.PacketType type;
    public byte errorCode;
    public Packet.ErrorType error;
    public int registerId;
    public byte[] data;
    public byte chunk;
    public byte lastChunk;

    @Override
    public String toString() {
        return "Packet{" +
                "type=" + type +
                ", errorCode=" + errorCode +
                ", error=" + error +
                ", registerId=" + registerId +
                ",chunk=" + chunk +
                ", lastChunk=" + lastChunk +
                ", data_len=" + (data != null ? data.length : 0) +
                '}';
    }


    public static enum ErrorType {
        INVALID_CRC(1),
        REGISTER_ID_CHANGED(2),
        INVALID_CHUNK_INDEX(3),
        INVALID_LENGTH(4),
        INVALID_VALUE_SIZE(5),
        INVALID_VALUE(6),
        INVALID_REGISTER_ID(7),
        INVALID_OPERATION(8),
        TOO_LOW_AUTH_LEVEL(9);

        public final int errorCode;

        ErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * A linear search over the nine values; a code with no match, such as 0 or 10, returns
         * null, so callers must handle a null error type.
         */
        public static ErrorType fromErrorCode(int errorCode) {
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.errorCode == errorCode) {
                    return errorType;
                }
            }
            return null;
        }
    }


}
