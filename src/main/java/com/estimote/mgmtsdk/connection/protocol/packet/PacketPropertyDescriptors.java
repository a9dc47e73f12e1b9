/*
 * Builds a static table of property descriptors when the class loads. Each descriptor ties a
 * SettingId to the device property it is stored in, a converter for its value, and the version the
 * setting is available from. Most entries only declare these fields, and other code does the
 * actual transfer. Two entries supply their own handlers instead. CONDITIONAL_BROADCASTING turns
 * one enum value into two boolean properties, flip-to-sleep and motion-only advertising, and moves
 * them in a fixed order through chained asynchronous callbacks on DeviceConnectionInternal.
 * NFC_DATA hands reads and writes to one NfcReadWriteHandler shared by both roles.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.UnsupportedSettingException;
import com.estimote.mgmtsdk.connection.protocol.CustomReadHandler;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.nfc.internal.NfcReadWriteHandler;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance members, so it is used only through its static field. The static block below
 * runs once, before any code can read that field.
 */
public class PacketPropertyDescriptors {
    /**
     * Public, static and mutable: callers can add or remove entries, and the change is seen by
     * every user in the process. The list is a plain ArrayList with no synchronization. Nothing
     * here checks that a SettingId or a property id appears only once. Entries stay in insertion
     * order.
     */
    public static final List<PropertyDescriptor> propertyDescriptorList = new ArrayList<>();

