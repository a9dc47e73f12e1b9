/*
 * Builds, once when the class is initialized, the table of setting descriptors for nearable
 * stickers, each tying a SettingId to a NearableProperty on the device and to a version from which
 * it is available. Most entries hand the property bytes to a BasicTypesConverters converter. The
 * conditional broadcasting and broadcasting scheme entries instead carry custom read and write
 * handlers that call readProperty or writeProperty on the DeviceConnectionInternal themselves and
 * translate between raw bytes and ConditionalBroadcasting or NearableMode values. Connection
 * failures inside those handlers are passed to the caller's callback unchanged.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.CustomReadHandler;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.BasicTypesConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.ArrayList;
import java.util.List;

import static com.estimote.coresdk.cloud.model.ConditionalBroadcasting.MOTION_ONLY;
import static com.estimote.coresdk.cloud.model.ConditionalBroadcasting.OFF;
import static com.estimote.coresdk.cloud.model.NearableMode.EDDYSTONE_URL;
import static com.estimote.coresdk.cloud.model.NearableMode.IBEACON;
import static com.estimote.coresdk.cloud.model.NearableMode.NEARABLE;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.ADV_INT;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.APP_COMMIT_HASH;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.APP_SOFTWARE_VERSION;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.BOOT_COMMIT_HASH;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.EDDY_URL;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.HARDWARE_REVISION;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.MAJOR;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.MINOR;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.MODE_SEL;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.MOTION_ONLY_ADV_EN;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.PUUID;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.APPLICATION_GIT_COMMIT_HASH;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.APPLICATION_VERSION;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.BOOTLOADER_GIT_COMMIT_HASH;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.CONDITIONAL_BROADCASTING;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.HARDWARE_VERSION;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_BROADCASTING_SCHEME;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_EDDYSTONE_URL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_MAJOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_MINOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_UUID;

/**
 * Holds only static state; the class has no instance members.
 */
public class NearablePropertyDescriptors {

    /**
     * Raw list filled by the static block below when the class is first initialized, in the order
     * the entries are added there.
     */
    public static final List propertyDescriptorList = new ArrayList();

