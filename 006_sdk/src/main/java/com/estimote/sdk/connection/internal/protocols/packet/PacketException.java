/*
 * A device connection exception that pairs a PacketError with the register id it concerns and puts
 * both in its message.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

public class PacketException extends DeviceConnectionException {

    private PacketError error;
    private Short registerId;

    public PacketException(PacketError error, Short registerId) {
        // %x prints the Short as unsigned hex, so a register id of (short) 0x8002, stored as
        // -32766, shows as 8002; error must be non-null for name().
        super(String.format("Packet error: %s register %x", error.name(), registerId));
        this.error = error;
        this.registerId = registerId;
    }

    public PacketError getError() {
        return error;
    }

    public Short getRegisterId() {
        return registerId;
    }
}
