/*
 * Carries the Packet.ErrorType of a failed operation. The message combines the error's text with
 * the register number written in hexadecimal, so register 26 appears as "register=1a".
 */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.protocols.packet.Packet;

/**
 * This exception indicates what the operation failed
 */
public class OperationException extends DeviceConnectionException {

    private Packet.ErrorType error;
    private Packet.ErrorType register;

    public OperationException(Packet.ErrorType error,int register) {
        super(String.format("Error %s  ,register=%x)",error.toString(), register));
        this.error = error;
    }

    public Packet.ErrorType getError() {
        return error;
    }
}
