/*
 * Reports an error returned by the device protocol. The message shows the error type and the
 * register number; only the error type is stored.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.mgmtsdk.connection.protocol.packet.Packet;

public class OperationException extends DeviceConnectionException {

    private Packet.ErrorType error;
    private Packet.ErrorType register;

    public OperationException(Packet.ErrorType errorType, int register) {
        // %x prints the register in lowercase hex, for example 26 becomes 1a.
        super(String.format("Error %s  ,register=%x)", errorType.toString(), register));
        this.error = errorType;
    }


    public Packet.ErrorType getError() {
        return error;
    }
}
