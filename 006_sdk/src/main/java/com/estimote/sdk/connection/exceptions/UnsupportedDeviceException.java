package com.estimote.sdk.connection.exceptions;

/**
 * This exception indicates unsupported device type
 */
public class UnsupportedDeviceException extends DeviceConnectionException {

    public UnsupportedDeviceException(String s) {
        super(s);
    }
}
