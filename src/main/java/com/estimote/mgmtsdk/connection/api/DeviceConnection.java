/*
 * Public facade over one device link reached through the DeviceSettingBuilder's connection holder.
 * Every method first checks that the holder is attached, and otherwise does nothing or returns
 * false. Asynchronous calls create a fresh CallbackHandlerImpl, route the caller's callback
 * through it and return the handler, so the caller can drop late results. If the holder is
 * detached, the handler is still returned but the callback is never invoked. After destroy()
 * detaches the holder, every method here becomes a no-op.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.feature.settings.CallbackHandler;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SettingsEditor;
import com.estimote.mgmtsdk.feature.settings.api.Settings;

public class DeviceConnection {

  private DeviceSettingBuilder builder;
  /**
   * Built once in the constructor from the same builder that edit() uses.
   */
  public final Settings settings;

  public DeviceConnection(DeviceSettingBuilder b) {
    this.builder = b;
    this.settings = new Settings(builder);
  }

  /**
   * If the link is already up, the callback is installed and told onConnected at once rather than
   * starting a second connect. Otherwise it is installed before connect() so it is in place for
   * the resulting events. When detached, the callback is never called.
   */
  public void connect(DeviceConnectionCallback callback) {
    if (builder.connection.isAttached()) {
      if (builder.connection.get().isConnected()) {
        builder.connection.setDeviceConnectionCallback(callback).onConnected();
      } else {
        builder.connection.setDeviceConnectionCallback(callback);
        builder.connection.get().connect();
      }
    }
  }

  public boolean isConnected() {
    if (builder.connection.isAttached()) {
      return builder.connection.get().isConnected();
    } else {
      return false;
    }
  }

  /**
   * Sets no new callback, so events go to whatever callback was installed earlier.
   */
  public void reconnect() {
    if (builder.connection.isAttached()) {
      builder.connection.get().connect();
    }
  }

  /**
   * Detaches the holder, which disables this object. close() instead leaves the holder attached.
   */
  public void destroy() {
    if (builder.connection.isAttached()) {
      builder.connection.detach();
    }
  }

  public void close() {
    if (builder.connection.isAttached()) {
      builder.connection.get().close();
    }
  }

  /**
   * Reads RSSI of the connected device.
   *
   * @param callback for success/error notifications
   * @return CallbackHandler which may be used to drop the callback
   */
  public CallbackHandler readRssi(SettingCallback<Integer> callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();

    if (builder.connection.isAttached()) {
      // The callback is wrapped twice: first by the handler so drop() works, then by the holder's
      // own wrap.
      builder.connection.get().readRssi(builder.connection.wrap(handler.wrap(callback)));
    }
    return handler;
  }

  public CallbackHandler updateDevice(FirmwareUpdateCallback callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();

    if (builder.connection.isAttached()) {
      // The same pattern is used for update, check and sync: the handler's wrapper goes to the
      // link, and the handler goes back to the caller.
      builder.connection.get().updateDevice(handler.wrap(callback));
    }

    return handler;
  }

  public CallbackHandler checkForFirmwareUpdate(CheckFirmwareCallback callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();

    if (builder.connection.isAttached()) {
      builder.connection.get().checkForFirmwareUpdate(handler.wrap(callback));
    }

    return handler;
  }

  public CallbackHandler syncSettings(SyncSettingsCallback callback) {
    CallbackHandlerImpl handler = new CallbackHandlerImpl();

    if (builder.connection.isAttached()) {
      builder.connection.get().syncSettings(handler.wrap(callback));
    }

    return handler;
  }


  public SettingsEditor edit() {
    return builder.getEditor();
  }

  public interface FirmwareUpdateCallback {
    void onSuccess();

    void onProgress(float speed, String phase);

    void onFailure(DeviceConnectionException e);
  }

  public interface CheckFirmwareCallback {

    void onDeviceUpToDate(DeviceFirmware currentFw);

    void onDeviceNeedsUpdate(DeviceFirmware currentFw);

    void onError(DeviceConnectionException e);
  }

  public interface SyncSettingsCallback {
    void onSuccess();
    void onError(DeviceConnectionException e);
  }
}
