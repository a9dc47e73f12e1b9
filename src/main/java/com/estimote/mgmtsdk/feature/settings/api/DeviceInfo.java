/*
 * Builds descriptors for the device's identity settings, all from one shared DeviceSettingBuilder.
 * The three version settings use the builder's default read. Color, form factor, geolocation,
 * name, tags and the indoor location fields instead install handlers that work on the device's
 * cloud record, located by the connected device's deviceId, and are marked alwaysAvailable. Reads
 * take fields out of the returned Device and yield null when a parent object is missing. Writes
 * send a new Device that carries only the identifier and the one changed shadow field, and report
 * the caller's own value on success. Cloud failures reach the SettingCallback wrapped in
 * DeviceConnectionException, and every call builds a fresh descriptor.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import android.location.Location;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.mgmtsdk.common.errors.ValidationError;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.ReadHandler;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.ValueValidator;
import com.estimote.mgmtsdk.feature.settings.WriteHandler;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceInfo {

    /**
     * Shared by every descriptor method here and by the inner IndoorLocation class, which reaches
     * it through the enclosing DeviceInfo instance.
     */
    private final DeviceSettingBuilder builder;

    public DeviceInfo(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Firmware setting - read only.
     *
     * @return <code>ReadableDeviceSetting</code> descriptor.
     */
    public ReadableDeviceSetting<Version> firmware() {
        // Only the builder's default read is set, and buildReadOnly yields a descriptor with no
        // write side; unlike the cloud-backed settings below, alwaysAvailable is not called.
        return builder.newBuilder(SettingId.APPLICATION_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Hardware setting - read only.
     *
     * @return <code>ReadableDeviceSetting</code> descriptor.
     */
    public ReadableDeviceSetting<String> hardware() {
        // Same read-only default-read pattern as firmware(), typed as a String instead of a
        // Version.
        return builder.newBuilder(SettingId.HARDWARE_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Bootloader setting - read only.
     *
     * @return Bootloader version setting descriptor.
     */
    public ReadableDeviceSetting<Version> bootloader() {
        // Same read-only default-read pattern as firmware(), for the bootloader version.
        return builder.newBuilder(SettingId.BOOTLOADER_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Device color setting - read only. Can be read even if device is offline.
     *
     * @return <code>ReadableDeviceSetting</code> descriptor.
     */
    public ReadableDeviceSetting<String> color() {

        // The custom read uses the connection only for its deviceId, then returns a field of the
        // cloud record, so no device setting is read over the connection itself.
        return builder.newBuilder(SettingId.COLOR)
                .read(new ReadHandler<String>() {

                    @Override
                    public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<String> callback) {

                        // The lookup is asynchronous and answers through the anonymous
                        // CloudCallback; that is why the outer callback parameter is declared
                        // final, since the inner class captures it.
                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // The color field is passed through as-is, so a record with no
                                // color yields a successful null rather than a failure.
                                callback.onSuccess(device.color);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                // The cloud exception is wrapped so that callers receive a
                                // DeviceConnectionException, the same type the connection-based
                                // settings report.
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .alwaysAvailable()
                .buildReadOnly();
    }

    /**
     * Device form factor setting - read only. Can be read even if device is offline.
     *
     * @return <code>ReadableDeviceSetting</code> descriptor.
     */
    public ReadableDeviceSetting<String> formFactor() {

        // Same cloud-read pattern as color(), but returns the record's formFactor field.
        return builder.newBuilder(SettingId.FORM_FACTOR)
                .read(new ReadHandler<String>() {

                    @Override
                    public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<String> callback) {

                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                callback.onSuccess(device.formFactor);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .alwaysAvailable()
                .buildReadOnly();
    }

    /**
     * Device GeoLocation setting.
     * Can be read and written even if device is offline.
     *
     * @return <code>DeviceSetting</code> descriptor.
     */
    public DeviceSetting<Location> geoLocation() {

        // Combines a cloud read, a cloud write and a custom validator, and the combination is
        // built with build() rather than buildReadOnly(), so the descriptor is writable.
        return builder.newBuilder(SettingId.GEO_LOCATION)
                .read(new ReadHandler<Location>() {

                    @Override
                    public void read(ReadableDeviceSetting<Location> setting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<Location> callback) {

                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // All three checks must pass before shadow.location is
                                // dereferenced. A record that has a location but a null status
                                // still yields null, and so does a record without a shadow or
                                // without a location.
                                if (device.status != null && device.shadow != null && device.shadow.location != null)
                                {
                                    // Converts the stored coordinates into an
                                    // android.location.Location; the constructor argument is only
                                    // the provider label.
                                    Location loc = new Location("estimote");
                                    loc.setLatitude(device.shadow.location.latitude);
                                    loc.setLongitude(device.shadow.location.longitude);
                                    // Speed is set explicitly to 0 on every returned Location.
                                    loc.setSpeed(0);
                                    // Accuracy is a boxed Double that can be null. When it is
                                    // null, setAccuracy is skipped and the Location reports no
                                    // accuracy (hasAccuracy() stays false).
                                    if (device.shadow.location.accuracy != null)
                                        loc.setAccuracy(device.shadow.location.accuracy.floatValue());

                                    callback.onSuccess(loc);
                                }
                                else
                                    callback.onSuccess(null);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .write(new WriteHandler<Location>() {

                    @Override
                    public void write(ReadableDeviceSetting<Location> setting,
                                      DeviceConnectionInternal connection,
                                      CloudSyncEngine syncEngine,
                                      final Location value,
                                      final SettingCallback<Location> callback) {

                        // Builds a partial record: only the identifier and shadow.location are
                        // set, and all other Device fields keep their defaults.
                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        device.shadow.location = new Device.Location();
                        device.shadow.location.latitude = value.getLatitude();
                        device.shadow.location.longitude = value.getLongitude();
                        // getAccuracy() returns a float, which is 0.0 when the Location has none,
                        // so the write always sends an accuracy; for example, 12.5f becomes 12.5.
                        device.shadow.location.accuracy = (double) value.getAccuracy();

                        // On success the caller gets back the same Location it passed in, not a
                        // value built from the Device the cloud returns.
                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // This parameter shadows the outer local named device and is
                                // ignored.
                                callback.onSuccess(value);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .customValueValidation(new ValueValidator<Location>() {
                    // Results go through the callback instead of a return value, and a
                    // ValidationError with code 0 is sent even on success, carrying an empty
                    // message.
                    @Override
                    public void isValid(Location value, PropertyDescriptor<Location> propertyDescriptor, DeviceSetting.ValidationCallback validationCallback) {

                        // A null location is rejected as invalid. Any non-null location is
                        // accepted.
                        if (value == null) {
                            // A null value must be stopped here because the write handler calls
                            // value.getLatitude() and related getters without a null check.
                            validationCallback.onSuccess(false, new ValidationError(0, "Location cannot be empty."));
                            // The return keeps the callback from also being called with a success
                            // result.
                            return;
                        }

                        // make sure geolocation is always valid
                        validationCallback.onSuccess(true, new ValidationError(0, ""));
                    }

                })
                .alwaysAvailable()
                .build();
    }

    /**
     * Name setting.
     * Can be read and written even if device is offline.
     *
     * @return <code>DeviceSetting</code> descriptor.
     */
    public DeviceSetting<String> name() {

        // Cloud-backed like geoLocation(), but it reads and writes shadow.name.
        return builder.newBuilder(SettingId.NAME)
                .read(new ReadHandler<String>() {

                    @Override
                    public void read(ReadableDeviceSetting<String> setting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<String> callback) {

                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // Unlike geoLocation() and the indoor location reads, this check
                                // ignores status; only a missing shadow yields null.
                                if (device.shadow != null)
                                    callback.onSuccess(device.shadow.name);
                                else
                                    callback.onSuccess(null);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .write(new WriteHandler<String>() {

                    @Override
                    public void write(ReadableDeviceSetting<String> setting,
                                      DeviceConnectionInternal connection,
                                      CloudSyncEngine syncEngine,
                                      final String value,
                                      final SettingCallback<String> callback) {

                        // A partial record carrying only the identifier and the new name.
                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        device.shadow.name = value;

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // The cloud response is ignored, and the name the caller passed in
                                // is reported back.
                                callback.onSuccess(value);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));

                            }
                        });
                    }
                })
                .customValueValidation(new ValueValidator<String>() {
                    @Override
                    public void isValid(String value, PropertyDescriptor<String> propertyDescriptor, DeviceSetting.ValidationCallback validationCallback) {
                        // make sure valid name of the device is always set
                        if (value == null || value.equals("")) {
                            // Only null and the exact empty string are rejected, so a value made
                            // of spaces, such as " ", passes.
                            validationCallback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
                        }
                        else {
                            validationCallback.onSuccess(true, new ValidationError(0, ""));
                        }
                    }

                })
                .alwaysAvailable()
                .build();
    }

    /**
     * Tags setting.
     * Can be read and written even if device is offline.
     *
     * @return <code>DeviceSetting</code> descriptor.
     */
    public DeviceSetting<Set<String>> tags() {

        // Exposes tags as a Set, while the cloud record stores them in shadow.tags, which the
        // write fills with an ArrayList.
        return builder.newBuilder(SettingId.TAGS)
                .read(new ReadHandler<Set<String>>() {

                    @Override
                    public void read(ReadableDeviceSetting<Set<String>> setting,
                                     DeviceConnectionInternal connection,
                                     final SettingCallback<Set<String>> callback) {

                        InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // Copying into a LinkedHashSet keeps the stored order and drops
                                // repeats, so ["a","b","a"] comes back as {a, b}. Changes the
                                // caller makes to the set do not reach the Device object.
                                if (device.shadow != null)
                                    callback.onSuccess(new LinkedHashSet<>(device.shadow.tags));
                                else
                                    callback.onSuccess(null);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .write(new WriteHandler<Set<String>>() {

                    @Override
                    public void write(ReadableDeviceSetting<Set<String>> setting,
                                      DeviceConnectionInternal connection,
                                      CloudSyncEngine syncEngine,
                                      final Set<String> value,
                                      final SettingCallback<Set<String>> callback) {

                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        // The list follows the set's iteration order, so passing a LinkedHashSet
                        // keeps the caller's insertion order on the cloud record.
                        device.shadow.tags = new ArrayList<>(value);

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device device) {
                                // Reports the caller's own set object back, not a copy of what was
                                // stored.
                                callback.onSuccess(value);
                            }

                            @Override
                            public void failure(EstimoteCloudException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .customValueValidation(new ValueValidator<Set<String>>() {
                    @Override
                    public void isValid(Set<String> value, PropertyDescriptor<Set<String>> propertyDescriptor, DeviceSetting.ValidationCallback validationCallback) {
                        // A null set is rejected. Any non-null set passes, including an empty one,
                        // because a Set never equals a String.
                        if (value == null || value.equals(""))
                            validationCallback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
                        else
                            validationCallback.onSuccess(true, new ValidationError(0, ""));
                    }

                })
                .alwaysAvailable()
                .build();
    }

    /**
     * Indoor location settings
     */
    public class IndoorLocation {
        /**
         * Indoor location name. Can be read even if device is offline.
         *
         * @return <code>ReadableDeviceSetting</code> descriptor.
         */
        public ReadableDeviceSetting<String> name() {

            // Read-only and cloud-backed. It has the same three-part null check as geoLocation(),
            // so a missing status, shadow or indoorLocation all yield a successful null.
            return builder.newBuilder(SettingId.INDOOR_LOCATION_NAME)
                    .read(new ReadHandler<String>() {

                        @Override
                        public void read(ReadableDeviceSetting<String> setting,
                                         DeviceConnectionInternal connection,
                                         final SettingCallback<String> callback) {

                            InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                @Override
                                public void success(Device device) {

                                    if (device.status != null && device.shadow != null && device.shadow.indoorLocation != null)
                                        callback.onSuccess(device.shadow.indoorLocation.name);
                                    else
                                        callback.onSuccess(null);
                                }

                                @Override
                                public void failure(EstimoteCloudException serverException) {
                                    callback.onFailure(new DeviceConnectionException(serverException));
                                }
                            });
                        }
                    })
                    .alwaysAvailable()
                    .buildReadOnly();
        }

        /**
         * Indoor location id. Can be read even if device is offline.
         *
         * @return <code>ReadableDeviceSetting</code> descriptor.
         */
        public ReadableDeviceSetting<String> id() {
            // Mirrors name() above but returns indoorLocation.id, with the same null rules.
            return builder.newBuilder(SettingId.INDOOR_LOCATION_ID)
                    .read(new ReadHandler<String>() {

                        @Override
                        public void read(ReadableDeviceSetting<String> setting,
                                         DeviceConnectionInternal connection,
                                         final SettingCallback<String> callback) {

                            InternalEstimoteCloud.getInstance().getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                @Override
                                public void success(Device device) {

                                    if (device.status != null && device.shadow != null && device.shadow.indoorLocation != null) {
                                        callback.onSuccess(device.shadow.indoorLocation.id);
                                    } else
                                        callback.onSuccess(null);
                                }

                                @Override
                                public void failure(EstimoteCloudException serverException) {
                                    callback.onFailure(new DeviceConnectionException(serverException));
                                }
                            });
                        }
                    })
                    .alwaysAvailable()
                    .buildReadOnly();
        }
    }

    /**
     * The field initializer runs before the constructor body assigns builder. This works because
     * IndoorLocation reads builder only when its methods are called, never when it is constructed.
     */
    public final IndoorLocation indoorLocation = new IndoorLocation();
}
