/*
 * Reports a setting the device does not support. The message appends the setting id's string form,
 * and the id is kept for getSettingId.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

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
