package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

/**
 * Counts outstanding callbacks and calls the master once all succeed; each failure reaches the
 * master directly.
 */
public class SharedCallback {
  private int counter = 0;
  private SettingCallback masterCallback;

  public SharedCallback(SettingCallback masterCallback) {
    this.masterCallback = masterCallback;
  }

  public synchronized SettingCallback createCallback() {
    return createCallback(null);
  }

  public synchronized SettingCallback createCallback(final SettingCallback internalCallback) {
    counter++;
    return new SettingCallback() {
      @Override
      public void onSuccess(Object value) {
        if (internalCallback != null) {
          internalCallback.onSuccess(value);
        }
        // The count is changed outside the lock, so concurrent completions can race.
        counter--;
        if (counter == 0) {
          masterCallback.onSuccess(null);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        if (internalCallback != null) {
          internalCallback.onFailure(exception);
        }
        counter--;
        // Every failure calls the master, so several failures give several calls, and a later zero
        // count can still report success.
        masterCallback.onFailure(exception);
      }
    };
  }
}
