/*
 * Exposes descriptive device settings of two kinds. Firmware, hardware and bootloader versions are
 * read from the device through the builder's default handler and cannot be written. Color, form
 * factor, geo location, name, tags and the nested indoor-location name and id are fetched from the
 * cloud device record by device id and are marked always available. The writable cloud settings
 * send a partial device record containing only the identifier and the changed shadow field through
 * synchronizeDeviceSettings, then report the caller's own value on success. Server failures are
 * wrapped in DeviceConnectionException, and a cloud record missing the needed parts yields a
 * successful null rather than a failure.
 */
package com.estimote.sdk.connection.settings;

import android.location.Location;

import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.errors.ValidationError;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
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
import java.util.LinkedHashSet;
import java.util.Set;

public class DeviceInfo {

    /**
     * Shared with the inner IndoorLocation class, whose accessors build from the same builder.
     */
    private final DeviceSettingBuilder builder;
    /**
     * Public, unlike the package-private constructor of Beacon.
     */
    public DeviceInfo(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Read-only: buildReadOnly produces a setting with no write path, so values come only from the
     * device through the default read.
     */
    public ReadableDeviceSetting<Version> firmware() {
        return builder.newBuilder(SettingId.APPLICATION_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Hardware version is exposed as a plain String, not as a Version like firmware and
     * bootloader.
     */
    public ReadableDeviceSetting<String> hardware() {
        return builder.newBuilder(SettingId.HARDWARE_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    public ReadableDeviceSetting<Version> bootloader() {
        return builder.newBuilder(SettingId.BOOTLOADER_VERSION)
                .defaultRead()
                .buildReadOnly();
    }

    /**
     * Read-only setting whose value comes from the cloud record, not the device; no write handler
     * is supplied.
     */
    public ReadableDeviceSetting<String> color() {
        return builder.newBuilder(SettingId.COLOR)
                .read(new ReadHandler<String>() {
                    @Override
                    public void read(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, final SettingCallback<String> callback) {
                        // A cloud lookup keyed by the connection's device id; no device-protocol
                        // read happens.
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        // The record's color field is passed through as is, with
                                        // no null check.
                                        callback.onSuccess(deviceSettings.color);
                                    }

                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                })
                .alwaysAvailable()
                .buildReadOnly();
    }

    /**
     * Same cloud-only, read-only pattern as color, returning the record's formFactor field.
     */
    public ReadableDeviceSetting<String> formFactor() {
        return builder.newBuilder(SettingId.FORM_FACTOR)
                .read(new ReadHandler<String>() {
                    @Override
                    public void read(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, final SettingCallback<String> callback) {
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        callback.onSuccess(deviceSettings.formFactor);
                                    }

                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                })
                .alwaysAvailable()
                .buildReadOnly();
    }

    /**
     * Cloud-backed read and write of the device's geographic position, stored in the shadow part
     * of the cloud record.
     */
    public DeviceSetting<Location> geoLocation() {
        return builder.newBuilder(SettingId.GEO_LOCATION)
                .read(new ReadHandler<Location>() {
                    @Override
                    public void read(ReadableDeviceSetting<Location> setter, DeviceConnectionInternal connection, final SettingCallback<Location> callback) {
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        // Status, shadow and shadow.location must all be present;
                                        // status is not read afterwards, but a missing status
                                        // still produces a null result.
                                        if(deviceSettings.status != null && deviceSettings.shadow != null && deviceSettings.shadow.location != null) {
                                            // The provider string is a fixed label; only latitude,
                                            // longitude, speed and accuracy are filled in.
                                            Location location = new Location("estimote");
                                            location.setLatitude(deviceSettings.shadow.location.latitude);
                                            location.setLongitude(deviceSettings.shadow.location.longitude);

                                            // Speed is forced to 0.
                                            location.setSpeed(0f);

                                            // Accuracy is set only when the cloud has one;
                                            // otherwise the Location reports no accuracy, as a
                                            // fresh android.location.Location does.
                                            if(deviceSettings.shadow.location.accuracy != null) {
                                                location.setAccuracy(deviceSettings.shadow.location.accuracy.floatValue());
                                            }

                                            callback.onSuccess(location);
                                        } else {
                                            // Missing location data is reported as success with
                                            // null, not as a failure.
                                            callback.onSuccess(null);
                                        }
                                    }

                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                }).write(new WriteHandler<Location>() {
                    @Override
                    public void write(ReadableDeviceSetting<Location> setter, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Location value, final SettingCallback<Location> callback) {

                        // Partial record: only the identifier and shadow.location are filled, so
                        // only the location is sent to the cloud.
                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        device.shadow.location = new Device.Location();

                        // DeviceSetting.set does not call the validator, so checkValue is the only
                        // guard against a null value reaching these getters.
                        device.shadow.location.latitude = value.getLatitude();
                        device.shadow.location.longitude = value.getLongitude();
                        // The float accuracy is widened to a Double; a Location without accuracy
                        // yields 0.0 here, since getAccuracy returns 0.0 in that case.
                        device.shadow.location.accuracy = (double)value.getAccuracy();

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device deviceSettings) {
                                // Reports the Location the caller passed in, not the record
                                // returned by the cloud.
                                callback.onSuccess(value);
                            }

                            @Override
                            public void failure(EstimoteServerException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                })
                .customValueValidation(new ValueValidator<Location>() {
                    @Override
                    public void isValid(Location value, PropertyDescriptor<Location> propertyDescriptor, DeviceSetting.ValidationCallback callback) {
                        // Null is rejected as invalid.
                        if(value == null) {
                            // Error code 0 with a message; the return stops the success path below
                            // from also firing.
                            callback.onSuccess(false, new ValidationError(0, "Location cannot be empty."));
                            return;
                        }
                        // Any non-null Location passes, with no range check on latitude or
                        // longitude.
                        callback.onSuccess(true, new ValidationError(0, ""));
                    }
                })
                .alwaysAvailable()
                .build();
    }

    /**
     * Cloud-backed device name kept in the shadow part of the record.
     */
    public DeviceSetting<String> name() {
        return builder.newBuilder(SettingId.NAME)
                .read(new ReadHandler<String>() {
                    @Override
                    public void read(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, final SettingCallback<String> callback) {
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        // Without a shadow the name is reported as null; with one,
                                        // shadow.name is passed through and may itself be null.
                                        if (deviceSettings.shadow != null) {
                                            callback.onSuccess(deviceSettings.shadow.name);
                                        } else {
                                            callback.onSuccess(null);
                                        }
                                    }
                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                }).write(new WriteHandler<String>() {
                    @Override
                    public void write(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final String value, final SettingCallback<String> callback) {

                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        // Only the name is populated, so nothing else in the shadow is included in
                        // the request.
                        device.shadow.name = value;

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device deviceSettings) {
                                callback.onSuccess(value);
                            }
                            @Override
                            public void failure(EstimoteServerException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                }).customValueValidation(new ValueValidator<String>() {
                    @Override
                    public void isValid(String value, PropertyDescriptor<String> propertyDescriptor, DeviceSetting.ValidationCallback callback) {
                        // Rejects null and the empty string only; a name of a single space passes
                        // as valid.
                        if( value == null || value.equals("")) {
                            callback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
                        } else {
                            callback.onSuccess(true, new ValidationError(0, ""));
                        }
                    }
                })
                .alwaysAvailable()
                .build();
    }

    /**
     * Cloud-backed tag set stored as a list in the record's shadow.
     */
    public DeviceSetting<Set<String>> tags() {
        return builder.newBuilder(SettingId.NAME)
                .read(new ReadHandler<Set<String>>() {
                    @Override
                    public void read(ReadableDeviceSetting<Set<String>> setter, DeviceConnectionInternal connection, final SettingCallback<Set<String>> callback) {
                        InternalEstimoteCloud.getInstance()
                                .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                    @Override
                                    public void success(Device deviceSettings) {
                                        if (deviceSettings.shadow != null) {
                                            // Copying into a LinkedHashSet keeps first-seen order
                                            // and drops duplicates, so a cloud list of a, b, a
                                            // becomes {a, b}.
                                            callback.onSuccess(new LinkedHashSet<String>(deviceSettings.shadow.tags));
                                        } else {
                                            callback.onSuccess(null);
                                        }
                                    }
                                    @Override
                                    public void failure(EstimoteServerException serverException) {
                                        callback.onFailure(new DeviceConnectionException(serverException));
                                    }
                                });
                    }
                }).write(new WriteHandler<Set<String>>() {
                    @Override
                    public void write(ReadableDeviceSetting<Set<String>> setter, DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Set<String> value, final SettingCallback<Set<String>> callback) {

                        Device device = new Device();
                        device.identifier = connection.getDevice().deviceId;
                        device.shadow = new Device.Shadow();
                        // The set is copied into a list in its iteration order, so a LinkedHashSet
                        // keeps its insertion order on the way to the cloud.
                        device.shadow.tags = new ArrayList<>(value);

                        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(device, new CloudCallback<Device>() {
                            @Override
                            public void success(Device deviceSettings) {
                                // Reports the caller's set rather than the tags returned by the
                                // cloud.
                                callback.onSuccess(value);
                            }
                            @Override
                            public void failure(EstimoteServerException serverException) {
                                callback.onFailure(new DeviceConnectionException(serverException));
                            }
                        });
                    }
                }).customValueValidation(new ValueValidator<Set<String>>() {
                    @Override
                    public void isValid(Set<String> value, PropertyDescriptor<Set<String>> propertyDescriptor, DeviceSetting.ValidationCallback callback) {
                        // Rejects a null set; any non-null set passes, the empty set included.
                        if( value == null || value.equals("")) {
                            callback.onSuccess(false, new ValidationError(0, "Device name cannot be empty."));
                        } else {
                            callback.onSuccess(true, new ValidationError(0, ""));
                        }
                    }
                })
                .alwaysAvailable()
                .build();
    }


    /**
     * An inner (non-static) class, so its accessors can use the enclosing DeviceInfo's builder;
     * both settings are read-only and come from the cloud.
     */
    public class IndoorLocation {

        public ReadableDeviceSetting<String> name() {

            return builder.newBuilder(SettingId.INDOOR_LOCATION_NAME)
                    .read(new ReadHandler<String>() {
                        @Override
                        public void read(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, final SettingCallback<String> callback) {
                            InternalEstimoteCloud.getInstance()
                                    .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                        @Override
                                        public void success(Device deviceSettings) {
                                            // Needs status, shadow and shadow.indoorLocation, the
                                            // same kind of three-part check as geoLocation; if any
                                            // is missing the read succeeds with null.
                                            if(deviceSettings.status != null && deviceSettings.shadow != null && deviceSettings.shadow.indoorLocation != null) {
                                                callback.onSuccess(deviceSettings.shadow.indoorLocation.name);
                                            } else {
                                                callback.onSuccess(null);
                                            }
                                        }
                                        @Override
                                        public void failure(EstimoteServerException serverException) {
                                            callback.onFailure(new DeviceConnectionException(serverException));
                                        }
                                    });

                        }
                    })
                    .alwaysAvailable()
                    .buildReadOnly();
        }

        /**
         * Same lookup as name, returning the indoor location's id field instead.
         */
        public ReadableDeviceSetting<String> id() {

            return builder.newBuilder(SettingId.INDOOR_LOCATION_ID)
                    .read(new ReadHandler<String>() {
                        @Override
                        public void read(ReadableDeviceSetting<String> setter, DeviceConnectionInternal connection, final SettingCallback<String> callback) {
                            InternalEstimoteCloud.getInstance()
                                    .getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<Device>() {
                                        @Override
                                        public void success(Device deviceSettings) {
                                            // If status, shadow or shadow.indoorLocation is
                                            // missing, the read reports null rather than an error.
                                            if(deviceSettings.status != null && deviceSettings.shadow != null && deviceSettings.shadow.indoorLocation != null) {
                                                callback.onSuccess(deviceSettings.shadow.indoorLocation.id);
                                            } else {
                                                callback.onSuccess(null);
                                            }

                                        }
                                        @Override
                                        public void failure(EstimoteServerException serverException) {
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
     * Created together with each DeviceInfo and bound to it, so the indoor-location settings use
     * the same builder as the outer accessors.
     */
    public final IndoorLocation indoorLocation = new IndoorLocation();
}
