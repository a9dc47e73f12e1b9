/*
 * Gives access to four GPIO pins of a device, both as per-pin settings and as the raw port byte.
 * Per-pin configuration maps each pin to its own SettingId, while per-pin data and interrupt flags
 * each share one byte register, with the pin ordinal as the bit index. Those per-pin flags use
 * custom handlers: reads fetch the byte and test one bit, and writes fetch the byte, change one
 * bit and write the whole byte back, so the bits of other pins are kept. The raw port byte is also
 * offered directly and as a notifiable setting.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.WriteHandler;

public class Gpio {

    private final DeviceSettingBuilder builder;

    Gpio(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Declaration order matters: a pin's ordinal is both the index into the config array and the
     * bit position in the data and interrupt bytes, so GPIO_0 is bit 0 and GPIO_3 is bit 3.
     */
    public enum Pin {
        GPIO_0, GPIO_1, GPIO_2, GPIO_3
    }

    public enum PinConfig {
        INPUT_NO_PULL, INPUT_PULL_DOWN, INPUT_PULL_UP, OUTPUT
    }

    /**
     * Returns null rather than throwing when pin is null; otherwise picks the config setting whose
     * array slot matches the pin ordinal.
     */
    public DeviceSetting<PinConfig> config(final Pin pin) {

        // Raw array creation, since Java does not allow generic arrays; the four slots must stay
        // in Pin order.
        SettingId<PinConfig>[] gpioConfigRegs = new SettingId[4];

        gpioConfigRegs[0] = SettingId.GPIO_NUMBER_0_CONFIG;
        gpioConfigRegs[1] = SettingId.GPIO_NUMBER_1_CONFIG;
        gpioConfigRegs[2] = SettingId.GPIO_NUMBER_2_CONFIG;
        gpioConfigRegs[3] = SettingId.GPIO_NUMBER_3_CONFIG;

        if (pin == null) {
            return null;
        } else {
            return builder.newBuilder(gpioConfigRegs[pin.ordinal()]).defaultRead().defaultWrite().build();
        }
    }

    public DeviceSetting<Boolean> data(final Pin pin) {
        return builder.newBuilder(SettingId.GPIO_PORT_DATA).read(new ReadHandler<Boolean>() {
            @Override
            public void read(ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, final SettingCallback<Boolean> callback) {
                connection.readSetting(SettingId.GPIO_PORT_DATA, new SettingCallback<Byte>() {

                    @Override
                    public void onSuccess(Byte data) {
                        // Unboxes the signed byte to int; the masks touch only bits 0 to 3, so
                        // sign extension does not matter. Example: data 0x05 and GPIO_2 give mask
                        // 4, and 0x05 & 4 is 4, so true.
                        Boolean isEnabled = ((data & (1 << pin.ordinal())) > 0);
                        callback.onSuccess(isEnabled);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
            }
        }).write(new WriteHandler<Boolean>() {
            @Override
            public void write(ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Boolean in, final SettingCallback<Boolean> callback) {
                // Reads the current port byte first so that only this pin's bit changes; in is
                // unboxed below, so it must not be null.
                connection.readSetting(SettingId.GPIO_PORT_DATA, new SettingCallback<Byte>() {
                    @Override
                    public void onSuccess(Byte data) {
                        // Example: data 0x05, pin GPIO_0 and in false give 0x05 & ~1, which is
                        // 0x04; in true with GPIO_1 gives 0x05 | 2, which is 0x07.
                        final byte newData =
                                in ? (byte) (data | (1 << pin.ordinal())) :
                                        (byte) (data & ~(1 << pin.ordinal()));
                        connection.writeSetting(SettingId.GPIO_PORT_DATA, newData, new SettingCallback<Byte>() {
                            @Override
                            public void onSuccess(Byte val) {
                                // Reports the requested value, not a fresh read of the pin.
                                callback.onSuccess(in);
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
        }).build();
    }

    /**
     * Same read-modify-write scheme as data(pin), applied to the interrupt-enable byte.
     */
    public DeviceSetting<Boolean> interrupt(final Pin pin) {
        return builder.newBuilder(SettingId.GPIO_INTERRUPT_ENABLE).read(new ReadHandler<Boolean>() {
            @Override
            public void read(ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, final SettingCallback<Boolean> callback) {
                connection.readSetting(SettingId.GPIO_INTERRUPT_ENABLE, new SettingCallback<Byte>() {

                    @Override
                    public void onSuccess(Byte data) {
                        Boolean isEnabled = ((data & (1 << pin.ordinal())) > 0);
                        callback.onSuccess(isEnabled);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
            }
        }).write(new WriteHandler<Boolean>() {
            @Override
            public void write(ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Boolean in, final SettingCallback<Boolean> callback) {
                connection.readSetting(SettingId.GPIO_INTERRUPT_ENABLE, new SettingCallback<Byte>() {
                    @Override
                    public void onSuccess(Byte data) {
                        final byte newData =
                                in ? (byte) (data | (1 << pin.ordinal())) :
                                        (byte) (data & ~(1 << pin.ordinal()));
                        connection.writeSetting(SettingId.GPIO_INTERRUPT_ENABLE, newData, new SettingCallback<Byte>() {
                            @Override
                            public void onSuccess(Byte value) {
                                // Reports the bit taken from the byte just written, which equals
                                // in.
                                callback.onSuccess((newData & (1 << pin.ordinal())) > 0);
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
        }).build();
    }

    public DeviceSetting<Byte> data() {
        return builder.newBuilder(SettingId.GPIO_PORT_DATA).defaultRead().defaultWrite().build();
    }

    /**
     * Built with no write handler, so it can be read and observed but not written.
     */
    public NotifiableDeviceSetting<Byte> dataNotify() {
        return builder.newBuilder(SettingId.GPIO_PORT_DATA).defaultRead().buildNotifiable();
    }
}
