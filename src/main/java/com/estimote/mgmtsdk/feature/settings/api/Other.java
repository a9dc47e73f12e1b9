package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.Date;

/**
 * Hosts methods for accessing not categorized settings.
 */
public class Other {

    /**
     * Shared by every setting built in this class.
     */
    private final DeviceSettingBuilder builder;

    /**
     * Package-private, so instances come only from code in this package.
     */
    Other(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Get the device uptime.
     *
     * @return seconds
     */
    public ReadableDeviceSetting<Integer> uptime() {
        // Read-only: no write handler is attached, so the uptime cannot be set.
        return builder.<Integer>newBuilder(SettingId.UPTIME_IN_SECONDS)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Get current device UTC time.
     *
     * @return time
     */
    public ReadableDeviceSetting<Date> utcTime() {
        // Read-only as well; the device clock value is mapped to a Date by the default read.
        return builder.<Date>newBuilder(SettingId.UTC_TIME)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Enable or disable shake-to-connect mode.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> shakeToConnect() {
        // Plain boolean flag with default read and write; the same pattern follows for
        // near-to-connect.
        return builder.<Boolean>newBuilder(SettingId.SHAKE_TO_CONNECT_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Enable or disable near-to-connect mode.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> nearToConnect() {
        return builder.<Boolean>newBuilder(SettingId.NEAR_TO_CONNECT_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

}
