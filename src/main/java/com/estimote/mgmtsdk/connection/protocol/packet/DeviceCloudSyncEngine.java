/*
 * Keeps a device's settings and the cloud's record of that device in step during a connection. The
 * settings map, built per device type, decides which setting ids have a cloud field and how to
 * read or write that field in a Device.Settings. A write to a mapped setting first goes to the
 * cloud as pending and then to the device through the connection. Each value the device confirms
 * is handed to cloudNotifier. saveSettingsToDevice runs the other direction after connecting, and
 * updateStatus pushes firmware and battery readings as the record's status.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import android.content.Context;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.UnsupportedSettingException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMappingFactory;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.connection.strategy.sync.SettingRequestBuffer;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SharedCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Cloud sync of beacons (packet and characteristic protocols), the counterpart of
 * NearableCloudSyncEngine over the cloud's device record: pending settings are values the cloud
 * waits to put on the device, settings are what the device runs. A value written to the device
 * goes back to the cloud as a setting, which the cloud then no longer holds as pending.
 */
public class DeviceCloudSyncEngine implements CloudSyncEngine {

  private final InternalEstimoteCloud cloud;
  private final DeviceId deviceId;
  /**
   * Only settings present here have a cloud field. The order this map iterates in becomes the
   * order of saveSettingsToDevice's writes and reads.
   */
  private final Map<SettingId, CloudSettingsMapping.Accessor> settingsMap;
  /**
   * Collects values the device confirmed, each together with its accessor. It is bound to this
   * engine's device id.
   */
  private final SettingRequestBuffer cloudNotifier;

  public DeviceCloudSyncEngine(Context context, ConfigurableDevice device, InternalEstimoteCloud cloud) {
    this.cloud = cloud;
    this.deviceId = device.deviceId;
    // The mapping depends on the device type, so different types can have different cloud-backed
    // settings.
    this.settingsMap = CloudSettingsMappingFactory.createCloudSettingsMapping(device.type);
    this.cloudNotifier = new SettingRequestBuffer(deviceId);
  }

