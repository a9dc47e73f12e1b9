package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.DeviceId;

/**
 * This exception indicates device does not belong to current user
 */
public class NotOwnerException extends DeviceConnectionException {

    private final DeviceId deviceId;

    /**
     * The deviceId must not be null, because toString is called on it while the message is built.
     */
    public NotOwnerException(DeviceId deviceId) {
        super("Device " + deviceId.toString() + " does not belong to user.");
        this.deviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }
}
