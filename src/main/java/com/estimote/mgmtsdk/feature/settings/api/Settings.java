package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.StorageManager;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

/**
 * Contains all of the settings found on any Estimote device.
 *
 * See the {@link DeviceSetting} class for more details.
 */
public class Settings {

    public final DeviceInfo deviceInfo;
    public final Beacon beacon;
    public final Eddystone eddystone;
    public final Gpio gpio;
    public final Sensors sensors;
    public final Power power;
    public final Other other;
    public final EstimotePackets estimote;
    public final Nfc nfc;
    /** The device's key/value storage (read and written whole, not through SettingsEditor). */
    public final StorageManager storage;

    /**
     * Each settings group is built from the same builder; gpio is declared before sensors but
     * built after it, so any group whose constructor has side effects on the builder runs in this
     * order.
     */
    public Settings(DeviceSettingBuilder builder) {
        deviceInfo = new DeviceInfo(builder);
        beacon = new Beacon(builder);
        eddystone = new Eddystone(builder);
        sensors = new Sensors(builder);
        gpio = new Gpio(builder);
        power = new Power(builder);
        other = new Other(builder);
        estimote = new EstimotePackets(builder);
        nfc = new Nfc(builder);
        storage = builder.newBuilder(SettingId.STORAGE).buildStorage();
    }
}
