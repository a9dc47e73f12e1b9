package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

/**
 * Counts outstanding callbacks and calls the master once all succeed; only the first failure
 * reaches the master.
 */
public class SharedCallback {
  private int counter = 0;
  private boolean failed = false;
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
        if (counter == 0 && !failed) {
          masterCallback.onSuccess(null);
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        if (internalCallback != null) {
          internalCallback.onFailure(exception);
        }
        counter--;
        // Only the first failure calls the master, and no success is reported after it.
        if (!failed) {
          failed = true;
          masterCallback.onFailure(exception);
        }
      }
    };
  }
}
