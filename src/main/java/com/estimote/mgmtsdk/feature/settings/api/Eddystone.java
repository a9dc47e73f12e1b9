/*
 * Groups the Eddystone frame settings into five inner classes (UID, URL, TLM, EID and ECS), each
 * exposed as a public final field. Every inner class builds its descriptors through the enclosing
 * instance's builder. Every descriptor except the ECS lock code pairs defaultRead with
 * defaultWrite for one SettingId and adds no custom validation. The lock code installs its own
 * handlers that make it reset-only: reading always fails, and writing goes straight to the
 * connection's writeSetting. A new descriptor is built on every call.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.ReadHandler;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.ResetOnlySetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.WriteHandler;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

public class Eddystone {

    /**
     * Passed to buildResetOnly as the reset value of the lock code descriptor.
     */
    private static final String ECS_LOCK_CODE_DEFAULT_VALUE = "00000000000000000000000000000000";
    /**
     * Assigned once, in the constructor, and read by the inner classes through the enclosing
     * instance.
     */
    private DeviceSettingBuilder builder;
    /**
     * These initializers run before the constructor body assigns builder. That order is safe only
     * because the inner classes touch builder inside their methods, not when they are constructed.
     */
    public final UID uid = new UID();
    public final URL url = new URL();
    public final TLM tlm = new TLM();
    public final EID eid = new EID();
    public final ECS ecs = new ECS();

    /**
     * The constructor is package-private, so only code in this package can create an Eddystone
     * instance.
     */
    Eddystone(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Settings for the UID frame. Each method returns a read-write descriptor for one SettingId.
     */
    public class UID {
        /**
         * Enable UID frame broadcasting setting.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_ENABLE)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * Namespace ID data - a part of data packed in the UID frame.
         * Namespace represents a set of beacons.
         */
        public DeviceSetting<String> namespace() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_NAMESPACE_ID)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * Instance ID data - a part of data packed in the UID frame.
         * Instance allows to identify specific beacon from set of beacons (namespace).
         */
        public DeviceSetting<String> instance() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_INSTANCE_ID)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * UID setting advertising interval setting.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * UID setting TX power setting.
         */
        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_UID_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Settings for the URL frame, with the same default read/write pattern as UID.
     */
    public class URL {
        /**
         * Enable URL frame broadcasting setting.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_ENABLE)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * URL data setting.
         */
        public DeviceSetting<String> url() {
            // The URL string is passed to the default write as given, with no custom validation
            // set here.
            return builder.newBuilder(SettingId.EDDYSTONE_URL_DATA)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * URL frame advertising interval setting.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * URL frame TX power setting.
         */
        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_URL_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Settings for the TLM frame: an enable flag, an interval and a TX power, all default
     * read/write.
     */
    public class TLM {
        /**
         * Enable TLM frame broadcasting setting.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_ENABLE)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * TLM frame advertising interval setting.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * TLM frame TX power setting.
         */
        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_TLM_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Settings for the EID frame; rotationPeriodScaler is the only setting here with no
     * counterpart in UID, URL or TLM.
     */
    public class EID {
        /**
         * Enable EID frame broadcasting setting.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_EID_ENABLE)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * EID frame advertising interval setting.
         */
        public DeviceSetting<Integer> advertisingInterval() {
            return builder.newBuilder(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * EID frame TX power setting.
         */
        public DeviceSetting<Integer> transmitPower() {
            return builder.newBuilder(SettingId.EDDYSTONE_EID_TX_POWER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * EID frame rotation period scaler setting.
         */
        public DeviceSetting<Integer> rotationPeriodScaler() {
            // The Integer value is written through the default write; no range check is added at
            // this level.
            return builder.newBuilder(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }
    }

    /**
     * Settings for the configuration service. Two of them are plain read/write flags, and the lock
     * code is reset-only.
     */
    public class ECS {
        /**
         * Enable broadcasting of the Eddystone Configuration Service.
         */
        public DeviceSetting<Boolean> enable() {
            return builder.newBuilder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * When ECS frame is enable, this flag indicates if device settings have changed.
         */
        public DeviceSetting<Boolean> modifiedFlag() {
            // A read-write flag built like enable(), so a caller can also clear it.
            return builder.newBuilder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG)
                    .defaultRead()
                    .defaultWrite()
                    .build();
        }

        /**
         * ECS lock code setting. Changes connected beacon lock code.
         * <p>
         * Reading is not supported and always fails.
         * <p>
         * Available for reset only - reset with a new lock code to change it.
         */
        public ResetOnlySetting<String> lockCode() {

            // Both handlers are custom, and buildResetOnly turns the result into a
            // ResetOnlySetting rather than a DeviceSetting.
            return builder.newBuilder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE)
                    .read(new ReadHandler<String>() {
                        @Override
                        public void read(ReadableDeviceSetting<String> setting, DeviceConnectionInternal connection, SettingCallback<String> callback) {
                            // Fails immediately without touching the connection, so this
                            // descriptor never returns the lock code.
                            callback.onFailure(new DeviceConnectionException("Lock code is available for reset only"));
                        }
                    })
                    .write(new WriteHandler<String>() {
                        @Override
                        public void write(final ReadableDeviceSetting<String> setting, final DeviceConnectionInternal connection,
                                          CloudSyncEngine syncEngine, final String value, final SettingCallback<String> callback) {

                            // Writes directly through the connection using the descriptor's own
                            // settingId. The syncEngine parameter is not used, so no cloud sync
                            // follows the change.
                            connection.writeSetting(setting.settingId, value, new SettingCallback<String>() {
                                @Override
                                public void onSuccess(String setResetValue) {
                                    // Reports null instead of the new code, so the lock code is
                                    // not handed back to the caller even on success.
                                    callback.onSuccess(null);
                                }

                                @Override
                                public void onFailure(DeviceConnectionException e) {
                                    // The connection's exception is passed on unchanged, since it
                                    // already has the DeviceConnectionException type.
                                    callback.onFailure(e);
                                }
                            });
                        }
                    })
                    .buildResetOnly(ECS_LOCK_CODE_DEFAULT_VALUE);
        }
    }
}