    static {
        // Every plain entry has the same shape: builder(SettingId), then propertyId, converter and
        // availableFrom, then build. The SettingId and the device property id are separate
        // constants and need not share a name, so search by the property id when tracing what
        // reaches the device.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.BOOTLOADER_VERSION)
                .propertyId(DevicePropertyIds.BOOTLOADER_VERSION)
                .converter(BasicTypesConverters.VERSION_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Shares VERSION_CONVERTER with the bootloader version above, and the same availability.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.APPLICATION_VERSION)
                .propertyId(DevicePropertyIds.APPLICATION_VERSION)
                .converter(BasicTypesConverters.VERSION_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Unlike the two version entries above, the hardware version uses STRING_CONVERTER, so its
        // value is handled as text, not as a Version.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.HARDWARE_VERSION)
                .propertyId(DevicePropertyIds.HARDWARE_VERSION)
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Commit hashes use the same STRING_CONVERTER as the hardware version and are declared
        // from the same Version(2, 2).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.BOOTLOADER_GIT_COMMIT_HASH)
                .propertyId(DevicePropertyIds.BOOTLOADER_GIT_COMMIT_HASH)
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Pairs with the bootloader commit hash entry above: same converter, same availability.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.APPLICATION_GIT_COMMIT_HASH)
                .propertyId(DevicePropertyIds.APPLICATION_GIT_COMMIT_HASH)
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // CONNECTIVITY_TX_POWER is stored in the ESTIMOTE_TX_POWER property, so the two names
        // differ. It shares the TRANSMIT_POWER converter with every per-packet TX power entry
        // below.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.CONNECTIVITY_TX_POWER)
                .propertyId(DevicePropertyIds.ESTIMOTE_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 1))
                .build());

        // The connectivity interval maps to ESTIMOTE_ADVERTISING_INTERVAL and reuses
        // ADVERTISING_INTERVAL_CONVERTER, which every packet interval entry below also uses.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.ESTIMOTE_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // The enable flag and the period below both date from Version(4, 3). Changing one
        // availability without the other would let a device expose the switch but not its period,
        // or the reverse.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.SCHEDULED_ADVERTISING_ENABLE)
                .propertyId(DevicePropertyIds.SCHEDULED_ADVERTISING_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // Uses its own SCHEDULED_ADVERTISING_CONVERTER rather than a generic integer converter.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.SCHEDULED_ADVERTISING_PERIOD)
                .propertyId(DevicePropertyIds.SCHEDULED_ADVERTISING_PERIOD)
                .converter(BasicTypesConverters.SCHEDULED_ADVERTISING_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // The offset has its own TEMPERATURE_OFFSET converter from BasicTypesConverters. The
        // temperature reading further down uses BeaconPropertyConverters.TEMPERATURE instead, so
        // the two are not interchangeable.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TEMPERATURE_OFFSET)
                .propertyId(DevicePropertyIds.TEMPERATURE_OFFSET)
                .converter(BasicTypesConverters.TEMPERATURE_OFFSET)
                .availableFrom(new Version(2, 2))
                .build());

        // conditional broadcasting & related settings
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.CONDITIONAL_BROADCASTING)
                .customWriteHandler(new CustomWriteHandler<ConditionalBroadcasting>() {
                    // Turns one enum value into two byte writes. FLIP_TO_SLEEP_ENABLE always goes
                    // first. MOTION_ONLY_ADVERTISING goes second, and only when that setting is
                    // available on the connection. Exactly one of the callback's onSuccess or
                    // onFailure is called on every path that returns normally.
                    @Override
                    public void write(final DeviceConnectionInternal connection, PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor,
                                      ConditionalBroadcasting conditionalBroadcasting, final CustomWriteHandlerCallback callback) {
                        // Both flags start false, so OFF and any constant the switch does not list
                        // both end up writing zeros.
                        boolean flipToSleep = false;
                        boolean motionOnly = false;
                        // Switching on a null enum throws NullPointerException before anything is
                        // written. Worked example: FLIP_TO_SLEEP sets flipToSleep=true and
                        // motionOnly=false, and MOTION_ONLY sets them the other way round.
                        switch (conditionalBroadcasting) {
                            case OFF: {
                                flipToSleep = false;
                                motionOnly = false;
                                break;
                            }
                            case FLIP_TO_SLEEP: {
                                flipToSleep = true;
                                motionOnly = false;
                                break;
                            }
                            case MOTION_ONLY: {
                                flipToSleep = false;
                                motionOnly = true;
                                break;
                            }
                        }

                        // Runs before any write, so asking for MOTION_ONLY on a connection without
                        // that setting fails with UnsupportedSettingException and leaves the
                        // device untouched. OFF and FLIP_TO_SLEEP pass this check and are written
                        // using flip-to-sleep alone.
                        if (!connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE) &&
                                conditionalBroadcasting == ConditionalBroadcasting.MOTION_ONLY) {
                            callback.onFailure(new UnsupportedSettingException(SettingId.MOTION_ONLY_ADVERTISING_ENABLE));
                            return;
                        }

                        // The anonymous callback can only capture effectively final locals, and
                        // motionOnly is reassigned in the switch, so a final copy is taken.
                        // flipToSleep needs no copy because it is read here, outside the inner
                        // class.
                        final boolean finalMotionOnly = motionOnly;
                        // Each flag travels as a single byte, 1 or 0. The second write is started
                        // only from this callback, so the two writes never overlap. When the
                        // second write fails, the first has already been applied. Going from
                        // MOTION_ONLY to FLIP_TO_SLEEP briefly leaves both flags set between the
                        // writes.
                        connection.writeProperty(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE, new byte[]{(byte) (flipToSleep ? 1 : 0)}, new Protocol.WriteCallback() {
                            @Override
                            public void onSuccess() {
                                // Tests the same availability as the guard above, now inside the
                                // callback, to decide whether a second write is needed at all.
                                if (connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)) {
                                    connection.writeProperty(DevicePropertyIds.MOTION_ONLY_ADVERTISING, new byte[]{(byte) (finalMotionOnly ? 1 : 0)}, new Protocol.WriteCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // Success is reported only after both writes have
                                            // completed.
                                            callback.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(DeviceConnectionException exception) {
                                            // A failed second write is passed straight to the
                                            // caller. The flip-to-sleep byte already written stays
                                            // as it is.
                                            callback.onFailure(exception);
                                        }
                                    });
                                } else {
                                    // Without motion-only support a single write is the whole
                                    // operation. finalMotionOnly is surely false here, because
                                    // MOTION_ONLY was rejected before writing.
                                    callback.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(DeviceConnectionException exception) {
                                // A failed first write ends the operation: motion-only is never
                                // attempted, and the caller gets the same exception.
                                callback.onFailure(exception);
                            }
                        });
                    }
                })
                .customReadHandler(new CustomReadHandler<ConditionalBroadcasting>() {
                    // Reads the two flags in the same order as the write handler and rebuilds the
                    // enum from them. It is the inverse of the write handler only while the device
                    // never has both flags set.
                    @Override
                    public void read(final DeviceConnectionInternal connection, PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor,
                                     final SettingCallback<ConditionalBroadcasting> callback) {
                        connection.readProperty(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE, new Protocol.ReadCallback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                // Only the first byte is examined, and any non-zero value counts
                                // as enabled. An empty array would throw
                                // ArrayIndexOutOfBoundsException inside this callback.
                                final boolean flipToSleep = data[0] != 0;

                                // The availability test matches the write handler's. Older devices
                                // never have the second property read.
                                if(connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)) {

                                    // Starts only after the first read succeeds, so flipToSleep is
                                    // already known when this callback runs.
                                    connection.readProperty(DevicePropertyIds.MOTION_ONLY_ADVERTISING, new Protocol.ReadCallback() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            // This parameter shadows the outer data array, so the
                                            // outer read's bytes are unreachable here and only the
                                            // captured flipToSleep carries them.
                                            boolean motionOnly = data[0] != 0;

                                            // Decoding table over (flipToSleep, motionOnly): (1,0)
                                            // gives FLIP_TO_SLEEP, (0,1) gives MOTION_ONLY, and
                                            // (0,0) gives OFF.
                                            if (flipToSleep && !motionOnly) {
                                                callback.onSuccess(ConditionalBroadcasting.FLIP_TO_SLEEP);
                                            } else if (!flipToSleep && motionOnly) {
                                                callback.onSuccess(ConditionalBroadcasting.MOTION_ONLY);
                                            } else if (!flipToSleep && !motionOnly) {
                                                callback.onSuccess(ConditionalBroadcasting.OFF);
                                            } else {
                                                // The fourth combination, (1,1), has no enum value,
                                                // so the read fails with a DeviceConnectionException
                                                // rather than choosing one. Setting both raw flags
                                                // through the two boolean settings below leads here.
                                                callback.onFailure(new DeviceConnectionException("Flip-to-Sleep and Motion-Only-Advertising cannot be both enabled"));
                                            }
                                        }

                                        @Override
                                        public void onFailure(DeviceConnectionException exception) {
                                            // A failed second read is passed on, and the
                                            // flip-to-sleep value already read is discarded.
                                            callback.onFailure(exception);
                                        }
                                    });
                                }else {

                                    // With only one flag to read, a non-zero byte gives
                                    // FLIP_TO_SLEEP and zero gives OFF, so MOTION_ONLY can never
                                    // come back from this branch.
                                    if(flipToSleep) {
                                        callback.onSuccess(ConditionalBroadcasting.FLIP_TO_SLEEP);
                                    }else {
                                        callback.onSuccess(ConditionalBroadcasting.OFF);
                                    }
                                }


                            }

                            @Override
                            public void onFailure(DeviceConnectionException exception) {
                                // A failed first read is passed on and no second read is
                                // attempted.
                                callback.onFailure(exception);
                            }
                        });
                    }


                })
                .availableFrom(new Version(2, 2))
                .build());

        // flip-to-sleep & related settings
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MOTION_ONLY_ADVERTISING_DELAY)
                .propertyId(DevicePropertyIds.MOTION_ONLY_ADVERTISING_DELAY)
                .converter(BasicTypesConverters.UINT32_ZERO_CONVERTER)
                .availableFrom(new Version(4, 8))
                .build());

        // Stores to the same FLIP_TO_SLEEP_ENABLE property the conditional broadcasting handlers
        // write and read. Changing it here alters what that composite setting reads back.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.FLIP_TO_SLEEP_ENABLE)
                .propertyId(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Shares the MOTION_ONLY_ADVERTISING property with the composite handlers. Its SettingId
        // is the one they test with isSettingAvailable. It is declared from Version(4, 4), while
        // the composite is declared from Version(2, 2).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)
                .propertyId(DevicePropertyIds.MOTION_ONLY_ADVERTISING)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 4))
                .build());

        // A plain boolean flag with the same converter and availability pattern as flip-to-sleep.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.SMART_POWER_MODE_ENABLE)
                .propertyId(DevicePropertyIds.SMART_POWER_MODE_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Battery values use converters from BeaconPropertyConverters rather than
        // BasicTypesConverters.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.BATTERY_VOLTAGE_VALUE)
                .propertyId(DevicePropertyIds.BATTERY_VOLTAGE_VALUE)
                .converter(BeaconPropertyConverters.BATTERY_VOLTAGE_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Percentage is declared from Version(4, 5), later than voltage, so it should not be
        // assumed on every device that reports voltage.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.BATTERY_PERCENTAGE_VALUE)
                .propertyId(DevicePropertyIds.BATTERY_PERCENTAGE_VALUE)
                .converter(BeaconPropertyConverters.BATTERY_PERCENTAGE_CONVERTER)
                .availableFrom(new Version(4, 5))
                .build());

        // Declared from Version(1, 9), the earliest version in this table, which it shares only
        // with the iBeacon entries.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TEMPERATURE_VALUE)
                .propertyId(DevicePropertyIds.TEMPERATURE_VALUE)
                .converter(BeaconPropertyConverters.TEMPERATURE)
                .availableFrom(new Version(1, 9))
                .build());

        // The reading uses AMBIENT_LIGHT, while the dark-to-sleep threshold below uses the
        // separate AMBIENT_LIGHT_THRESHOLD converter.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.AMBIENT_LIGHT_VALUE)
                .propertyId(DevicePropertyIds.AMBIENT_LIGHT_VALUE)
                .converter(BasicTypesConverters.AMBIENT_LIGHT)
                .availableFrom(new Version(4, 2))
                .build());

        // The enable flag and its threshold below are both declared from Version(4, 1).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.DARK_TO_SLEEP_ENABLE)
                .propertyId(DevicePropertyIds.DARK_TO_SLEEP_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Converter differs from the ambient light reading above, although both concern light
        // levels.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.DARK_TO_SLEEP_THRESHOLD)
                .propertyId(DevicePropertyIds.DARK_TO_SLEEP_THRESHOLD)
                .converter(BasicTypesConverters.AMBIENT_LIGHT_THRESHOLD)
                .availableFrom(new Version(4, 1))
                .build());

        // Motion detection enable and motion state are both boolean and both declared from
        // Version(2, 1).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MOTION_DETECTION_ENABLE)
                .propertyId(DevicePropertyIds.MOTION_DETECTION_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(2, 1))
                .build());

        // Read through the same BOOLEAN_CONVERTER as the enable flag above, so it yields a flag,
        // not a count.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MOTION_STATE)
                .propertyId(DevicePropertyIds.MOTION_STATE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(2, 1))
                .build());

        // Uptime uses the plain UINT32_CONVERTER, the same one used for MESH_SETTINGS_VERSION.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.UPTIME_IN_SECONDS)
                .propertyId(DevicePropertyIds.UPTIME_IN_SECONDS)
                .converter(BasicTypesConverters.UINT32_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // UTC_TIME is stored in the UTC_TIME_IN_SECONDS property and converted by
        // UTC_TIME_CONVERTER rather than the plain 32-bit converter used for uptime.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.UTC_TIME)
                .propertyId(DevicePropertyIds.UTC_TIME_IN_SECONDS)
                .converter(BasicTypesConverters.UTC_TIME_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // The four pin configs below are stored in ESTIGPIO_* properties, not GPIO_* ones. They
        // differ only in index and share GPIO_CONFIG and Version(4, 2).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_NUMBER_0_CONFIG)
                .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_0_CONFIG)
                .converter(BasicTypesConverters.GPIO_CONFIG)
                .availableFrom(new Version(4, 2))
                .build());

        // Same pattern as pin 0, with index 1.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_NUMBER_1_CONFIG)
                .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_1_CONFIG)
                .converter(BasicTypesConverters.GPIO_CONFIG)
                .availableFrom(new Version(4, 2))
                .build());

        // Same pattern as pin 0, with index 2.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_NUMBER_2_CONFIG)
                .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_2_CONFIG)
                .converter(BasicTypesConverters.GPIO_CONFIG)
                .availableFrom(new Version(4, 2))
                .build());

        // Same pattern as pin 0, with index 3.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_NUMBER_3_CONFIG)
                .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_3_CONFIG)
                .converter(BasicTypesConverters.GPIO_CONFIG)
                .availableFrom(new Version(4, 2))
                .build());

        // Port data is a single byte through BYTE_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_PORT_DATA)
                .propertyId(DevicePropertyIds.ESTIGPIO_PORT_DATA)
                .converter(BasicTypesConverters.BYTE_CONVERTER)
                .availableFrom(new Version(4, 2))
                .build());

        // Though named ENABLE, it uses BYTE_CONVERTER, unlike the other *_ENABLE entries, which
        // use BOOLEAN_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GPIO_INTERRUPT_ENABLE)
                .propertyId(DevicePropertyIds.ESTIGPIO_INTERRUPT_ENABLE)
                .converter(BasicTypesConverters.BYTE_CONVERTER)
                .availableFrom(new Version(4, 2))
                .build());

        // generic advertiser config
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ENABLE)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Generic advertiser instances 0, 1 and 2 each have four entries: enable, TX power,
        // interval and data, all declared from Version(4, 1). Another instance would need all
        // four.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 1))
                .build());

        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Advertising data goes through the raw DATA_CONVERTER, the same one used for EVENT_LOG.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA)
                .converter(BasicTypesConverters.DATA_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Instance 1 repeats the instance 0 pattern.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ENABLE)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Uses the same TRANSMIT_POWER converter as the connectivity power above.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 1))
                .build());

        // Same interval converter as instance 0.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Same raw data converter as instance 0.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA)
                .converter(BasicTypesConverters.DATA_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Instance 2 repeats the instance 0 pattern.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ENABLE)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Same TRANSMIT_POWER converter as the other instances.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 1))
                .build());

        // Same interval converter as the other instances.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Same raw data converter as the other instances.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA)
                .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA)
                .converter(BasicTypesConverters.DATA_CONVERTER)
                .availableFrom(new Version(4, 1))
                .build());

        // Eddystone UID configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_MAC)
                .propertyId(DevicePropertyIds.EDDYSTONE_MAC)
                .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // UID enable, interval, namespace and instance are declared from Version(3, 1).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ENABLE)
                .propertyId(DevicePropertyIds.EDDYSTONE_UID_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // Same ADVERTISING_INTERVAL_CONVERTER as the other packet types.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.EDDYSTONE_UID_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // Every Eddystone TX power entry, for UID, URL, TLM and EID, is declared from Version(4,
        // 4), later than the rest of its group.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_TX_POWER)
                .propertyId(DevicePropertyIds.EDDYSTONE_UID_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 4))
                .build());

        // Namespace and instance identifiers use Eddystone-specific converters from
        // BeaconPropertyConverters.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_NAMESPACE_ID)
                .propertyId(DevicePropertyIds.EDDYSTONE_UID_NAMESPACE_ID)
                .converter(BeaconPropertyConverters.EDDYSTONE_NAMESPACE)
                .availableFrom(new Version(3, 1))
                .build());

        // Instance id uses its own EDDYSTONE_INSTANCE converter, separate from the namespace
        // converter above.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_INSTANCE_ID)
                .propertyId(DevicePropertyIds.EDDYSTONE_UID_INSTANCE_ID)
                .converter(BeaconPropertyConverters.EDDYSTONE_INSTANCE)
                .availableFrom(new Version(3, 1))
                .build());

        // Eddystone URL configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ENABLE)
                .propertyId(DevicePropertyIds.EDDYSTONE_URL_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // URL settings follow the UID pattern, with the same 3.1 and 4.4 split.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.EDDYSTONE_URL_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // Same later Version(4, 4) as the UID TX power above.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_TX_POWER)
                .propertyId(DevicePropertyIds.EDDYSTONE_URL_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 4))
                .build());

        // The URL payload goes through BeaconPropertyConverters.EDDYSTONE_URL, not a string
        // converter.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_DATA)
                .propertyId(DevicePropertyIds.EDDYSTONE_URL_DATA)
                .converter(BeaconPropertyConverters.EDDYSTONE_URL)
                .availableFrom(new Version(3, 1))
                .build());

        // Eddystone TLM
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_ENABLE)
                .propertyId(DevicePropertyIds.EDDYSTONE_TLM_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // TLM has no payload entry here, only enable, interval and TX power.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(3, 1))
                .build());

        // Same later Version(4, 4) as the other Eddystone TX power entries.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_TX_POWER)
                .propertyId(DevicePropertyIds.EDDYSTONE_TLM_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 4))
                .build());

        // Eddystone-EID configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ENABLE)
                .propertyId(DevicePropertyIds.EDDYSTONE_EID_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // EID entries are declared from Version(4, 3), except TX power at Version(4, 4).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.EDDYSTONE_EID_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // The identity key has its own IDENTITY_KEY_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_IDENTITY_KEY)
                .propertyId(DevicePropertyIds.EDDYSTONE_EID_IDENTITY_KEY)
                .converter(BasicTypesConverters.IDENTITY_KEY_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // Shares ROTATION_PERIOD with the iBeacon secure UUID rotation entry.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER)
                .propertyId(DevicePropertyIds.EDDYSTONE_EID_ROTATION_PERIOD_SCALER)
                .converter(BasicTypesConverters.ROTATION_PERIOD)
                .availableFrom(new Version(4, 3))
                .build());

        // Declared from Version(4, 4), one step after the rest of the EID group.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_TX_POWER)
                .propertyId(DevicePropertyIds.EDDYSTONE_EID_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 4))
                .build());

        // iBeacon configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_MAC)
                .propertyId(DevicePropertyIds.IBEACON_MAC)
                .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Most iBeacon entries are declared from Version(1, 9).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_TX_POWER)
                .propertyId(DevicePropertyIds.IBEACON_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(1, 9))
                .build());

        // Standard boolean enable flag, like the other packet types.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_ENABLE)
                .propertyId(DevicePropertyIds.IBEACON_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Same interval converter as the other packet types.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.IBEACON_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // The regular UUID and the motion UUID below share UUID_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_UUID)
                .propertyId(DevicePropertyIds.IBEACON_UUID)
                .converter(BasicTypesConverters.UUID_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Motion UUID uses the same UUID_CONVERTER as the regular UUID.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_MOTION_UUID)
                .propertyId(DevicePropertyIds.IBEACON_MOTION_UUID)
                .converter(BasicTypesConverters.UUID_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Major and minor are both unsigned 16-bit values through UINT16_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_MAJOR)
                .propertyId(DevicePropertyIds.IBEACON_MAJOR)
                .converter(BasicTypesConverters.UINT16_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Same UINT16_CONVERTER as major.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_MINOR)
                .propertyId(DevicePropertyIds.IBEACON_MINOR)
                .converter(BasicTypesConverters.UINT16_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Secure UUID enable is declared from Version(1, 9).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_SECURE_UUID_ENABLE)
                .propertyId(DevicePropertyIds.IBEACON_SECURE_UUID_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Its rotation period is declared from Version(4, 2), so the flag can exist on devices
        // where this entry is not yet available.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER)
                .propertyId(DevicePropertyIds.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER)
                .converter(BasicTypesConverters.ROTATION_PERIOD)
                .availableFrom(new Version(4, 2))
                .build());

        // Motion UUID enable is another plain boolean from Version(1, 9).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.IBEACON_MOTION_UUID_ENABLE)
                .propertyId(DevicePropertyIds.IBEACON_MOTION_UUID_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(1, 9))
                .build());

        // Estimote Location configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.LOCATION_TX_POWER)
                .propertyId(DevicePropertyIds.INDOOR_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(2, 2))
                .build());

        // LOCATION_* SettingIds map to INDOOR_* property ids, so the two names differ.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.LOCATION_EN)
                .propertyId(DevicePropertyIds.INDOOR_EN)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Same interval converter as the other packet types.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.LOCATION_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.INDOOR_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(2, 2))
                .build());

        // Estimote Telemetry configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TELEMETRY_MAC)
                .propertyId(DevicePropertyIds.TELEMETRY_MAC)
                .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // Telemetry entries are all declared from Version(4, 3), and its MAC shares
        // MAC_ADDRESS_CONVERTER with the Eddystone and iBeacon MACs.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TELEMETRY_TX_POWER)
                .propertyId(DevicePropertyIds.TELEMETRY_TX_POWER)
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(4, 3))
                .build());

        // Standard boolean enable flag.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TELEMETRY_EN)
                .propertyId(DevicePropertyIds.TELEMETRY_EN)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // Same interval converter as the other packet types.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.TELEMETRY_ADVERTISING_INTERVAL)
                .propertyId(DevicePropertyIds.TELEMETRY_ADVERTISING_INTERVAL)
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(4, 3))
                .build());

        // Estimote Logging configuration
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EVENT_LOG_COUNT)
                .propertyId(DevicePropertyIds.ESTILOG_EVENT_COUNT)
                .converter(BasicTypesConverters.EVENTLOG_COUNT)
                .availableFrom(new Version(4, 2))
                .build());

        // The event log count maps to ESTILOG_EVENT_COUNT with EVENTLOG_COUNT. The events
        // themselves map to ESTILOG_EVENT as raw data.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EVENT_LOG)
                .propertyId(DevicePropertyIds.ESTILOG_EVENT)
                .converter(BasicTypesConverters.DATA_CONVERTER)
                .availableFrom(new Version(4, 2))
                .build());

        // Eddystone Configuration Service
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE)
                .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 6))
                .build());

        // The modified flag is boolean, like the service enable above.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG)
                .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 6))
                .build());

        // The lock code uses ECS_LOCK_CODE_CONVERTER, and all three configuration service entries
        // are declared from Version(4, 6).
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE)
                .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE)
                .converter(BasicTypesConverters.ECS_LOCK_CODE_CONVERTER)
                .availableFrom(new Version(4, 6))
                .build());

        // NFC config
        // NFC_DATA is spread over four records, NFC_DATA_RECORD_1 being the first;
        // the handler reads and writes them together
        final NfcReadWriteHandler nfcReadWriteHandler = new NfcReadWriteHandler(new PropertyId[]{
                DevicePropertyIds.NFC_DATA_RECORD_1,
                DevicePropertyIds.NFC_DATA_RECORD_2,
                DevicePropertyIds.NFC_DATA_RECORD_3,
                DevicePropertyIds.NFC_DATA_RECORD_4
        }, 64);
        // One NfcReadWriteHandler, built once when the class loads, serves as both write and read
        // handler for every connection using this descriptor. The first record is still set as the
        // property id, and a converter is declared alongside the custom handlers.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.NFC_DATA)
                .propertyId(DevicePropertyIds.NFC_DATA_RECORD_1)
                .customWriteHandler(nfcReadWriteHandler)
                .customReadHandler(nfcReadWriteHandler)
                .converter(BasicTypesConverters.NFC_DATA_CONVERTER)
                .availableFrom(new Version(4, 5))
                .build());

        // Shake-to-Connect config
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.SHAKE_TO_CONNECT_ENABLE)
                .propertyId(DevicePropertyIds.SHAKE_TO_CONFIGURE_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 7))
                .build());

        // Near-to-Connect config
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.NEAR_TO_CONNECT_ENABLE)
                .propertyId(DevicePropertyIds.AUTOCONNECT_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 7))
                .build());

        // Environment pressure
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.PRESSURE_VALUE)
                .propertyId(DevicePropertyIds.PRESSURE_VALUE)
                .converter(BasicTypesConverters.PRESSURE_VALUE_CONVERTER)
                .availableFrom(new Version(4, 5))
                .build());

        // BLE Mesh
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_SETTINGS_SYNC_ENABLE)
                .propertyId(DevicePropertyIds.MESH_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // The settings version is a plain unsigned 32-bit value, like uptime.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_SETTINGS_VERSION)
                .propertyId(DevicePropertyIds.MESH_SETTINGS_VERSION)
                .converter(BasicTypesConverters.UINT32_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // The settings list has its own MESH_SETTINGS_LIST_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_SETTINGS_LIST)
                .propertyId(DevicePropertyIds.MESH_SETTINGS_LIST)
                .converter(BasicTypesConverters.MESH_SETTINGS_LIST_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // Uses UINT32_ZERO_CONVERTER, as MOTION_ONLY_ADVERTISING_DELAY does, rather than the plain
        // UINT32_CONVERTER used for the settings version.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_NET_ID)
                .propertyId(DevicePropertyIds.MESH_NET_ID)
                .converter(BasicTypesConverters.UINT32_ZERO_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // The network key goes through MESH_KEY_CONVERTER, separate from the Eddystone identity
        // key converter.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_NET_KEY)
                .propertyId(DevicePropertyIds.MESH_NET_KEY)
                .converter(BasicTypesConverters.MESH_KEY_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // Hop count is a single unsigned byte through UINT8_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_HOP_COUNT)
                .propertyId(DevicePropertyIds.MESH_HOP_COUNT)
                .converter(BasicTypesConverters.UINT8_CONVERTER)
                .availableFrom(new Version(4, 10))
                .build());

        // BLE Mesh Firmware Sync
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_FIRMWARE_SYNC_ENABLE)
                .propertyId(DevicePropertyIds.MESH_FIRMWARE_SYNC_ENABLE)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 11))
                .build());

        // Firmware sync enable and the propagate command are both boolean and both declared from
        // Version(4, 11), one step after the other mesh entries.
        propertyDescriptorList.add(PropertyDescriptor.builder(SettingId.MESH_FIRMWARE_PROPAGATE_CMD)
                .propertyId(DevicePropertyIds.MESH_FIRMWARE_PROPAGATE_CMD)
                .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                .availableFrom(new Version(4, 11))
                .build());
    }
}
