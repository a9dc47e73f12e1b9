/*
 * Exposes two read-only device values, uptime and UTC time, each built with the default read
 * handler and no write handler.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.SettingId;

import java.util.Date;

public class Other {

    private final DeviceSettingBuilder builder;

    Other(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Built fresh on each call; nothing is cached.
     */
    public ReadableDeviceSetting<Integer> uptime() {
        return builder.newBuilder(SettingId.UPTIME_IN_SECONDS).defaultRead().buildReadOnly();
    }

    public ReadableDeviceSetting<Date> utcTime() {
        return builder.newBuilder(SettingId.UTC_TIME).defaultRead().buildReadOnly();
    }

}
