/*
 * Exposes the beacon's iBeacon settings as DeviceSetting objects, each built afresh from the
 * shared builder for one SettingId, mostly with the builder's default read and write handlers.
 * Three settings have custom logic. proximityUUID writes the UUID and, where the device supports
 * it, a derived motion UUID through the cloud sync engine. nonStrictMode reads and writes only
 * through the cloud, accepts any value and is marked always available. enableMotionUUID writes the
 * derived motion UUID before it turns the flag on.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.mgmtsdk.common.errors.ValidationError;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.ReadHandler;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SharedCallback;
import com.estimote.mgmtsdk.feature.settings.ValueValidator;
import com.estimote.mgmtsdk.feature.settings.WriteHandler;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;

import java.util.ArrayList;
import java.util.UUID;

import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.*;
import static java.lang.Boolean.TRUE;

public class Beacon {

    /**
     * Shared factory; each newBuilder call starts a new setting for the given SettingId.
     */
    private final DeviceSettingBuilder builder;

    Beacon(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * No custom logic; major, minor, advertisingInterval, transmitPower, secure and
     * securePeriodScaler follow the same pattern.
     */
    public DeviceSetting<Boolean> enable() {
        return builder.newBuilder(IBEACON_ENABLE).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<UUID> proximityUUID() {
        return builder.newBuilder(IBEACON_UUID).defaultRead()
                .write(new WriteHandler<UUID>() {
                    @Override
                    public void write(final ReadableDeviceSetting<UUID> setting,
                                      final DeviceConnectionInternal connection,
                                      CloudSyncEngine syncEngine, final UUID value,
                                      final SettingCallback<UUID> callback) {

                        // XOR with 1L << 7 flips bit 7 (0x80) of the low 64 bits, and the high
                        // half is kept. A low half ending in 00 becomes one ending in 80, and
                        // applying the flip again gives back the proximity UUID.
                        final UUID motionUUID = new UUID(value.getMostSignificantBits(),
                                (value.getLeastSignificantBits() ^ (1L << 7)));

                        // Whatever object the shared callback passes, the outer callback receives
                        // the proximity UUID that was written.
                        final SharedCallback sharedCallback = new SharedCallback(
                                new SettingCallback() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        callback.onSuccess(value);
                                    }

                                    @Override
                                    public void onFailure(DeviceConnectionException e) {
                                        callback.onFailure(e);
                                    }
                                });

                        // Each write gets its own callback from sharedCallback and goes through
                        // the sync engine keyed by the device id.
                        syncEngine.writeSetting(connection.getDevice().deviceId,
                                connection, IBEACON_UUID, value, sharedCallback.createCallback());

                        // The motion UUID is only written when the device exposes that setting;
                        // otherwise a single callback is created.
                        if (connection.isSettingAvailable(IBEACON_MOTION_UUID)) {
                            syncEngine.writeSetting(connection.getDevice().deviceId,
                                    connection, IBEACON_MOTION_UUID, motionUUID,
                                    sharedCallback.createCallback());
                        }
                    }
                })
                .build();
    }

    public DeviceSetting<Integer> major() {
        return builder.newBuilder(IBEACON_MAJOR).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Integer> minor() {
        return builder.newBuilder(IBEACON_MINOR).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Integer> advertisingInterval() {
        return builder.newBuilder(IBEACON_ADVERTISING_INTERVAL).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Integer> transmitPower() {
        return builder.newBuilder(IBEACON_TX_POWER).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> secure() {
        return builder.newBuilder(IBEACON_SECURE_UUID_ENABLE).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> nonStrictMode() {
      // Both reading and writing go to the cloud rather than the device, and alwaysAvailable lets
      // the setting be used whatever the device reports.
      return builder.newBuilder(IBEACON_NON_STRICT_MODE)
              .read(new ReadHandler<Boolean>() {
                  @Override
                  public void read(ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, final SettingCallback<Boolean> callback) {
                      final InternalEstimoteCloud cloud = InternalEstimoteCloud.getInstance();
                      cloud.getDeviceSettings(connection.getDevice().deviceId, new CloudCallback<com.estimote.coresdk.cloud.model.Device>() {
                          @Override
                          public void success(com.estimote.coresdk.cloud.model.Device settings) {
                              // The accessor picks this setting out of the fetched cloud settings.
                              // Any exception it throws is swallowed, and success is reported with
                              // null.
                              final CloudSettingsMapping.Accessor accessor = CloudSettingsMapping.settingsMap.get(IBEACON_NON_STRICT_MODE);
                              Boolean value = null;
                              try {
                                  value = (Boolean) accessor.read(settings.settings);
                              } catch (Exception ex) {
                                  value = null;
                              }

                              callback.onSuccess(value);
                          }

                          @Override
                          public void failure(EstimoteCloudException e) {
                              // Cloud errors are wrapped so callers only ever see
                              // DeviceConnectionException.
                              callback.onFailure(new DeviceConnectionException(e));
                          }
                      });
                  }
              })
              .write(new WriteHandler<Boolean>() {
                  @Override
                  public void write(final ReadableDeviceSetting<Boolean> setting, final DeviceConnectionInternal connection, CloudSyncEngine syncEngine, final Boolean value, final SettingCallback<Boolean> callback) {

                      final InternalEstimoteCloud cloud = InternalEstimoteCloud.getInstance();
                      // Builds a minimal cloud object: the device identifier plus one iBeacon
                      // advertiser at index 1 that carries only nonStrictMode.
                      com.estimote.coresdk.cloud.model.Device cloudSettingsObject = new com.estimote.coresdk.cloud.model.Device();
                      cloudSettingsObject.identifier = connection.getDevice().deviceId;
                      cloudSettingsObject.settings = new com.estimote.coresdk.cloud.model.Device.Settings();
                      cloudSettingsObject.settings.advertisers = new com.estimote.coresdk.cloud.model.Device.Advertisers();
                      cloudSettingsObject.settings.advertisers.iBeacon = new ArrayList<com.estimote.coresdk.cloud.model.Device.BeaconAdvertiser>();
                      final com.estimote.coresdk.cloud.model.Device.BeaconAdvertiser iBeacon = new com.estimote.coresdk.cloud.model.Device.BeaconAdvertiser();
                      iBeacon.index = 1;
                      cloudSettingsObject.settings.advertisers.iBeacon.add(iBeacon);

                      iBeacon.nonStrictMode = value;
                      cloud.synchronizeDeviceSettings(cloudSettingsObject, new CloudCallback<com.estimote.coresdk.cloud.model.Device>() {
                          @Override
                          public void success(com.estimote.coresdk.cloud.model.Device settings) {
                              // Reports the value that was sent, not the settings object returned
                              // by the cloud.
                              callback.onSuccess(value);
                          }

                          @Override
                          public void failure(EstimoteCloudException e) {
                              callback.onFailure(new DeviceConnectionException(e));

                          }
                      });
                  }
              }).customValueValidation(new ValueValidator<Boolean>() {
                // Every proposed value passes, with a ValidationError of code 0 and an empty
                // message.
                @Override
                public void isValid(Boolean proposedValue, PropertyDescriptor<Boolean> setting, DeviceSetting.ValidationCallback callback) {
                    callback.onSuccess(true, new ValidationError(0, ""));
                }
              }).alwaysAvailable().build();
    }

    public DeviceSetting<Integer> securePeriodScaler() {
        return builder.newBuilder(IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER).defaultRead().defaultWrite().build();
    }

    public DeviceSetting<Boolean> enableMotionUUID() {
        return builder.newBuilder(IBEACON_MOTION_UUID_ENABLE).defaultRead()
                .write(new WriteHandler<Boolean>() {
                    @Override
                    public void write(final ReadableDeviceSetting<Boolean> setting,
                                      final DeviceConnectionInternal connection, CloudSyncEngine syncEngine,
                                      final Boolean value, final SettingCallback<Boolean> callback) {

                        // A reference comparison with Boolean.TRUE. Autoboxed true and
                        // Boolean.valueOf(true) match it, while false or null take the else
                        // branch.
                        if (value == TRUE) {
                            // Steps run in order: read the current proximity UUID, derive and
                            // write the motion UUID, and only after that succeeds write the enable
                            // flag. A failure at any step goes to the callback, and the flag is
                            // not written.
                            connection.readSetting(IBEACON_UUID, new SettingCallback<UUID>() {
                                @Override
                                public void onSuccess(UUID proximityUUID) {
                                    final UUID motionUUID =
                                            new UUID(proximityUUID.getMostSignificantBits(),
                                                    (proximityUUID.getLeastSignificantBits() ^ (1L << 7)));
                                    connection.writeSetting(IBEACON_MOTION_UUID, motionUUID, new SettingCallback<UUID>() {
                                        @Override
                                        public void onSuccess(UUID object) {
                                            connection.writeSetting(setting.getId(), value, callback);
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
                            // Disabling writes only the flag and leaves the stored motion UUID
                            // unchanged.
                            connection.writeSetting(setting.getId(), value, callback);
                        }
                    }
                })
                .build();
    }

}
