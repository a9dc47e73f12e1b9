/*
 * Wraps callbacks of several kinds so that, after drop() is called, their events are discarded
 * instead of reaching the caller. Each wrap overload returns a new anonymous callback that
 * forwards every event to the original only while the shared dropped flag is false. One handler
 * can wrap any number of callbacks, and a single drop() silences all of them at once. drop() only
 * sets the flag; it cancels no work by itself.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.mgmtsdk.common.errors.ErrorCode;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.feature.settings.CallbackHandler;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.StorageManager;

import java.util.Map;

public class CallbackHandlerImpl implements CallbackHandler {
  /**
   * Starts false and is only ever set to true, so dropping cannot be undone for this handler.
   */
  private boolean dropped;

  @Override public void drop() {
    this.dropped = true;
  }

  /**
   * The flag is read when each event arrives, not when wrap is called. Wrapping, then calling
   * drop(), then receiving onSuccess(5) therefore delivers nothing, while receiving onSuccess(5)
   * before drop() forwards it unchanged.
   */
  public <T> SettingCallback<T> wrap(final SettingCallback<T> callback) {
    return new SettingCallback<T>() {
      @Override public void onSuccess(T value) {
        if (!dropped) {
          callback.onSuccess(value);
        }
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        if (!dropped) {
          callback.onFailure(exception);
        }
      }
    };
  }

  /**
   * Progress events are gated too, so after drop() the caller sees no further progress, success or
   * failure.
   */
  public DeviceConnection.FirmwareUpdateCallback wrap(
      final DeviceConnection.FirmwareUpdateCallback callback) {
    return new DeviceConnection.FirmwareUpdateCallback() {
      @Override public void onSuccess() {
        if (!dropped) {
          callback.onSuccess();
        }
      }

      @Override public void onProgress(float progress, String status) {
        if (!dropped) {
          callback.onProgress(progress, status);
        }
      }

      @Override public void onFailure(DeviceConnectionException e) {
        if (!dropped) {
          callback.onFailure(e);
        }
      }
    };
  }

  /**
   * Every result of a firmware check, up-to-date, needs-update or error, is suppressed once
   * dropped.
   */
  public DeviceConnection.CheckFirmwareCallback wrap(
      final DeviceConnection.CheckFirmwareCallback callback) {
    return new DeviceConnection.CheckFirmwareCallback() {
      @Override public void onDeviceUpToDate(DeviceFirmware currentFw) {
        if (!dropped) {
          callback.onDeviceUpToDate(currentFw);
        }
      }

      @Override public void onDeviceNeedsUpdate(DeviceFirmware currentFw) {
        if (!dropped) {
          callback.onDeviceNeedsUpdate(currentFw);
        }
      }

      @Override public void onError(DeviceConnectionException exception) {
        if (!dropped) {
          callback.onError(exception);
        }
      }
    };
  }

  /**
   * Forwards the validity flag and error code together, or neither once dropped.
   */
  public DeviceSetting.ValidationCallback wrap(
      final DeviceSetting.ValidationCallback callback) {
    return new DeviceSetting.ValidationCallback() {
      @Override public void onSuccess(boolean isValid, ErrorCode resultInfo) {
        if (!dropped) {
          callback.onSuccess(isValid, resultInfo);
        }
      }

      @Override public void onError(DeviceConnectionException exception) {
        if (!dropped) {
          callback.onError(exception);
        }
      }
    };
  }

  public StorageManager.WriteCallback wrap(final StorageManager.WriteCallback callback) {
    return new StorageManager.WriteCallback() {
      @Override public void onSuccess() {
        if (!dropped) {
          callback.onSuccess();
        }
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        if (!dropped) {
          callback.onFailure(exception);
        }
      }
    };
  }

  /**
   * The parsed map is passed through as received, with no copy or inspection.
   */
  public StorageManager.ReadCallback wrap(final StorageManager.ReadCallback callback) {
    return new StorageManager.ReadCallback() {
      @Override public void onSuccess(Map parsedData) {
        if (!dropped) {
          callback.onSuccess(parsedData);
        }
      }

      @Override public void onFailure(DeviceConnectionException exception) {
        if (!dropped) {
          callback.onFailure(exception);
        }
      }
    };
  }

  /**
   * Same gating as the other overloads, for the settings sync result.
   */
  public DeviceConnection.SyncSettingsCallback wrap(
      final DeviceConnection.SyncSettingsCallback syncCallback) {
    return new DeviceConnection.SyncSettingsCallback() {
      @Override public void onSuccess() {
        if (!dropped) {
          syncCallback.onSuccess();
        }
      }

      @Override public void onError(DeviceConnectionException exception) {
        if (!dropped) {
          syncCallback.onError(exception);
        }
      }
    };
  }
}
