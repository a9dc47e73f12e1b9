/*
 * Keeps a nearable's settings in step between the device and the cloud. saveSettingsToDevice sorts
 * every cloud-mapped setting: cloud values the device supports are written to the device, and
 * settings the cloud lacks are read from the device and pushed to the cloud. For settings that
 * have a cloud mapping, writeSetting and writeSettings go to the cloud first and reach the device
 * only after the cloud accepts them. Each later device success is copied into notifySettings and
 * sent again through notifyCloud. Settings without a mapping go straight to the device.
 * notifyCloud allows one syncNearable call per PendingCloudRequest at a time and follows up when
 * newer data arrived meanwhile.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import android.content.Context;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.UnsupportedSettingException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMappingFactory;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SharedCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NearableCloudSyncEngine implements CloudSyncEngine {
  private InternalEstimoteCloud internalEstimoteCloud;

  /**
   * pending is true while a syncNearable call is in flight. newRequest records that data changed
   * since then, so one more sync should run once the current call ends.
   */
  private static class PendingCloudRequest {
    boolean pending;
    boolean newRequest;
  }

  private DeviceId deviceId;
  private Context context;

  /**
   * cloudRequest and notifySettings are shared by writeSettingToDevice and writeSettingsToDevice.
   * As a result notifySettings gathers every value written successfully through this engine, and
   * each sync sends all of them together.
   */
  private PendingCloudRequest cloudRequest;
  private Device notifySettings;

  /**
   * Holds only settings that have a cloud counterpart, each with the accessor that reads or writes
   * it inside Device.Settings. A SettingId absent here is treated as device-only.
   */
  public Map<SettingId, CloudSettingsMapping.Accessor> settingsMap;

  public NearableCloudSyncEngine(Context context, ConfigurableDevice deviceInfo) {
    this.internalEstimoteCloud = InternalEstimoteCloud.getInstance();

    this.context = context;
    deviceId = deviceInfo.deviceId;

    cloudRequest = new PendingCloudRequest();
    notifySettings = new Device();
    notifySettings.identifier = deviceId;
    notifySettings.settings = new Device.Settings();
    settingsMap = CloudSettingsMappingFactory.createCloudSettingsMapping(DeviceType.NEARABLE);
  }

  /**
   * For each mapped setting, a non-null cloud value is queued for writing to the device, and a
   * null value is queued for reading from the device. An accessor that throws causes only that
   * setting to be skipped.
   */
  private void populateSettings(Map<SettingId, Object> dataToSave, List<SettingId> dataToUpdateCloudWith, Device.Settings settings) {

    for (Map.Entry<SettingId, CloudSettingsMapping.Accessor> entry : settingsMap.entrySet()) {
      try {
        Object setting = entry.getValue().read(settings);
        if (setting != null) {
          dataToSave.put(entry.getKey(), setting);
        } else {
          dataToUpdateCloudWith.add(entry.getKey());
        }
      } catch (Exception e) {
        // fail silently
      }
    }
  }

  /*
   * If setting is available - synchronize it with device.
   * Otherwise update cloud with device data.
   */
  @Override
  public void saveSettingsToDevice(final DeviceConnectionInternal connection, final Device deviceInfo, final SettingCallback callback) {

    // The put override drops null values and settings the connected device does not support, so
    // every entry left can be written. It returns the given value rather than the previous
    // mapping.
    final Map<SettingId, Object> dataToSave = new LinkedHashMap<SettingId, Object>() {
      @Override
      public Object put(SettingId key, Object value) {
        if (value != null && connection.isSettingAvailable(key)) {
          super.put(key, value);
        }
        return value;
      }
    };

    // The add override likewise keeps only supported settings and returns false for the rest, so
    // the list holds only readable settings.
    final List<SettingId> dataToUpdateCloudWith = new LinkedList<SettingId>() {
      @Override
      public boolean add(SettingId object) {
        return connection.isSettingAvailable(object) && super.add(object);
      }
    };

    L.d("Saving settings to device");
    populateSettings(dataToSave, dataToUpdateCloudWith, deviceInfo.settings);
    // With nothing to write and nothing to read, the method reports success at once.
    if (dataToSave.isEmpty() && dataToUpdateCloudWith.isEmpty()) {
      callback.onSuccess(null);
      return;
    }

    final SettingCallback settingCallback = new SettingCallback() {
      // counter starts at the number of writes plus the number of reads. For example, 3 writes and
      // 2 reads give 5, and the caller hears back once the fifth of them finishes. Failures count
      // down too and still end in onSuccess(null), so a single setting's error is only logged.
      int counter = dataToSave.size() + dataToUpdateCloudWith.size();

      @Override
      public void onSuccess(Object setting) {
        if (--counter <= 0) {
          callback.onSuccess(null);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        if (--counter <= 0) {
          callback.onSuccess(null);
        }
      }

    };

    for (final Map.Entry<SettingId, Object> entry : dataToSave.entrySet()) {
      connection.writeSetting(entry.getKey(), entry.getValue(), new SettingCallback() {
        @Override
        public void onSuccess(Object setting) {
          settingCallback.onSuccess(setting);
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          L.e("Unable to save setting " + entry.getKey() + " value " + entry.getValue(), exception);
          settingCallback.onFailure(exception);
        }
      });
    }
    // A fresh request state for each call keeps these syncs apart from the engine-wide
    // cloudRequest used by the write methods.
    final PendingCloudRequest pendingCloudRequest = new PendingCloudRequest();

    final Device notifyDeviceInfo = new Device();
    // The Settings object is shared by reference, so values read from the device are also written
    // into the caller's deviceInfo.settings.
    notifyDeviceInfo.settings = deviceInfo.settings;
    notifyDeviceInfo.identifier = deviceInfo.identifier;

    for (final SettingId setting : dataToUpdateCloudWith) {
      connection.readSetting(setting, new SettingCallback() {
        @Override
        @SuppressWarnings({"unchecked"})
        public void onSuccess(Object value) {
          CloudSettingsMapping.Accessor accessor = settingsMap.get(setting);
          if (accessor != null) {
            accessor.write(notifyDeviceInfo.settings, value);
            // newRequest is set before notifyCloud runs and is cleared only in
            // checkForNextRequest. A lone read therefore causes one sync plus one follow-up, and
            // reads that finish during a sync are all carried by that follow-up.
            pendingCloudRequest.newRequest = true;
            notifyCloud(notifyDeviceInfo, pendingCloudRequest);
          }
          settingCallback.onSuccess(value);
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          L.e("Unable to read setting " + setting, exception);
          settingCallback.onFailure(exception);
        }
      });
    }
  }

  /**
   * A call made while a sync is in flight does nothing. Its data is picked up by the follow-up
   * sync that newRequest triggers. A failure is logged and then handled like a success, so any
   * queued follow-up still runs.
   */
  private void notifyCloud(final Device deviceInfo, final PendingCloudRequest pendingCloudRequest) {
    if (!pendingCloudRequest.pending) {
      pendingCloudRequest.pending = true;
      internalEstimoteCloud.syncNearable(deviceId, NearableToDeviceAdapter.toNearable(deviceInfo), new CloudCallback<NearableInfo>() {

        @Override
        public void success(NearableInfo deviceInfo) {
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        @Override
        public void failure(EstimoteCloudException serverException) {
          L.e(String.format("Notify failed: %s ", serverException.body), serverException);
          pendingCloudRequest.pending = false;
          checkForNextRequest();
        }

        // deviceInfo here is the captured Device, not the NearableInfo parameter of success. The
        // flag is cleared before recursing, so each follow-up starts exactly one new sync.
        private void checkForNextRequest() {
          if (pendingCloudRequest.newRequest) {
            pendingCloudRequest.newRequest = false;
            notifyCloud(deviceInfo, pendingCloudRequest);
          }
        }
      });
    }
  }

  @Override
  public void updateStatus(DeviceConnectionInternal connection) {

  }

  @Override
  public void getDeviceSettings(DeviceId id, final SettingCallback<Device> callback) {
    // Looks up the cloud record by the hex form of the deviceId given at construction and converts
    // the returned NearableInfo into a Device.
    InternalEstimoteCloud.getInstance().fetchNearableDetails(deviceId.toHexString(), new CloudCallback<NearableInfo>() {
      @Override
      public void success(NearableInfo nearableInfo) {
        callback.onSuccess(NearableToDeviceAdapter.toDevice(nearableInfo));
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        callback.onFailure(DeviceConnectionException.fromCloudException(deviceId, serverException));
      }
    });
  }

  /**
   * Unsupported settings fail immediately. A mapped setting is sent to the cloud inside a Device
   * that carries only that value, and the device write happens only if the cloud accepts it, so a
   * cloud failure means no device write at all.
   */
  @Override
  public <T> void writeSetting(final DeviceId deviceId, final DeviceConnectionInternal connection, final SettingId<T> settingId, final T value, final SettingCallback<T> callback) {
    if (!connection.isSettingAvailable(settingId)) {
      callback.onFailure(new UnsupportedSettingException(settingId));
      return;
    }
    Device deviceInfo = new Device();
    deviceInfo.settings = new Device.Settings();
    deviceInfo.identifier = deviceId;
    CloudSettingsMapping.Accessor accessor = settingsMap.get(settingId);
    if (accessor != null) {
      accessor.write(deviceInfo.settings, value);
      internalEstimoteCloud.syncNearable(deviceId, NearableToDeviceAdapter.toNearable(deviceInfo), new CloudCallback<NearableInfo>() {
        @Override
        public void success(NearableInfo deviceInfo) {
          writeSettingToDevice(connection, deviceId, settingId, value, callback);
        }

        @Override
        public void failure(EstimoteCloudException serverException) {
          callback.onFailure(DeviceConnectionException.fromCloudException(deviceId, serverException));
        }
      });
    } else {
      connection.writeSetting(settingId, value, callback);
    }
  }

  /**
   * After the device write succeeds, the value is copied into the shared notifySettings and a
   * cloud sync is queued. The caller's callback runs without waiting for that sync.
   */
  private <T> void writeSettingToDevice(DeviceConnectionInternal connection, DeviceId deviceId, final SettingId<T> settingId, final T value, final SettingCallback<T> callback) {

    connection.writeSetting(settingId, value, new SettingCallback<T>() {
      @Override
      public void onSuccess(T value) {
        CloudSettingsMapping.Accessor accessor = settingsMap.get(settingId);
        if (accessor != null) {
          accessor.write(notifySettings.settings, value);
          cloudRequest.newRequest = true;
          notifyCloud(notifySettings, cloudRequest);
        }
        callback.onSuccess(value);
      }

      @Override
      public void onFailure(DeviceConnectionException writeSettingException) {
        callback.onFailure(writeSettingException);
      }
    });
  }

  @Override
  public void writeSettings(final DeviceConnectionInternal connection, final Map<DeviceSetting, Object> values, SettingCallback<Map<SettingId, Object>> callback) {
    Device deviceInfo = new Device();
    deviceInfo.identifier = deviceId;
    deviceInfo.pendingSettings = new Device.Settings();
    // cloudCallback is created before any per-setting callback, so the whole group of cloud-mapped
    // settings counts as one part of the shared result.
    SharedCallback sharedCallback = new SharedCallback(callback);

    final SettingCallback cloudCallback = sharedCallback.createCallback();

    boolean haveCloudSettings = false;
    final Map<SettingId, Object> cloudValues = new HashMap<>();

    CloudSettingsMapping.Accessor accessor;
    for (final Map.Entry<DeviceSetting, Object> entry : values.entrySet()) {
      accessor = settingsMap.get(entry.getKey().getId());
      if (accessor != null) {
        // Mapped values are placed in pendingSettings and also kept in cloudValues, so they can be
        // written to the device once the cloud accepts them.
        accessor.write(deviceInfo.pendingSettings, entry.getValue());
        cloudValues.put(entry.getKey().getId(), entry.getValue());
        haveCloudSettings = true;
      } else {
        if (connection.isSettingAvailable(entry.getKey().getId())) {
          connection.writeSetting(entry.getKey().getId(), entry.getValue(), sharedCallback.createCallback());
        } else {
          connection.writeSetting(entry.getKey().getId(), entry.getValue(), sharedCallback.createCallback());
        }
      }
    }

    if (haveCloudSettings) {
      // Cloud values go in as pendingSettings; once the cloud accepts them they are written to the
      // device, and the result goes to cloudCallback.
      internalEstimoteCloud.syncNearable(deviceId, NearableToDeviceAdapter.toNearable(deviceInfo), new CloudCallback<NearableInfo>() {
        @Override
        public void success(NearableInfo deviceInfo) {
          writeSettingsToDevice(connection, cloudValues, cloudCallback);
        }

        @Override
        public void failure(EstimoteCloudException serverException) {
          cloudCallback.onFailure(DeviceConnectionException.fromCloudException(deviceId, serverException));
        }
      });
    } else {
      // With no cloud-mapped settings, cloudCallback is completed with null at once so it still
      // reports its part.
      cloudCallback.onSuccess(null);
    }
  }

  /**
   * The nested SharedCallback sums up the per-setting device writes and reports the total into the
   * caller's callback. Each success is mirrored into notifySettings and queues a cloud sync. Here
   * a failed write is only logged, and its result reaches the shared callback through the wrapper.
   */
  private void writeSettingsToDevice(final DeviceConnectionInternal connection, final Map<SettingId, Object> cloudValues, final SettingCallback callback) {
    final SharedCallback sharedCallback = new SharedCallback(callback);
    for (final Map.Entry<SettingId, Object> entry : cloudValues.entrySet()) {
      connection.writeSetting(entry.getKey(), entry.getValue(), sharedCallback.createCallback(new SettingCallback() {
        @Override
        @SuppressWarnings({"unchecked"})
        public void onSuccess(Object value) {
          CloudSettingsMapping.Accessor accessor = settingsMap.get(entry.getKey());
          if (accessor != null) {
            accessor.write(notifySettings.settings, value);
          }
          cloudRequest.newRequest = true;
          notifyCloud(notifySettings, cloudRequest);
        }

        @Override
        public void onFailure(DeviceConnectionException exception) {
          L.e("Unable to save setting  " + entry.getKey() + " value " + entry.getValue());
        }
      }));
    }
  }
}
