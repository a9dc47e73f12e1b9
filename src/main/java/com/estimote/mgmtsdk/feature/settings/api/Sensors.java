/*
 * Groups motion, temperature and light sensor settings into inner-class accessors that share the
 * enclosing builder. Motion detection and temperature offset are read-write, temperature and
 * ambient light are read-only, and motion state is notifiable so that listeners can follow its
 * changes.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.NotifiableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class Sensors {

    private final DeviceSettingBuilder builder;

    Sensors(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Created before the constructor assigns builder, which works because the inner classes read
     * builder only when an accessor runs.
     */
    public final Motion motion = new Motion();

    public final Temperature temperature = new Temperature();

    public final Light light = new Light();

    public class Motion {

        public DeviceSetting<Boolean> enabled() {
            return builder.newBuilder(SettingId.MOTION_DETECTION_ENABLE).defaultRead().defaultWrite().build();
        }

        /**
         * Has no write handler, so it can be read and observed but not set.
         */
        public NotifiableDeviceSetting<Boolean> state() {
            return builder.newBuilder(SettingId.MOTION_STATE).defaultRead().buildNotifiable();
        }
    }

    public class Temperature {

        public ReadableDeviceSetting<Float> temperature() {
            return builder.newBuilder(SettingId.TEMPERATURE_VALUE).defaultRead().buildReadOnly();
        }

        public DeviceSetting<Float> calibrationOffset() {
            return builder.newBuilder(SettingId.TEMPERATURE_OFFSET).defaultRead().defaultWrite().build();
        }
    }

    public class Light {

        public ReadableDeviceSetting<Float> ambientLight() {
            return builder.newBuilder(SettingId.AMBIENT_LIGHT_VALUE).defaultRead().buildReadOnly();
        }
    }
}
