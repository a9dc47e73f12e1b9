/*
 * Batches cloud setting writes for one device so that at most one synchronizeDeviceSettings
 * request is in flight at a time. When a request starts, every queued accessor/value pair is
 * applied to a fresh Device model, and the response, success or failure, starts the next batch
 * from whatever was queued meanwhile.
 */
package com.estimote.mgmtsdk.connection.strategy.sync;

import android.util.Pair;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SettingRequestBuffer {
  private final DeviceId deviceId;
  private final ConcurrentLinkedQueue<Pair<CloudSettingsMapping.Accessor, Object>> queue;
  /**
   * True while a request is outstanding; new writes then only wait in the queue.
   */
  private boolean pendingRequest = false;

  public SettingRequestBuffer(DeviceId deviceId) {
    this.deviceId = deviceId;
    this.queue = new ConcurrentLinkedQueue<Pair<CloudSettingsMapping.Accessor, Object>>();
  }

  /**
   * Example: three calls made while a request is pending all go out together in the next request,
   * and two writes through the same accessor leave the later value, since writes are applied in
   * queue order to one settings object.
   */
  public void addCloudNotify(CloudSettingsMapping.Accessor requestFunction, Object value) {
    queue.add(new Pair<CloudSettingsMapping.Accessor, Object>(requestFunction, value));
    tryToSendRequest();
  }

  private void tryToSendRequest() {
    if (!pendingRequest) {
      if (queue.peek() != null) {
        pendingRequest = true;

        // The model carries only the identifier and the settings written from the queue.
        final Device deviceInfo = buildBasicCloudModel();
        dumpDataToCloudModel(deviceInfo);

        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(deviceInfo, new CloudCallback<Device>() {
          @Override
          public void success(Device result) {
            pendingRequest = false;
            tryToSendRequest();
          }

          @Override
          public void failure(EstimoteCloudException serverException) {
            // A failed batch is logged and not sent again, because its writes were already polled
            // off the queue.
            L.e(String.format("Notify failed: %s ", serverException.body), serverException);
            pendingRequest = false;
            tryToSendRequest();
          }
        });
      }
    }
  }

  private void dumpDataToCloudModel(Device deviceInfo) {
    while (queue.peek() != null) {
      Pair<CloudSettingsMapping.Accessor, Object> settings = queue.poll();
      settings.first.write(deviceInfo.settings, settings.second);
    }
  }

  private Device buildBasicCloudModel() {
    Device deviceInfo = new Device();
    deviceInfo.identifier = deviceId;
    deviceInfo.settings = new Device.Settings();
    return deviceInfo;
  }
}
