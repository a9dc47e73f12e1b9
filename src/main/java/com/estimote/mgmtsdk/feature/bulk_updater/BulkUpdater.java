/*
 * Contract for updating many nearby configurable devices in one session: it is started with a
 * callback that receives per-device Status changes, is fed scan results through onDevicesFound,
 * and is then stopped or destroyed.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.util.List;

public interface BulkUpdater {

  enum Status {
    UNKNOWN,
    SCANNING,
    PENDING_UPDATE,
    UPDATING,
    SUCCEED,
    FAILED,
    OUT_OF_RANGE
  }

  interface BulkUpdaterCallback {
    void onDeviceStatusChange(ConfigurableDevice configurableDevice, Status status, String message);
    void onFinished();
    void onError(EstimoteException exception);
  }

  void start(BulkUpdaterCallback callback);

  void stop();

  boolean isDeviceUpdating(DeviceId deviceId);

  void onDevicesFound(List<ConfigurableDevice> configurableDevices);

  void destroy();
}
