package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;

/**
 * Thrown when calling Device operation on not connected Estimote device.
 */
public class NotConnectedException extends DeviceConnectionException {

    private ConfigurableDevice device;

    public NotConnectedException(ConfigurableDevice device) {
        // Reads the device id while building the message, so device has to be non-null.
        super("Not connected to " + device.deviceId);
        this.device = device;
    }


    public ConfigurableDevice getDevice() {
        return device;
    }
}