  /**
   * Writes the cloud's pending values to the device and reads the settings the cloud has no value
   * for; both go back to the cloud. The callback gets success once every write and read is done,
   * failed ones included (they are logged).
   */
  @Override
  public void saveSettingsToDevice(final DeviceConnectionInternal connection, Device cloudDevice, final SettingCallback callback) {
    final Map<SettingId, Object> dataToSave = new LinkedHashMap<>();
    final List<SettingId> dataToUpdateCloudWith = new LinkedList<>();
    for (Map.Entry<SettingId, CloudSettingsMapping.Accessor> entry : settingsMap.entrySet()) {
      // A setting the connected firmware doesn't offer is skipped entirely: it is neither written
      // nor read.
      if (!connection.isSettingAvailable(entry.getKey())) {
        continue;
      }
      // A pending value wins. With pending major 5 and current major 3, the engine writes 5. With
      // neither value set, it schedules a read instead. A setting that has only a current value is
      // left alone.
      Object pending = read(entry.getValue(), cloudDevice.pendingSettings);
      if (pending != null) {
        dataToSave.put(entry.getKey(), pending);
      } else if (read(entry.getValue(), cloudDevice.settings) == null) {
        dataToUpdateCloudWith.add(entry.getKey());
      }
    }
    L.d("Saving " + dataToSave.size() + " settings to device, reading " + dataToUpdateCloudWith.size());
    // With nothing to do, the callback fires at once, since no write or read would run to call the
    // countdown.
    if (dataToSave.isEmpty() && dataToUpdateCloudWith.isEmpty()) {
      callback.onSuccess(null);
      return;
    }

    final SettingCallback countdown = new SettingCallback() {
      // Starts at the number of operations. For example, 2 writes and 1 read give 3, and the outer
      // callback fires on the third answer, whichever one arrives last.
      int counter = dataToSave.size() + dataToUpdateCloudWith.size();

      @Override
      public void onSuccess(Object value) {
        if (--counter == 0) {
          callback.onSuccess(null);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        // A failure counts like a success, so one failed setting doesn't stall the sync;
        // reportingCallback has already logged it.
        onSuccess(null);
      }
    };
    for (final Map.Entry<SettingId, Object> entry : dataToSave.entrySet()) {
      connection.writeSetting(entry.getKey(), entry.getValue(), reportingCallback(entry.getKey(), countdown));
    }
    for (SettingId setting : dataToUpdateCloudWith) {
      connection.readSetting(setting, reportingCallback(setting, countdown));
    }
  }

  /**
   * Cloud-mapped settings go to the cloud as pending first and reach the device only once the
   * cloud took them; the others go to the device alone.
   */
  @Override
  public <T> void writeSetting(final DeviceId deviceId, final DeviceConnectionInternal connection, final SettingId<T> settingId, final T value, final SettingCallback<T> callback) {
    // Checked before any cloud call, so an unsupported setting never leaves a pending value in the
    // cloud.
    if (!connection.isSettingAvailable(settingId)) {
      callback.onFailure(new UnsupportedSettingException(settingId));
      return;
    }
    final CloudSettingsMapping.Accessor accessor = settingsMap.get(settingId);
    if (accessor == null) {
      // Settings without a cloud field bypass both the cloud and the reporting to cloudNotifier.
      connection.writeSetting(settingId, value, callback);
      return;
    }
    Device pending = pendingDevice();
    // The pending record is otherwise empty, so the sync carries only this one value.
    accessor.write(pending.pendingSettings, value);
    cloud.synchronizeDeviceSettings(pending, new CloudCallback<Device>() {
      @Override
      public void success(Device device) {
        // The device write starts only after the cloud accepted the pending value. If the cloud
        // fails, the device is left untouched.
        connection.writeSetting(settingId, value, reportingCallback(settingId, callback));
      }

      @Override
      public void failure(EstimoteCloudException e) {
        callback.onFailure(DeviceConnectionException.fromCloudException(deviceId, e));
      }
    });
  }

  @Override
  public void writeSettings(final DeviceConnectionInternal connection, Map<DeviceSetting, Object> values,
                            final SettingCallback<Map<SettingId, Object>> callback) {
    final SharedCallback sharedCallback = new SharedCallback(callback);
    // Held until the cloud part is done, so the callback can't fire before it.
    final SettingCallback cloudCallback = sharedCallback.createCallback();
    final Map<SettingId, Object> cloudValues = new LinkedHashMap<>();
    Device pending = pendingDevice();
    for (Map.Entry<DeviceSetting, Object> entry : values.entrySet()) {
      SettingId id = entry.getKey().getId();
      CloudSettingsMapping.Accessor accessor = settingsMap.get(id);
      if (accessor != null) {
        accessor.write(pending.pendingSettings, entry.getValue());
        cloudValues.put(id, entry.getValue());
      } else {
        // Non-cloud settings are written to the device right away, each with its own sub-callback,
        // while cloud-mapped ones wait for the sync.
        connection.writeSetting(id, entry.getValue(), sharedCallback.createCallback());
      }
    }
    if (cloudValues.isEmpty()) {
      // Releases the held callback when no value needed the cloud, since no sync will run to
      // release it.
      cloudCallback.onSuccess(null);
      return;
    }
    cloud.synchronizeDeviceSettings(pending, new CloudCallback<Device>() {
      @Override
      public void success(Device device) {
        for (Map.Entry<SettingId, Object> entry : cloudValues.entrySet()) {
          // Each cloud-mapped device write gets a fresh sub-callback before cloudCallback is
          // released below. Its reportingCallback has no inner callback, so that callback only
          // reports and logs.
          connection.writeSetting(entry.getKey(), entry.getValue(),
              sharedCallback.createCallback(reportingCallback(entry.getKey(), null)));
        }
        // Released after the loop, so every device-write sub-callback already exists by the time
        // this one completes.
        cloudCallback.onSuccess(null);
      }

      @Override
      public void failure(EstimoteCloudException e) {
        // On a cloud failure, no cloud-mapped value reaches the device. Non-cloud writes that
        // already started still run.
        cloudCallback.onFailure(DeviceConnectionException.fromCloudException(deviceId, e));
      }
    });
  }

  @Override
  public void getDeviceSettings(final DeviceId deviceId, final SettingCallback<Device> callback) {
    // Passes the cloud record straight through, wrapping a cloud error as a connection exception
    // for the given device id.
    cloud.getDeviceSettings(deviceId, new CloudCallback<Device>() {
      @Override
      public void success(Device device) {
        callback.onSuccess(device);
      }

      @Override
      public void failure(EstimoteCloudException e) {
        callback.onFailure(DeviceConnectionException.fromCloudException(deviceId, e));
      }
    });
  }

  /**
   * Reports the firmware and battery the device reads now as the cloud record's status.
   */
  @Override
  public void updateStatus(DeviceConnectionInternal connection) {
    connection.readSettings(Arrays.<SettingId>asList(SettingId.APPLICATION_VERSION, SettingId.BATTERY_PERCENTAGE_VALUE,
        SettingId.BATTERY_VOLTAGE_VALUE), new SettingCallback<Map<SettingId, Object>>() {
      @Override
      public void onSuccess(Map<SettingId, Object> values) {
        Device device = new Device();
        device.identifier = deviceId;
        device.status = new Device.Status();
        // Missing values stay null. A Version of 4.13.2 becomes "4.13.2", and an integer
        // percentage such as 87 becomes 87.0.
        Version firmware = (Version) values.get(SettingId.APPLICATION_VERSION);
        device.status.firmwareVersion = firmware != null ? firmware.toString() : null;
        Integer percentage = (Integer) values.get(SettingId.BATTERY_PERCENTAGE_VALUE);
        device.status.batteryPercentage = percentage != null ? percentage.floatValue() : null;
        device.status.batteryVoltage = (Float) values.get(SettingId.BATTERY_VOLTAGE_VALUE);
        // The phone's clock at the moment the readings arrived.
        device.status.lastSynced = new Date();
        cloud.synchronizeDeviceSettings(device, new CloudCallback<Device>() {
          // Nothing is done on success, and failures are only logged, so the outcome of a status
          // update never reaches any caller.
          @Override
          public void success(Device result) {
          }

          @Override
          public void failure(EstimoteCloudException e) {
            L.e("Status update failed: " + e.body, e);
          }
        });
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        // A failed read sends nothing to the cloud.
        L.e("Unable to read device status", exception);
      }
    });
  }

  private Device pendingDevice() {
    // Carries only the id and empty pending settings, so a sync sends just the fields a caller
    // writes into it.
    Device device = new Device();
    device.identifier = deviceId;
    device.pendingSettings = new Device.Settings();
    return device;
  }

  /** The cloud's value, or null where the cloud record has none (reads don't build missing parts). */
  private static Object read(CloudSettingsMapping.Accessor accessor, Device.Settings settings) {
    try {
      return settings == null ? null : accessor.read(settings);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Passes the device's answer on, reporting a value the device now holds to the cloud as a
   * setting of the device.
   */
  private SettingCallback reportingCallback(final SettingId setting, final SettingCallback callback) {
    return new SettingCallback() {
      @Override
      @SuppressWarnings("unchecked")
      public void onSuccess(Object value) {
        // Every caller passes a setting that has an accessor, so this lookup finds one. The value
        // is queued for the cloud before the caller hears of the success.
        cloudNotifier.addCloudNotify(settingsMap.get(setting), value);
        if (callback != null) {
          callback.onSuccess(value);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to sync setting " + setting, exception);
        if (callback != null) {
          callback.onFailure(exception);
        }
      }
    };
  }
}