    static {

        // The version is parsed from the APP_SOFTWARE_VERSION bytes by VERSION_CONVERTER; like
        // most entries here it is marked available from version 1.0.
        propertyDescriptorList.add(PropertyDescriptor.builder(APPLICATION_VERSION)
                .propertyId(new PropertyId<>(APP_SOFTWARE_VERSION))
                .converter(BasicTypesConverters.VERSION_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        // The hardware revision and both commit hash entries below map their properties straight
        // to strings through STRING_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(HARDWARE_VERSION)
                .propertyId(new PropertyId<>(HARDWARE_REVISION))
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        propertyDescriptorList.add(PropertyDescriptor.builder(APPLICATION_GIT_COMMIT_HASH)
                .propertyId(new PropertyId<>(APP_COMMIT_HASH))
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        propertyDescriptorList.add(PropertyDescriptor.builder(BOOTLOADER_GIT_COMMIT_HASH)
                .propertyId(new PropertyId<>(BOOT_COMMIT_HASH))
                .converter(BasicTypesConverters.STRING_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        // This entry has no converter: the two handlers below map the one-byte MOTION_ONLY_ADV_EN
        // flag to ConditionalBroadcasting themselves, and it is marked available only from version
        // 1.2.
        propertyDescriptorList.add(PropertyDescriptor.builder(CONDITIONAL_BROADCASTING)
                .propertyId(new PropertyId<>(MOTION_ONLY_ADV_EN))
                .customWriteHandler(new CustomWriteHandler<ConditionalBroadcasting>() {
                    // Used for writes to this setting; it validates the value first and then
                    // issues a single writeProperty on the connection.
                    @Override
                    public void write(final DeviceConnectionInternal connection, PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor, ConditionalBroadcasting value, final CustomWriteHandlerCallback callback) {
                        // Only MOTION_ONLY and OFF fit the one-byte flag, so any other value fails
                        // through the callback before anything is sent to the device.
                        if (value != MOTION_ONLY && value != OFF) {
                            callback.onFailure(new DeviceConnectionException("Only MOTION_ONLY conditional broadcasting is available on sticker."));
                        } else {
                            // MOTION_ONLY is sent as {1} and OFF as {0}; the outcome of the write
                            // is forwarded to the caller's callback as it arrives.
                            connection.writeProperty(new PropertyId(MOTION_ONLY_ADV_EN), new byte[]{(byte) (value == MOTION_ONLY ? 1: 0)}, new Protocol.WriteCallback() {
                                @Override
                                public void onSuccess() {
                                    callback.onSuccess();
                                }

                                @Override
                                public void onFailure(DeviceConnectionException exception) {
                                    callback.onFailure(exception);
                                }
                            });

                        }
                    }
                })
                .customReadHandler(new CustomReadHandler<ConditionalBroadcasting>() {
                    // Reads MOTION_ONLY_ADV_EN and maps its first byte to a
                    // ConditionalBroadcasting value; a failed read goes straight to the callback.
                    @Override
                    public void read(final DeviceConnectionInternal connection, final PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor, final SettingCallback<ConditionalBroadcasting> callback) {
                        connection.readProperty(new PropertyId(MOTION_ONLY_ADV_EN), new Protocol.ReadCallback() {
                            @Override
                            public void onSuccess(byte[] value) {
                                // Any non-zero first byte counts as motion-only, so {0x02} reads
                                // as MOTION_ONLY and only {0x00} reads as OFF; the reply must hold
                                // at least one byte.
                                boolean motionOnly = value[0] != 0;
                                if (motionOnly) {
                                    callback.onSuccess(MOTION_ONLY);
                                } else {
                                    callback.onSuccess(OFF);
                                }
                            }

                            @Override
                            public void onFailure(DeviceConnectionException exception) {
                                callback.onFailure(exception);
                            }
                        });
                    }
                })
                .availableFrom(new Version(1, 2))
                .build());

        // The broadcasting scheme also uses custom handlers, mapping the single MODE_SEL byte to a
        // NearableMode, and is marked available only from version 1.3.1.
        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_BROADCASTING_SCHEME)
                .propertyId(new PropertyId<>(MODE_SEL))
                .customReadHandler(new CustomReadHandler<NearableMode>() {
                    // Reads MODE_SEL and resolves its first byte to one of three modes.
                    @Override
                    public void read(DeviceConnectionInternal connection, PropertyDescriptor<NearableMode> propertyDescriptor, final SettingCallback<NearableMode> callback) {
                        connection.readProperty(new PropertyId(MODE_SEL), new Protocol.ReadCallback() {
                            @Override
                            public void onSuccess(byte[] value) {
                                // The first byte is compared with each mode's id cast to a byte,
                                // in the order NEARABLE, IBEACON, EDDYSTONE_URL, and the first
                                // match wins.
                                if (value[0] == (byte) NEARABLE.id) {
                                    callback.onSuccess(NEARABLE);
                                } else if (value[0] == (byte) IBEACON.id) {
                                    callback.onSuccess(IBEACON);
                                } else if (value[0] == (byte) EDDYSTONE_URL.id) {
                                    callback.onSuccess(EDDYSTONE_URL);
                                } else {
                                    // A byte matching none of the three ids is reported as a
                                    // failure instead of falling back to a default mode.
                                    callback.onFailure(new DeviceConnectionException("Unknown broadcasting scheme."));
                                }
                            }

                            @Override
                            public void onFailure(DeviceConnectionException exception) {
                                callback.onFailure(exception);
                            }
                        });
                    }
                })
                .customWriteHandler(new CustomWriteHandler<NearableMode>() {
                    // Writes the mode without validating it, unlike the conditional broadcasting
                    // handler above.
                    @Override
                    public void write(final DeviceConnectionInternal connection, PropertyDescriptor<NearableMode> propertyDescriptor, NearableMode value, final CustomWriteHandlerCallback callback) {
                        // The bytes come straight from NearableMode.toByteArray; success or
                        // failure is forwarded unchanged.
                        connection.writeProperty(new PropertyId(MODE_SEL), value.toByteArray(), new Protocol.WriteCallback() {
                            @Override
                            public void onSuccess() {
                                callback.onSuccess();
                            }

                            @Override
                            public void onFailure(final DeviceConnectionException exception) {
                                callback.onFailure(exception);
                            }
                        });
                    }
                })
                .availableFrom(new Version(1, 3, 1))
                .build());

        // The advertising interval and the transmit power below each use their own dedicated
        // converter for the ADV_INT and TX_POWER bytes.
        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_INTERVAL)
                .propertyId(new PropertyId<>(ADV_INT))
                .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_TX_POWER)
                .propertyId(new PropertyId<>(TX_POWER))
                .converter(BasicTypesConverters.TRANSMIT_POWER)
                .availableFrom(new Version(1, 0))
                .build());

        // The Eddystone URL uses a sticker-specific converter and, like the broadcasting scheme,
        // is marked available only from version 1.3.1.
        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_EDDYSTONE_URL)
                .propertyId(new PropertyId<>(EDDY_URL))
                .converter(BasicTypesConverters.STICKER_EDDYSTONE_URL_CONVERTER)
                .availableFrom(new Version(1, 3, 1))
                .build());

        // Major and minor both go through UINT16_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_MAJOR)
                .propertyId(new PropertyId<>(MAJOR))
                .converter(BasicTypesConverters.UINT16_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_MINOR)
                .propertyId(new PropertyId<>(MINOR))
                .converter(BasicTypesConverters.UINT16_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

        // The PUUID property is converted by UUID_CONVERTER.
        propertyDescriptorList.add(PropertyDescriptor.builder(NEARABLE_UUID)
                .propertyId(new PropertyId<>(PUUID))
                .converter(BasicTypesConverters.UUID_CONVERTER)
                .availableFrom(new Version(1, 0))
                .build());

    }

}
