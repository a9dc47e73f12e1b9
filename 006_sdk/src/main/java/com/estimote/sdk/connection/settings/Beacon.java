/*
 * Builds the iBeacon settings of a connected device as setting objects, each from its own builder
 * chain keyed by a SettingId. Most settings take the builder's default read and write; three
 * replace them. Writing the proximity UUID also derives a motion UUID and sends both in one batch
 * through the CloudSyncEngine. Enabling the motion UUID reads the current proximity UUID, writes
 * the derived motion UUID, then writes the flag, each step only after the previous one succeeds.
 * Non-strict mode is read from and written to the cloud device record instead of the device.
 */
package com.estimote.sdk.connection.settings;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.errors.ValidationError;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.CloudSettingsMapping;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceSettingBuilder;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.ValueValidator;
import com.estimote.sdk.connection.internal.WriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.exception.EstimoteServerException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Beacon {

    /**
     * The only state of the class; every accessor starts its chain from this builder with a
     * different SettingId.
     */
    private final DeviceSettingBuilder builder;

    /**
     * Package-private, so instances can only be created by code in this package.
     */
    Beacon(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    public DeviceSetting<Boolean> enable() {
        return builder.newBuilder(SettingId.IBEACON_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Reads through the default handler but writes through a custom handler that keeps the motion
     * UUID derived from the new proximity UUID.
     */
    public DeviceSetting<UUID> proximityUUID() {
        return builder.newBuilder(SettingId.IBEACON_UUID)
                .defaultRead()
                .write(new WriteHandler<UUID>() {
                    @Override
                    public void write(ReadableDeviceSetting<UUID> setter, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final UUID value, final SettingCallback<UUID> callback) {
                        // LinkedHashMap keeps insertion order, so the proximity UUID is iterated
                        // before the motion UUID when the batch is handed to writeSettings.
                        Map<SettingId, Object> settings = new LinkedHashMap<>();

                        // The value must be non-null, because its bits are read before anything is
                        // written.
                        long most = value.getMostSignificantBits();
                        long lowBits = value.getLeastSignificantBits();
                        // The motion UUID keeps the high 64 bits and flips bit 7 of the low 64
                        // bits; a low word ending in 0x01 becomes one ending in 0x81, and applying
                        // the XOR again gives back the original.
                        UUID motionUUID = new UUID(most, (lowBits ^ 0x80L));
                        settings.put(SettingId.IBEACON_UUID, value);
                        settings.put(SettingId.IBEACON_MOTION_UUID, motionUUID);

                        // Both settings go out in a single writeSettings call; on success the
                        // caller receives the UUID it passed in rather than the sync result, and
                        // on failure the exception is forwarded unchanged.
                        syncEngine.writeSettings(connection, settings, new SettingCallback<Object>() {
                            @Override
                            public void onSuccess(Object o) {
                                callback.onSuccess(value);
                            }

                            @Override
                            public void onFailure(DeviceConnectionException exception) {
                                callback.onFailure(exception);
                            }
                        });
                    }
                }).build();
    }

    public DeviceSetting<Integer> major() {
        return builder.newBuilder(SettingId.IBEACON_MAJOR)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    public DeviceSetting<Integer> minor() {
        return builder.newBuilder(SettingId.IBEACON_MINOR)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    public DeviceSetting<Integer> advertisingInterval() {
        return builder.newBuilder(SettingId.IBEACON_ADVERTISING_INTERVAL)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    public DeviceSetting<Integer> transmitPower() {
        return builder.newBuilder(SettingId.IBEACON_TX_POWER)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Boolean flag using the default handlers, like enable, major, minor, advertising interval and
     * transmit power.
     */
    public DeviceSetting<Boolean> secure() {
        return builder.newBuilder(SettingId.IBEACON_SECURE_UUID_ENABLE)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Both read and write go to the cloud service, not the device, so the setting is marked always
     * available and its validator accepts every value.
     */
    public DeviceSetting<Boolean> nonStrictMode() {
        return builder.newBuilder(SettingId.IBEACON_NON_STRICT_MODE)
                .read(new ReadHandler<Boolean>() {
                    @Override
                    public void read(ReadableDeviceSetting<Boolean> setter, DeviceConnectionInternal connection, final SettingCallback<Boolean> callback) {
                        // The cloud record is looked up by the id of the device behind the current
                        // connection.
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        // The accessor registered for this SettingId knows where
                                        // the value sits inside the cloud settings tree.
                                        CloudSettingsMapping.Accessor accessor = CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_NON_STRICT_MODE);

                                        // Any exception from the accessor or from the Boolean cast
                                        // is turned into a successful read of null, so callers
                                        // must treat null as "unknown" rather than expect a
                                        // failure.
                                        try {
                                            callback.onSuccess((Boolean) accessor.read(deviceSettings.settings));
                                        } catch (Exception e) {
                                            callback.onSuccess(null);
                                        }
                                    }
                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        // Server errors are wrapped so that callers only ever
                                        // receive DeviceConnectionException.
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });

                    }
                }).write(new WriteHandler<Boolean>() {
                    @Override
                    public void write(ReadableDeviceSetting<Boolean> setter, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Boolean value, final SettingCallback<Boolean> callback) {

                        // Builds a partial device record holding only the identifier and one
                        // iBeacon advertiser entry; only the fields populated here are included in
                        // what is sent to synchronizeDeviceSettings.
                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;

                        device.settings = new Device.Settings();
                        device.settings.advertisers = new Device.Advertisers();
                        device.settings.advertisers.iBeacon = new ArrayList<Device.BeaconAdvertiser>();

                        Device.BeaconAdvertiser beacon = new Device.BeaconAdvertiser();

                        // Always targets the iBeacon advertiser with index 1.
                        beacon.index = 1;
                        device.settings.advertisers.iBeacon.add(beacon);
                        // Assigned after the add, which still works because the list holds a
                        // reference to the same advertiser object.
                        beacon.nonStrictMode = value;

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // Reports the value the caller asked for, not the device returned
                                // by the cloud.
                                callback.onSuccess(value);
                            }

                            @Override
                            public void failure(EstimoteServerException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .customValueValidation(new ValueValidator<Boolean>() {
                    @Override
                    public void isValid(Boolean value, PropertyDescriptor<Boolean> propertyDescriptor, DeviceSetting.ValidationCallback callback) {
                        // Accepts every value, including null, with an error code of 0 and an
                        // empty message.
                        callback.onSuccess(true, new ValidationError(0, ""));
                    }
                }).alwaysAvailable()
                .build();
    }

    /**
     * Integer setting using the default read and write handlers.
     */
    public DeviceSetting<Integer> securePeriodScaler() {
        return builder.newBuilder(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER)
                .defaultRead()
                .defaultWrite()
                .build();
    }

    /**
     * Enabling has to keep the motion UUID in step with the proximity UUID currently on the
     * device, so only the write is customised.
     */
    public DeviceSetting<Boolean> enableMotionUUID() {
        return builder.newBuilder(SettingId.IBEACON_MOTION_UUID_ENABLE)
                .defaultRead()
                .write(new WriteHandler<Boolean>() {
                           @Override
                           public void write(final ReadableDeviceSetting<Boolean> setter, final DeviceConnectionInternal connection, final CloudSyncEngine syncEngine, final Boolean value, final SettingCallback<Boolean> callback) {
                               // Only this branch touches the motion UUID; every other value is
                               // written directly.
                               if(value == Boolean.TRUE) {
                                   // The proximity UUID is read from the device first, so the
                                   // motion UUID is derived from what is actually stored there.
                                   connection.readSetting(SettingId.IBEACON_UUID, new SettingCallback<UUID>() {
                                       @Override
                                       public void onSuccess(UUID proximityUUID) {
                                           long most = proximityUUID.getMostSignificantBits();
                                           long lowBits = proximityUUID.getLeastSignificantBits();
                                           // Same bit-7 flip of the low word as the proximityUUID
                                           // write, so both paths produce the same motion UUID.
                                           UUID motionUUID = new UUID(most, (lowBits ^ 0x80L));

                                           // The flag is written only after the motion UUID write
                                           // succeeds; a failure at either step goes to the caller
                                           // and the flag is left unwritten.
                                           connection.writeSetting(SettingId.IBEACON_MOTION_UUID, motionUUID, new SettingCallback<UUID>() {
                                               @Override
                                               public void onSuccess(UUID motionUUID) {
                                                   // The caller's callback is passed straight through,
                                                   // so the result of this final write is what the
                                                   // caller sees.
                                                   connection.writeSetting(setter.getId(), value, callback);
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
                               } else {
                                   // Disabling writes just the flag and leaves the stored motion
                                   // UUID unchanged.
                                   connection.writeSetting(setter.getId(), value, callback);
                               }
                           }
                }).build();

    }
}
