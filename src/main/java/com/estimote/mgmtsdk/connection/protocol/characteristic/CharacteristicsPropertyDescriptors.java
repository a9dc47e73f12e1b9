/*
 * Builds a static table that ties each setting ID to a characteristic UUID, a byte converter and
 * the lowest version it is available from. The static initializer fills the public descriptors
 * list once, when the class is loaded. Several settings share one characteristic. Eight
 * descriptors point at SERVICE_CONFIGURATION_CHAR, and all of them are marked
 * requiresPreviousValue. The broadcasting-scheme converter built by getBroadcastingSchemeConverter
 * edits those previous bytes in place, in the two low bits of byte 3. TEMPERATURE_VALUE is the
 * only descriptor with a custom read, which writes to the characteristic before reading it.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.CustomReadHandler;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.ArrayList;
import java.util.List;

import static com.estimote.coresdk.cloud.model.BroadcastingScheme.EDDYSTONE_UID;
import static com.estimote.coresdk.cloud.model.BroadcastingScheme.ESTIMOTE_DEFAULT;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.ACCELEROMETER_STATE_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.ADVERTISING_INTERVAL_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.BATTERY_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.EDDYSTONE_URL_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.HARDWARE_VERSION_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.MAJOR_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.MINOR_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.POWER_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.SERVICE_CONFIGURATION_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.SOFTWARE_VERSION_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.TEMP_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.UUID_MOTION_CHAR;
import static com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid.UUID_NORMAL_CHAR;
import static com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters.TRANSMIT_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters.UINT8_CONVERTER;
import static com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters.VERSION_CONVERTER;
import static com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters.VERSION_STRING_CONVERTER;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.BATTERY_CONVERTER;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.EDDYSTONE_INSTANCE;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.EDDYSTONE_NAMESPACE;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.MAJOR_MINOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.TEMPERATURE;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.TEMPERATURE_CALIBRATION;
import static com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters.UUID_CONVERTER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.APPLICATION_VERSION;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.BATTERY_VOLTAGE_VALUE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.CONDITIONAL_BROADCASTING;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_TLM_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_INSTANCE_ID;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_NAMESPACE_ID;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_DATA;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.FLIP_TO_SLEEP_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.HARDWARE_VERSION;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_MAJOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_MINOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_MOTION_UUID;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_SECURE_UUID_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_UUID;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.MOTION_DETECTION_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.MOTION_STATE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.SMART_POWER_MODE_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.TEMPERATURE_OFFSET;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.TEMPERATURE_VALUE;

/**
 * All members are static, so callers use descriptors and getBroadcastingSchemeConverter directly,
 * without an instance.
 */
public class CharacteristicsPropertyDescriptors {

    /**
     * Filled once, in the order of the add calls below. PropertyDescriptor is used raw here, so
     * the list holds descriptors of mixed value types (Float, Boolean and others).
     */
    public static final List<PropertyDescriptor> descriptors = new ArrayList<>();
    /**
     * Bit positions passed to bitFlipConverter for three switches: motion detection (0), smart
     * power mode (10) and secure UUID (16). All three switches live in SERVICE_CONFIGURATION_CHAR,
     * alongside the broadcasting-scheme bits.
     */
    private static final int ACCELEROMETER_ENABLE_BIT = 0;
    private static final int SMART_POWER_MODE_BIT = 10;
    private static final int SECURITY_ENABLE_BIT = 16;

