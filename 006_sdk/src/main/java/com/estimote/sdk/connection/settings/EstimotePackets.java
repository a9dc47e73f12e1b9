/*
 * Exposes three packet types, telemetry, connectivity and location, as inner-class accessor groups
 * that share the enclosing builder. Each accessor builds a setting for one SettingId with the
 * builder's default read and write handlers on every call; nothing is cached.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.SettingId;

public class EstimotePackets {

    private final DeviceSettingBuilder builder;

    public EstimotePackets(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Initialized before the constructor body runs, which works because Telemetry, Connectivity
     * and Location touch builder only inside their accessor methods.
     */
    public final Telemetry telemetry = new Telemetry();

    public final Connectivity connectivity = new Connectivity();

    public final Location location = new Location();

    public class Telemetry {

        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.TELEMETRY_EN).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.TELEMETRY_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.TELEMETRY_TX_POWER).defaultRead().defaultWrite().build();
        }
    }

    /**
     * Offers interval and power only; unlike the other two groups it has no enable accessor.
     */
    public class Connectivity {

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.CONNECTIVITY_TX_POWER).defaultRead().defaultWrite().build();
        }
    }

    public class Location {

        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.LOCATION_EN).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.LOCATION_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.LOCATION_TX_POWER).defaultRead().defaultWrite().build();
        }
    }
}
