/*
 * Exposes the Eddystone settings of a connected device as three accessor groups, uid, url and tlm,
 * each a non-static inner class that uses the enclosing object's builder. Every accessor asks that
 * shared DeviceSettingBuilder for a setting keyed by one SettingId, with the builder's default
 * read and write handlers, and builds it on each call; nothing is cached here. Only the uid group
 * carries namespace and instance identifiers, and only the url group carries the url payload.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.SettingId;

public class Eddystone {

    private DeviceSettingBuilder builder;

    /**
     * Package-private, so only code in this package can create the groups.
     */
    Eddystone(final DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * The group objects are created by field initializers before the constructor assigns builder;
     * this works because the inner classes read builder only when an accessor is called.
     */
    public final UID uid = new UID();

    public final URL url = new URL();

    public final TLM tlm = new TLM();

    public class UID {

        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_ENABLE).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<String> namespace() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_NAMESPACE_ID).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<String> instance() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_INSTANCE_ID).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_TX_POWER).defaultRead().defaultWrite().build();
        }
    }

    public class URL {

        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_ENABLE).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<String> url() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_DATA).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_TX_POWER).defaultRead().defaultWrite().build();
        }
    }

    public class TLM {

        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_ENABLE).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
        }

        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_TX_POWER).defaultRead().defaultWrite().build();
        }
    }
}
