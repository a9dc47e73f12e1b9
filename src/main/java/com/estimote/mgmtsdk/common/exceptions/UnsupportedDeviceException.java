/*
 * Connection exception with only a caller-supplied message and no extra fields.
 */
package com.estimote.mgmtsdk.common.exceptions;

public class UnsupportedDeviceException extends DeviceConnectionException {

    public UnsupportedDeviceException(String detailMessage) {
        super(detailMessage);
    }
}
