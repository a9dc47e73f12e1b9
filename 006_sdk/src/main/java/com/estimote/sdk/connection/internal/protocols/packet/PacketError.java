/*
 * Names four packet-level failure kinds; unlike Packet.ErrorType, these carry no numeric code.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

/**
 * Used in {@link PacketException}.
 */
public enum PacketError {
    MISSING_CHUNK,
    INVALID_CHECKSUM,
    WRONG_REGISTER,
    INCONSICTENT_REGISTER
}
