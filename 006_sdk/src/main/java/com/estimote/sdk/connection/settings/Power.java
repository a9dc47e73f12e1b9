/*
 * Exposes the battery and power-saving settings of a device. Battery voltage and percentage are
 * read-only; conditional broadcasting, dark-to-sleep, smart power mode and scheduled advertising
 * are read-write with the builder's default handlers. The estimated battery lifetime is read-only
 * and comes from a cloud request instead of the connected device, so reading it needs network
 * access but no matching device register.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.exception.EstimoteServerException;

public class Power {

    private final DeviceSettingBuilder builder;

    Power(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    public ReadableDeviceSetting<Float> batteryVoltage() {
        return builder.newBuilder(SettingId.BATTERY_VOLTAGE_VALUE).defaultRead().buildReadOnly();
    }

    public ReadableDeviceSetting<Integer> batteryPercentage() {
        return builder.newBuilder(SettingId.BATTERY_PERCENTAGE_VALUE).defaultRead().buildReadOnly();
    }

    public DeviceSetting<ConditionalBroadcasting> conditionalBroadcasting() {
        return builder.newBuilder(SettingId.CONDITIONAL_BROADCASTING).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> darkToSleep() {
        return builder.newBuilder(SettingId.DARK_TO_SLEEP_ENABLE).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Float> darkToSleepThreshold() {
        return builder.newBuilder(SettingId.DARK_TO_SLEEP_THRESHOLD).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> smartPowerMode() {
        return builder.newBuilder(SettingId.SMART_POWER_MODE_ENABLE).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> scheduledAdvertising() {
        return builder.newBuilder(SettingId.SCHEDULED_ADVERTISING_ENABLE).defaultRead().defaultWrite().build();
    }

    /**
     * Values are ScheduledPeriod objects, which hold a start and an end time of day in seconds.
     */
    public DeviceSetting<ScheduledPeriod> scheduledAdvertisingPeriod() {
        return builder.newBuilder(SettingId.SCHEDULED_ADVERTISING_PERIOD).defaultRead().defaultWrite().build();
    }

    public ReadableDeviceSetting<Integer> estimatedBatteryLifetime() {
        return builder.newBuilder(SettingId.ESTIMATED_BATTERY_LIFETIME).read(new ReadHandler<Integer>() {
            @Override
            public void read(ReadableDeviceSetting<Integer> setting, final DeviceConnectionInternal connection, final SettingCallback<Integer> callback) {
                // Looks the device up by the id the connection reports; the cloud answer, not a
                // device register, supplies the value.
                InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                    @Override
                    public void success(Device device) {
                        // A missing status or missing lifetime counts as success with a null
                        // value, so callers must handle null.
                        if (device.status != null && device.status.estimatedBatteryLifetime != null) {
                            callback.onSuccess(device.status.estimatedBatteryLifetime);
                        } else {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void failure(EstimoteServerException serverException) {
                        // Server errors are wrapped so that callers see the same exception type as
                        // for device failures.
                        callback.onFailure(new DeviceConnectionException(serverException));
                    }
                });
            }
        }).alwaysAvailable().buildReadOnly();
    }
}
