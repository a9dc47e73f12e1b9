/*
 * Signals an unsupported setting. The message appends the setting id's toString() to "Unsupported
 * setting", and the id itself stays available through getSettingId.
 */
package com.estimote.sdk.connection.exceptions;

import com.estimote.sdk.connection.internal.SettingId;

/**
 * This exception indicates unsupported setting
 */
public class UnsupportedSettingException extends DeviceConnectionException {

    private final SettingId settingId;

    public UnsupportedSettingException(SettingId settingId) {
        super("Unsupported setting " + settingId);
        this.settingId = settingId;
    }

    public SettingId getSettingId() {
        return settingId;
    }
}
