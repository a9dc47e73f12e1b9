/*
 * Signals that a device is not connected, naming device.deviceId in the message. The device must
 * be non-null, because the constructor reads its field, and it is returned by getDevice.
 */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.scanner.ConfigurableDevice;

/**
 * This exception indicate what device not connected
 */
public class NotConnectedException extends DeviceConnectionException {

    private ConfigurableDevice device;

    public NotConnectedException(ConfigurableDevice device) {
        super("Not connected to " + device.deviceId);
        this.device = device;
    }

    public ConfigurableDevice getDevice() {
        return device;
    }
}
