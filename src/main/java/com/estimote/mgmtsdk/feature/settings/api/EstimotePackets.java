/*
 * Exposes the settings of the Estimote packet family as typed DeviceSetting handles, grouped by
 * packet kind: telemetry, connectivity, location, nearable, and three generic advertiser slots.
 * Every group uses the single builder held by the enclosing instance. Each accessor passes one
 * SettingId to builder.newBuilder, attaches the default read and write handlers, and builds a new
 * DeviceSetting on every call, so nothing is cached. The three Generic groups run the same code
 * and differ only in the SettingId set chosen when each was constructed.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.UUID;

/**
 * Manipulates device settings from Estimote bluetooth packets family.
 */
public class EstimotePackets {

    /**
     * Reached by every inner group through the implicit enclosing-instance reference. The group
     * fields below are created before the constructor body assigns this field, which works only
     * because groups read it inside accessor methods and never while they are being constructed.
     */
    private final DeviceSettingBuilder builder;

    public EstimotePackets(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Non-static inner classes, created once per EstimotePackets, so each group is bound to this
     * instance's builder.
     */
    public final Telemetry telemetry = new Telemetry();
    public final Connectivity connectivity = new Connectivity();
    public final Location location = new Location();
    public final Nearable nearable = new Nearable();
    /**
     * Slots 0, 1 and 2 select distinct SettingId sets; the Generic constructor throws for any
     * other index.
     */
    public final Generic generic0 = new Generic(0);
    public final Generic generic1 = new Generic(1);
    public final Generic generic2 = new Generic(2);

    /**
     * Allows you to enable / disable Estimote Telemetry packets.
     */
    public class Telemetry {
        /**
         * Each call builds a fresh setting; holding on to the returned object is up to the caller.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.<Boolean>newBuilder(SettingId.TELEMETRY_EN)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * The value type Integer is fixed here by the explicit type argument; the SettingId
         * mapping must agree with it for default read and write to convert values.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.<Integer>newBuilder(SettingId.TELEMETRY_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.<Integer>newBuilder(SettingId.TELEMETRY_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Allows you to configure broadcasting of Estimote Connectivity packets.
     */
    public class Connectivity {
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.<Integer>newBuilder(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.<Integer>newBuilder(SettingId.CONNECTIVITY_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Allows you to enable / disable Estimote Location packets.
     */
    public class Location {
        public DeviceSetting<Boolean> enable() {
            return builder.<Boolean>newBuilder(SettingId.LOCATION_EN)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.<Integer>newBuilder(SettingId.LOCATION_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.<Integer>newBuilder(SettingId.LOCATION_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

    }

    /**
     * Allows you to configure Estimote Nearable packets: broadcasting scheme, interval, power, UUID, major, minor
     * and Eddystone URL.
     */
    public class Nearable {
        /**
         * Typed as NearableMode, so the setting's value is that enum instead of a number.
         */
        public DeviceSetting<NearableMode> broadcastingScheme() {
            return builder.<NearableMode>newBuilder(SettingId.NEARABLE_BROADCASTING_SCHEME)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.<Integer>newBuilder(SettingId.NEARABLE_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.<Integer>newBuilder(SettingId.NEARABLE_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> minor() {
            return builder.<Integer>newBuilder(SettingId.NEARABLE_MINOR)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        public DeviceSetting<Integer> major() {
            return builder.<Integer>newBuilder(SettingId.NEARABLE_MAJOR)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * UUID-typed setting, with default read and write doing the conversion for the
         * NEARABLE_UUID id.
         */
        public DeviceSetting<UUID> uuid() {
            return builder.<UUID>newBuilder(SettingId.NEARABLE_UUID)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * String-typed setting for the nearable's Eddystone URL.
         */
        public DeviceSetting<String> eddystoneUrl() {
            return builder.<String>newBuilder(SettingId.NEARABLE_EDDYSTONE_URL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Allows you to configure custom bluetooth advertiser.
     * Beacon can handle up to 3 custom advertisers (instances 0, 1 and 2).
     */
    public class Generic {
        /**
         * Fixed slot layout used by the accessors: 0 enable, 1 transmit power, 2 advertising
         * interval, 3 advertising data. Reordering the assignments in the constructor would
         * silently swap which id each accessor reads and writes.
         */
        SettingId[] settingSet = new SettingId[4];

        /**
         * Package-private, so only the enclosing class creates instances, and it does so with ids
         * 0 to 2. Each case fills all four slots.
         */
        Generic(int id) {
            switch (id) {
                case 0:
                    settingSet[0] = SettingId.GENERIC_ADVERTISER_INSTANCE_0_ENABLE;
                    settingSet[1] = SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER;
                    settingSet[2] = SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL;
                    settingSet[3] = SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA;
                    break;
                case 1:
                    settingSet[0] = SettingId.GENERIC_ADVERTISER_INSTANCE_1_ENABLE;
                    settingSet[1] = SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER;
                    settingSet[2] = SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL;
                    settingSet[3] = SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA;
                    break;
                case 2:
                    settingSet[0] = SettingId.GENERIC_ADVERTISER_INSTANCE_2_ENABLE;
                    settingSet[1] = SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER;
                    settingSet[2] = SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL;
                    settingSet[3] = SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA;
                    break;
                default:
                    // Any id outside 0 to 2 fails here, before any slot can be left null.
                    throw new IllegalArgumentException("Generic id doesn't exist.");
            }
        }

        /**
         * Uses slot 0 of this instance's set, so generic0, generic1 and generic2 address different
         * device settings through the same code.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.<Boolean>newBuilder(settingSet[0])
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * Slot 1 holds the transmit-power id for this instance.
         */
        public DeviceSetting<Integer> transmitPower() {
            return builder.<Integer>newBuilder(settingSet[1])
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * Slot 2 holds the advertising-interval id for this instance.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.<Integer>newBuilder(settingSet[2])
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * Advertising data is exposed as the raw bytes of the payload.
         */
        public DeviceSetting<byte[]> data() {
            // Slot 3 holds the advertising-data id and is typed byte[].
            return builder.<byte[]>newBuilder(settingSet[3])
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }
}
