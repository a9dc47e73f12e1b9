/*
 * Fans one setting result out to every registered callback, in registration order, so several
 * listeners can share a single read, write or notification. Each listener is called inside its own
 * try block, and a thrown exception is only logged, so the remaining listeners still run. The same
 * callback can be added more than once, and it then runs once per registration.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

import java.util.ArrayList;
import java.util.List;

public class AggregatedSettingCallback<T> implements SettingCallback<T> {

  private List<SettingCallback<T>> callbacks = new ArrayList<>();

  public void registerCallback(SettingCallback<T> callback) {
    callbacks.add(callback);
  }

  public void unregisterCallback(SettingCallback<T> callback) {
    // Removes only the first matching registration; the list is not changed if the callback was
    // never added.
    callbacks.remove(callback);
  }

  public boolean isEmpty() {
    return callbacks.isEmpty();
  }

  @Override
  public void onSuccess(T value) {
    for (SettingCallback<T> settingCallback : callbacks) {
      try {
        settingCallback.onSuccess(value);
      } catch (Exception e) {
        L.e("Callback exception: ", e);
      }
    }
  }

  @Override
  public void onFailure(DeviceConnectionException exception) {
    for (SettingCallback<T> settingCallback : callbacks) {
      try {
        settingCallback.onFailure(exception);
      } catch (Exception e) {
        L.e("Callback exception: ", e);
      }
    }
  }
}
