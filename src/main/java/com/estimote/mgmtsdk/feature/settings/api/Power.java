/*
 * Exposes battery and power-saving settings as DeviceSetting handles built from one shared
 * builder. Battery voltage and percentage are built read-only. The power-mode toggles, thresholds
 * and the scheduled period use the default read and write. Estimated battery lifetime does not
 * come from the device: its custom read handler asks the Estimote cloud for the device's record.
 * It is marked always available and built read-only.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.ReadHandler;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

/**
 * Manipulates battery and power saving settings.
 */
public class Power {

    private final DeviceSettingBuilder builder;

    /**
     * Package-private; every setting below is built from this one builder.
     */
    Power(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Get current device battery voltage value.
     *
     * @return voltage
     */
    public ReadableDeviceSetting<Float> batteryVoltage() {
        // Float-typed and built read-only, so no write handler is attached.
        return builder.<Float>newBuilder(SettingId.BATTERY_VOLTAGE_VALUE)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Get current device battery percentage.
     *
     * @return percentage
     */
    public ReadableDeviceSetting<Integer> batteryPercentage() {
        return builder.<Integer>newBuilder(SettingId.BATTERY_PERCENTAGE_VALUE)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Set or get conditional broadcasting power mode.
     *
     * @return mode
     */
    @Deprecated
    public DeviceSetting<ConditionalBroadcasting> conditionalBroadcasting() {
        // Still exposed with default read and write even though it is deprecated.
        return builder.<ConditionalBroadcasting>newBuilder(SettingId.CONDITIONAL_BROADCASTING)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Enable or disable Flip-to-Sleep power mode.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> flipToSleep() {
        return builder.<Boolean>newBuilder(SettingId.FLIP_TO_SLEEP_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Enable or disable Motion-Only-on-Advertising power mode.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> motionOnlyAdvertising() {
        return builder.<Boolean>newBuilder(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    public DeviceSetting<Boolean> darkToSleep() {
        return builder.<Boolean>newBuilder(SettingId.DARK_TO_SLEEP_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Float-typed threshold that goes with the darkToSleep toggle; value conversion is left to the
     * default handlers.
     */
    public DeviceSetting<Float> darkToSleepThreshold() {
        return builder.<Float>newBuilder(SettingId.DARK_TO_SLEEP_THRESHOLD)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    public DeviceSetting<Boolean> smartPowerMode() {
        return builder.<Boolean>newBuilder(SettingId.SMART_POWER_MODE_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Enable or disable Scheduled Advertising power mode.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> scheduledAdvertising() {
        return builder.<Boolean>newBuilder(SettingId.SCHEDULED_ADVERTISING_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Set or get a time period when scheduled advertising can be active.
     *
     * @return period
     */
    public DeviceSetting<ScheduledPeriod> scheduledAdvertisingPeriod() {
        // Value type is ScheduledPeriod, whose constructors reject times outside one day.
        return builder.<ScheduledPeriod>newBuilder(SettingId.SCHEDULED_ADVERTISING_PERIOD)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Get estimated battery lifetime from the cloud.
     *
     * @return approximate time left, or null if unknown
     */
    public ReadableDeviceSetting<Integer> estimatedBatteryLifetime() {
        // The read handler replaces any device read with a cloud lookup. alwaysAvailable() is
        // applied before buildReadOnly().
        return builder.<Integer>newBuilder(SettingId.ESTIMATED_BATTERY_LIFETIME)
                .read(new ReadHandler<Integer>() {
                    @Override
                    public void read(ReadableDeviceSetting<Integer> currentSetting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<Integer> callback) {
                        // The lookup is keyed by the id of the device behind the connection and
                        // runs asynchronously; the setting callback fires from inside the cloud
                        // callback.
                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId,
                                new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device device) {
                                        // A missing status or missing estimate counts as success
                                        // with null, not as failure, so callers must handle a null
                                        // value.
                                        if (device.status == null || device.status.estimatedBatteryLifetime == null) {
                                            callback.onSuccess(null);
                                        } else {
                                            callback.onSuccess(device.status.estimatedBatteryLifetime);
                                        }
                                    }

                                    @Override
                                    public void failure(EstimoteCloudException serverException) {
                                        // Cloud errors are wrapped in DeviceConnectionException so
                                        // this setting fails with the same type as device-backed
                                        // settings.
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                })
                .alwaysAvailable()
                .buildReadOnly();
    }
}
