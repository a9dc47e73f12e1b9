/*
 * Builds DeviceSetting handles for four GPIO pins: a per-pin configuration, a per-pin data bit, an
 * interrupt enable flag, the whole port data byte, and a notifiable view of that byte. Pin
 * configuration and whole-port writes go through CloudSyncEngine.writeSetting, keyed by the
 * connected device's id, and pass the result straight to the caller. Per-pin data and interrupt
 * writes first read a register over the connection and then write a new byte directly with
 * connection.writeSetting. The callbacks are nested, so the write starts only after the read
 * succeeds. A failure at any step goes to the caller's onFailure and ends the chain.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.NotifiableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.ReadHandler;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.WriteHandler;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

/**
 * Manipulates GPIOs.
 */
public class Gpio {

    private final DeviceSettingBuilder builder;

    /**
     * Package-private; the builder is shared by every setting this object creates.
     */
    Gpio(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Value type of config(Pin); how each constant maps to device data is left to the builder's
     * default read.
     */
    public enum PinConfig {INPUT_NO_PULL, INPUT_PULL_DOWN, INPUT_PULL_UP, OUTPUT}

    /**
     * Each constant's ordinal is used both as the index into the config id array and as the bit
     * position in the port data byte (GPIO_0 is bit 0, GPIO_3 is bit 3). Reordering these
     * constants changes which register and which bit a pin addresses.
     */
    public enum Pin {GPIO_0, GPIO_1, GPIO_2, GPIO_3}

    /**
     * Configure a general-purpose input/output (GPIO) pin.
     *
     * @param pin 0, 1, 2, or 3
     * @return configuration parameters of the GPIO
     */
    public DeviceSetting<PinConfig> config(Pin pin) {
        // A null pin returns null instead of throwing, so callers must check the result.
        if (pin == null) return null;
        // Indexed by Pin.ordinal(), so this array must list one id per Pin constant, in
        // declaration order.
        final SettingId[] gpioConfigRegs = {
                SettingId.GPIO_NUMBER_0_CONFIG,
                SettingId.GPIO_NUMBER_1_CONFIG,
                SettingId.GPIO_NUMBER_2_CONFIG,
                SettingId.GPIO_NUMBER_3_CONFIG,
        };
        return builder.<PinConfig>newBuilder(gpioConfigRegs[pin.ordinal()])
                .defaultRead()
                .write(new WriteHandler<PinConfig>() {
                    @Override
                    public void write(ReadableDeviceSetting<PinConfig> currentSetting,
                                      DeviceConnectionInternal connection,
                                      CloudSyncEngine cloudSyncEngine,
                                      final PinConfig value,
                                      final SettingCallback<PinConfig> callback) {
                        // The write goes through the cloud sync engine, which receives the device
                        // id and the connection. Its result and failure are forwarded unchanged.
                        cloudSyncEngine.writeSetting(connection.getDevice().deviceId, connection,
                                currentSetting.getId(), value, new SettingCallback<PinConfig>() {
                                    @Override
                                    public void onSuccess(PinConfig settingValue) {
                                        callback.onSuccess(settingValue);
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                }).build();
    }

    /**
     * Get or set one pin data.
     *
     * @param pin 0, 1, 2, or 3
     * @return data of the GPIO
     */
    public DeviceSetting<Boolean> data(final Pin pin) {
        // Every per-pin data setting shares the GPIO_PORT_DATA id. The captured pin only selects
        // which bit of that byte is read or written.
        return builder.<Boolean>newBuilder((SettingId) SettingId.GPIO_PORT_DATA)
                .read(new ReadHandler<Boolean>() {
                    @Override
                    public void read(ReadableDeviceSetting<Boolean> currentSetting,
                                     final DeviceConnectionInternal connection,
                                     final SettingCallback<Boolean> callback) {
                        // The port register is read as a Byte even though this setting's type is
                        // Boolean; the callback below converts the value.
                        connection.readSetting(SettingId.GPIO_PORT_DATA,
                                new SettingCallback<Byte>() {
                                    @Override
                                    public void onSuccess(Byte value) {
                                        // Example: port byte 0b0110 with GPIO_2 gives mask 0b0100,
                                        // the AND is 4, so the result is true. With GPIO_0 the AND
                                        // is 0, so the result is false. Masks stay at 8 or below,
                                        // so the AND is never negative.
                                        boolean config = (value & (1 << pin.ordinal())) > 0;
                                        callback.onSuccess(config);
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                })
                .write(new WriteHandler<Boolean>() {
                    @Override
                    public void write(final ReadableDeviceSetting<Boolean> currentSetting,
                                      final DeviceConnectionInternal connection,
                                      final CloudSyncEngine cloudSyncEngine,
                                      final Boolean value,
                                      final SettingCallback<Boolean> callback) {
                        // Read-modify-write: the current port byte is read first so that the other
                        // pins' bits survive the write.
                        connection.readSetting(SettingId.GPIO_PORT_DATA,
                                new SettingCallback<Byte>() {
                                    @Override
                                    public void onSuccess(Byte data) {
                                        // Set or clear only this pin's bit, keeping the others.
                                        final byte newData = (byte) (value
                                                ? data | (1 << pin.ordinal())
                                                : data & ~(1 << pin.ordinal()));
                                        // Example: the port reads 0b1010. Setting GPIO_0 to true
                                        // gives 0b1011, and setting GPIO_1 to false gives 0b1000.
                                        // The new byte is written directly over the connection,
                                        // not through the cloud sync engine.
                                        connection.writeSetting(SettingId.GPIO_PORT_DATA,
                                                newData, new SettingCallback<Byte>() {
                                                    @Override
                                                    public void onSuccess(Byte byteValue) {
                                                        // Reports the requested Boolean, not the byte the
                                                        // device echoed back.
                                                        callback.onSuccess(value);
                                                    }

                                                    @Override
                                                    public void onFailure(DeviceConnectionException exception) {
                                                        callback.onFailure(exception);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                })
                .build();
    }

    /**
     * Enable or disable GPIO interrupt.
     *
     * @return enabled or disabled
     */
    public DeviceSetting<Boolean> interrupt() {
        // Interrupt enable is stored as a byte. The handlers below convert it to and from a
        // Boolean.
        return builder.<Boolean>newBuilder((SettingId) SettingId.GPIO_INTERRUPT_ENABLE)
                .read(new ReadHandler<Boolean>() {
                    @Override
                    public void read(ReadableDeviceSetting<Boolean> currentSetting,
                                     final DeviceConnectionInternal connection,
                                     final SettingCallback<Boolean> callback) {
                        connection.readSetting(SettingId.GPIO_INTERRUPT_ENABLE,
                                new SettingCallback<Byte>() {
                                    @Override
                                    public void onSuccess(Byte value) {
                                        // Byte is signed, so only 1 to 127 read as true. A stored
                                        // 0x80 (-128) reads as false.
                                        boolean config = value > 0;
                                        callback.onSuccess(config);
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                })
                .write(new WriteHandler<Boolean>() {
                    @Override
                    public void write(final ReadableDeviceSetting<Boolean> currentSetting,
                                      final DeviceConnectionInternal connection,
                                      final CloudSyncEngine cloudSyncEngine,
                                      final Boolean value,
                                      final SettingCallback<Boolean> callback) {
                        // The value read here does not affect the byte that is written. The read
                        // still has to succeed before the write starts, and a read failure aborts
                        // the write.
                        connection.readSetting(SettingId.GPIO_INTERRUPT_ENABLE,
                                new SettingCallback<Byte>() {
                                    @Override
                                    public void onSuccess(Byte data) {
                                        // true is written as 1 and false as 0.
                                        final byte newData = (byte) (value ? 1 : 0);
                                        connection.writeSetting(SettingId.GPIO_INTERRUPT_ENABLE,
                                                newData, new SettingCallback<Byte>() {
                                                    @Override
                                                    public void onSuccess(Byte byteValue) {
                                                        // Like data(Pin), this reports the requested value,
                                                        // not the echoed byte.
                                                        callback.onSuccess(value);
                                                    }

                                                    @Override
                                                    public void onFailure(DeviceConnectionException exception) {
                                                        callback.onFailure(exception);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                })
                .build();
    }

    /**
     * Get or set all pins data.
     *
     * @return data of all GPIO pins
     */
    public DeviceSetting<Byte> data() {
        // Raw access to all pins at once: bit n is pin GPIO_n. Reads use the default handler;
        // writes go through the cloud sync engine, as in config(Pin).
        return builder.<Byte>newBuilder(SettingId.GPIO_PORT_DATA)
                .defaultRead()
                .write(new WriteHandler<Byte>() {
                    @Override
                    public void write(ReadableDeviceSetting<Byte> currentSetting,
                                      DeviceConnectionInternal connection,
                                      CloudSyncEngine cloudSyncEngine,
                                      final Byte value,
                                      final SettingCallback<Byte> callback) {
                        cloudSyncEngine.writeSetting(connection.getDevice().deviceId, connection,
                                currentSetting.getId(), value, new SettingCallback<Byte>() {
                                    @Override
                                    public void onSuccess(Byte settingValue) {
                                        callback.onSuccess(settingValue);
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException exception) {
                                        callback.onFailure(exception);
                                    }
                                });
                    }
                }).build();
    }

    /**
     * Set notification on GPIO_PORT_DATA
     *
     * @return notifiable setting that can be used to set listener for data changes
     */
    public NotifiableDeviceSetting<Byte> dataNotify() {
        // Same register as data(), but built as notifiable with only the default read attached, so
        // it offers no write.
        return builder.<Byte>newBuilder(SettingId.GPIO_PORT_DATA)
                .defaultRead()
                .buildNotifiable();
    }
}