    static {
        // Application version is read from SOFTWARE_VERSION_CHAR. It is available from 1.9, which
        // is the lowest version used anywhere in this table.
        descriptors.add(
                PropertyDescriptor
                        .builder(APPLICATION_VERSION)
                        .propertyId(new PropertyId<>(SOFTWARE_VERSION_CHAR))
                        .converter(VERSION_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Hardware version uses VERSION_STRING_CONVERTER, not the VERSION_CONVERTER used for
        // APPLICATION_VERSION, so the two are decoded differently.
        descriptors.add(
                PropertyDescriptor
                        .builder(HARDWARE_VERSION)
                        .propertyId(new PropertyId<>(HARDWARE_VERSION_CHAR))
                        .converter(VERSION_STRING_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Shares TEMP_CHAR with TEMPERATURE_OFFSET below. The two differ in converter and in the
        // custom read handler, which only this descriptor has.
        descriptors.add(
                PropertyDescriptor
                        .builder(TEMPERATURE_VALUE)
                        .propertyId(new PropertyId<>(TEMP_CHAR))
                        .converter(TEMPERATURE)
                        .availableFrom(new Version(1, 9))
                        .customReadHandler(new CustomReadHandler<Float>() {
                            // The write must finish before the read starts, which is why the read
                            // is issued from inside the write's success callback.
                            @Override
                            public void read(
                                    final DeviceConnectionInternal connection,
                                    final PropertyDescriptor<Float> propertyDescriptor,
                                    final SettingCallback<Float> callback
                            ) {
                                // Writes a fixed two-byte value to TEMP_CHAR. If this write fails,
                                // the read is never issued and the caller gets the write's
                                // exception.
                                connection.writeProperty(
                                        propertyDescriptor.propertyId,
                                        new byte[]{(byte) 0xFF, (byte) 0xFF},
                                        new Protocol.WriteCallback() {
                                            @Override
                                            public void onSuccess() {

                                                // Reads the same propertyId that was just written,
                                                // so the bytes returned are those present after the
                                                // write.
                                                connection.readProperty(
                                                        propertyDescriptor.propertyId,
                                                        new Protocol.ReadCallback() {
                                                            @Override
                                                            public void onSuccess(byte[] data) {
                                                                // Decoding uses the descriptor's own converter,
                                                                // TEMPERATURE, so the Float handed to the callback
                                                                // is whatever that converter derives from the raw
                                                                // bytes.
                                                                callback.onSuccess(
                                                                        propertyDescriptor.converter.fromBytes(data)
                                                                );
                                                            }

                                                            @Override
                                                            public void onFailure(DeviceConnectionException exception) {
                                                                // Read failures reach the caller with the same
                                                                // exception object, unchanged.
                                                                callback.onFailure(exception);
                                                            }
                                                        }
                                                );
                                            }

                                            @Override
                                            public void onFailure(DeviceConnectionException exception) {
                                                callback.onFailure(exception);
                                            }
                                        }
                                );
                            }
                        })
                        .build()
        );

        // Same characteristic as TEMPERATURE_VALUE, but with the calibration converter and no
        // custom read handler. Reading the offset therefore does not perform the preliminary
        // two-byte write.
        descriptors.add(
                PropertyDescriptor
                        .builder(TEMPERATURE_OFFSET)
                        .propertyId(new PropertyId<>(TEMP_CHAR))
                        .converter(TEMPERATURE_CALIBRATION)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // IBEACON, EDDYSTONE_UID, EDDYSTONE_URL and EDDYSTONE_TLM advertising intervals all map to
        // ADVERTISING_INTERVAL_CHAR with the ADVERTISING_INTERVAL converter. All four settings are
        // read and written through one characteristic.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_ADVERTISING_INTERVAL)
                        .propertyId(new PropertyId<>(ADVERTISING_INTERVAL_CHAR))
                        .converter(ADVERTISING_INTERVAL)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Reads true only when the two low bits of byte 3 are 00. Enabling clears those bits,
        // after which the EDDYSTONE_UID_ENABLE and EDDYSTONE_URL_ENABLE converters read false.
        // Marked available from 3.1.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_ENABLE)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .converter(getBroadcastingSchemeConverter(ESTIMOTE_DEFAULT))
                        .requiresPreviousValue()
                        .availableFrom(new Version(3, 1))
                        .build()
        );

        // Uses the same POWER_CHAR as the three Eddystone TX power settings, but decodes with
        // UINT8_CONVERTER instead of TRANSMIT_POWER. The same bytes can therefore come back in a
        // different form depending on which setting is asked for.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_TX_POWER)
                        .propertyId(new PropertyId<>(POWER_CHAR))
                        .converter(UINT8_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // The normal and motion UUIDs are kept in separate characteristics but share
        // UUID_CONVERTER.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_UUID)
                        .propertyId(new PropertyId<>(UUID_NORMAL_CHAR))
                        .converter(UUID_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_MOTION_UUID)
                        .propertyId(new PropertyId<>(UUID_MOTION_CHAR))
                        .converter(UUID_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Major and minor each have their own characteristic and share the MAJOR_MINOR converter.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_MAJOR)
                        .propertyId(new PropertyId<>(MAJOR_CHAR))
                        .converter(MAJOR_MINOR)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_MINOR)
                        .propertyId(new PropertyId<>(MINOR_CHAR))
                        .converter(MAJOR_MINOR)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // The only descriptor here with a custom write handler. Its value is one bit,
        // SECURITY_ENABLE_BIT, of SERVICE_CONFIGURATION_CHAR. That characteristic also carries the
        // other switches and the scheme bits, and the previous bytes are requested for it.
        descriptors.add(
                PropertyDescriptor
                        .builder(IBEACON_SECURE_UUID_ENABLE)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .customWriteHandler(new SecureUUIDWriteHandler())
                        .requiresPreviousValue()
                        .converter(BasicTypesConverters.<Boolean>bitFlipConverter(SECURITY_ENABLE_BIT))
                        .availableFrom(new Version(2, 0))
                        .build()
        );

        // Reads true when the two low bits of byte 3 equal 01. Enabling writes 01 into those bits,
        // which turns the other two scheme converters false.
        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_UID_ENABLE)
                    .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                    .converter(getBroadcastingSchemeConverter(EDDYSTONE_UID))
                    .requiresPreviousValue()
                    .availableFrom(new Version(3, 1))
                    .build()
        );

        // Reads true when the two low bits of byte 3 equal 10. Enabling writes 10 into them.
        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_URL_ENABLE)
                    .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                    .converter(getBroadcastingSchemeConverter(BroadcastingScheme.EDDYSTONE_URL))
                    .requiresPreviousValue()
                    .availableFrom(new Version(3, 1))
                    .build()
        );

        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_UID_ADVERTISING_INTERVAL)
                    .propertyId(new PropertyId<>(ADVERTISING_INTERVAL_CHAR))
                    .converter(ADVERTISING_INTERVAL)
                    .availableFrom(new Version(3, 1))
                    .build()
        );

        // EDDYSTONE_UID, EDDYSTONE_URL and EDDYSTONE_TLM TX power all use POWER_CHAR with
        // TRANSMIT_POWER, so all three go through the same characteristic and converter.
        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_UID_TX_POWER)
                    .propertyId(new PropertyId<>(POWER_CHAR))
                    .converter(TRANSMIT_POWER)
                    .availableFrom(new Version(3, 1))
                    .build()
        );

        // Namespace and instance IDs sit in separate characteristics, each with its own converter,
        // and both are available from 3.1.
        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_UID_NAMESPACE_ID)
                    .propertyId(new PropertyId<>(EDDYSTONE_UID_NAMESPACE_CHAR))
                    .converter(EDDYSTONE_NAMESPACE)
                    .availableFrom(new Version(3, 1))
                    .build()
        );

        descriptors.add(
            PropertyDescriptor
                    .builder(EDDYSTONE_UID_INSTANCE_ID)
                    .propertyId(new PropertyId<>(EDDYSTONE_UID_INSTANCE_CHAR))
                    .converter(EDDYSTONE_INSTANCE)
                    .availableFrom(new Version(3,1))
                    .build()
        );

        // Written out with its class because BroadcastingScheme also has an EDDYSTONE_URL
        // constant. Importing both statically would make the bare name ambiguous.
        descriptors.add(
            PropertyDescriptor
                .builder(EDDYSTONE_URL_DATA)
                .propertyId(new PropertyId<>(EDDYSTONE_URL_CHAR))
                .converter(BeaconPropertyConverters.EDDYSTONE_URL)
                .availableFrom(new Version(3,1))
                .build()
        );

        descriptors.add(
            PropertyDescriptor
                .builder(EDDYSTONE_URL_ADVERTISING_INTERVAL)
                .propertyId(new PropertyId<>(ADVERTISING_INTERVAL_CHAR))
                .converter(ADVERTISING_INTERVAL)
                .availableFrom(new Version(3, 1))
                .build()
        );

        descriptors.add(
            PropertyDescriptor
                .builder(EDDYSTONE_URL_TX_POWER)
                .propertyId(new PropertyId<>(POWER_CHAR))
                .converter(TRANSMIT_POWER)
                .availableFrom(new Version(3, 1))
                .build()
        );

        descriptors.add(
            PropertyDescriptor
                .builder(EDDYSTONE_TLM_ADVERTISING_INTERVAL)
                .propertyId(new PropertyId<>(ADVERTISING_INTERVAL_CHAR))
                .converter(ADVERTISING_INTERVAL)
                .availableFrom(new Version(3, 1))
                .build()
        );

        descriptors.add(
            PropertyDescriptor
                .builder(EDDYSTONE_TLM_TX_POWER)
                .propertyId(new PropertyId<>(POWER_CHAR))
                .converter(TRANSMIT_POWER)
                .availableFrom(new Version(3, 1))
                .build()
        );

        // Motion state is read as a boolean from ACCELEROMETER_STATE_CHAR. This is a different
        // characteristic from the motion detection enable bit below.
        descriptors.add(
                PropertyDescriptor
                        .builder(MOTION_STATE)
                        .propertyId(new PropertyId<>(ACCELEROMETER_STATE_CHAR))
                        .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Motion detection is bit ACCELEROMETER_ENABLE_BIT (0) of SERVICE_CONFIGURATION_CHAR,
        // available from 1.9.
        descriptors.add(
                PropertyDescriptor
                        .builder(MOTION_DETECTION_ENABLE)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .converter(BasicTypesConverters.<Boolean>bitFlipConverter(ACCELEROMETER_ENABLE_BIT))
                        .requiresPreviousValue()
                        .availableFrom(new Version(1, 9))
                        .build()
        );

        // Smart power mode is bit SMART_POWER_MODE_BIT (10) of the same characteristic, available
        // from 2.1.
        descriptors.add(
                PropertyDescriptor
                        .builder(SMART_POWER_MODE_ENABLE)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .converter(BasicTypesConverters.<Boolean>bitFlipConverter(SMART_POWER_MODE_BIT))
                        .requiresPreviousValue()
                        .availableFrom(new Version(2, 1))
                        .build()
        );

        // CONDITIONAL_BROADCASTING and FLIP_TO_SLEEP_ENABLE also live in
        // SERVICE_CONFIGURATION_CHAR. Their converters come from BeaconPropertyConverters, so the
        // bits they touch are decided there.
        descriptors.add(
                PropertyDescriptor
                        .builder(CONDITIONAL_BROADCASTING)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .converter(BeaconPropertyConverters.CONDITIONAL_BROADCASTING)
                        .requiresPreviousValue()
                        .availableFrom(new Version(3, 0))
                        .build()
        );

        descriptors.add(
                PropertyDescriptor
                        .builder(FLIP_TO_SLEEP_ENABLE)
                        .propertyId(new PropertyId<>(SERVICE_CONFIGURATION_CHAR))
                        .converter(BeaconPropertyConverters.FLIP_TO_SLEEP_CONVERTER)
                        .requiresPreviousValue()
                        .availableFrom(new Version(3, 0))
                        .build()
        );

        // Battery voltage is read from BATTERY_CHAR and is available from 2.1. It is the last add
        // call, so it sits at the end of descriptors.
        descriptors.add(
                PropertyDescriptor
                        .builder(BATTERY_VOLTAGE_VALUE)
                        .propertyId(new PropertyId<>(BATTERY_CHAR))
                        .converter(BATTERY_CONVERTER)
                        .availableFrom(new Version(2, 1))
                        .build()
        );

    }

    /**
     * Builds a Boolean converter for one broadcasting scheme; the table above calls it with
     * ESTIMOTE_DEFAULT, EDDYSTONE_UID and EDDYSTONE_URL. Each converter treats the two low bits of
     * byte 3 as a shared selector: 0, 1 and 2 pick those schemes, and 3 picks none. With any other
     * scheme, fromBytes returns false for every input, and toBytes throws when asked to enable.
     */
    public static final DeviceProperty.Converter<Boolean> getBroadcastingSchemeConverter(final BroadcastingScheme broadcastingScheme) {

        return new DeviceProperty.Converter<Boolean>() {
            // Needs at least four bytes; a shorter array throws ArrayIndexOutOfBoundsException.
            // Example: data[3] = 0x05 masks to 1, so only the EDDYSTONE_UID converter returns
            // true.
            public Boolean fromBytes(byte[] data) {
                switch (data[3] & 0x03) {
                    case 0x00:
                        return broadcastingScheme == ESTIMOTE_DEFAULT;
                    case 0x01:
                        return broadcastingScheme == EDDYSTONE_UID;
                    case 0x02:
                        return broadcastingScheme == BroadcastingScheme.EDDYSTONE_URL;
                    // A bit value of 3 matches no scheme, so every converter reads false.
                    default:
                        return false;
                }
            }

            // Edits previousValue in place and returns the same array, so the caller's array
            // changes too. Only enabling changes anything; with value false, the bytes come back
            // unaltered.
            public byte[] toBytes(byte[] previousValue, Boolean value) {
                if (value) {

                    // clear broadcasting scheme bits
                    previousValue[3] &= 0xFC;

                    // Worked example for EDDYSTONE_URL: a byte 3 of 0x07 is masked to 0x04 above,
                    // then ORed with 0x02 to give 0x06. For ESTIMOTE_DEFAULT, the OR with 0 leaves
                    // the cleared value, 0x04.
                    if (broadcastingScheme == ESTIMOTE_DEFAULT) {
                        previousValue[3] |= 0x00;
                    } else if (broadcastingScheme == EDDYSTONE_UID) {
                        previousValue[3] |= 0x01;
                    } else if (broadcastingScheme == BroadcastingScheme.EDDYSTONE_URL) {
                        previousValue[3] |= 0x02;
                    } else {
                        // Reached only when enabling with a scheme other than the three. By this
                        // point the two bits have already been cleared in previousValue.
                        throw new RuntimeException("Broadcasting Scheme must be ESTIMOTE_DEFAULT, EDDYSTONE_UID or EDDYSTONE_URL");
                    }
                }
                return previousValue;
            }

            // Only null is rejected; both true and false pass.
            public boolean isValid(Boolean value) {
                return value != null;
            }

            public String expectFormatMessage() {
                return "Packet type must be one of the enum values: ESTIMOTE_DEFAULT, EDDYSTONE_UID, EDDYSTONE_URL";
            }
        };
    }
}
