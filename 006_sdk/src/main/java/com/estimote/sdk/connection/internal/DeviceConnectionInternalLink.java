/*
 * Binds one caller to a shared DeviceConnectionInternal and moves its callbacks onto the thread
 * that built the link. Construction registers the link with linkAdded, and detach unregisters it
 * with linkRemoved. Each link holds at most one connection callback. Connection and setting
 * callbacks are wrapped so that every event is posted to a Handler created in the constructor.
 * After detach, get() returns null and results from wrapped setting callbacks are no longer
 * posted.
 */
package com.estimote.sdk.connection.internal;

import android.os.Handler;

import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.settings.SettingCallback;

/**
 * This class is responsible for connecting DeviceConnection with DeviceConnectionInternal.
 * Additionally it wraps callbacks so they are delivered on the thread that created the link.
 */
public class DeviceConnectionInternalLink {

  /**
   * Becomes null on detach; isAttached and the wrapped setting callbacks test this field.
   */
  private DeviceConnectionInternal deviceConnectionInternal;
  private Handler handler;
  private DeviceConnectionCallback deviceConnectionCallback;

  public DeviceConnectionInternalLink(DeviceConnectionInternal deviceConnectionInternal) {
    this.deviceConnectionInternal = deviceConnectionInternal;
    // The no-argument Handler binds to the Looper of the constructing thread, so construction must
    // happen on a thread that has one.
    this.handler = new Handler();
    // Paired with linkRemoved in detach.
    deviceConnectionInternal.linkAdded();
  }

  public DeviceConnectionInternal get() {
    return deviceConnectionInternal;
  }

  /**
   * Replaces any earlier callback. The returned wrapper is the object that is registered, so
   * callers should hold that one and not the original.
   */
  public DeviceConnectionCallback setDeviceConnectionCallback(DeviceConnectionCallback callback) {
    if (deviceConnectionCallback != null) {
      deviceConnectionInternal.removeDeviceConnectionCallback(deviceConnectionCallback);
    }

    // The wrapper, not the caller's object, is stored, so later removal in this method and in
    // detach passes the same instance that was added.
    deviceConnectionCallback = wrap(callback);
    deviceConnectionInternal.addDeviceConnectionCallback(deviceConnectionCallback);
    return deviceConnectionCallback;
  }

  /**
   * Each event is posted rather than called directly, so the callback runs later on the handler's
   * thread, in posting order.
   */
  private DeviceConnectionCallback wrap(final DeviceConnectionCallback callback) {
    return new DeviceConnectionCallback() {
      @Override public void onConnected() {
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onConnected();
          }
        });
      }

      @Override public void onDisconnected() {
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onDisconnected();
          }
        });
      }

      @Override public void onConnectionFailed(final DeviceConnectionException exception) {
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onConnectionFailed(exception);
          }
        });
      }
    };
  }

  /**
   * The detach check runs when the result reaches the wrapper, before posting, so a link detached
   * before a result arrives never delivers it.
   */
  public <T> SettingCallback wrap(final SettingCallback<T> callback) {
    return new SettingCallback<T>() {
      @Override public void onSuccess(final T value) {
        // results arriving after the link was detached are dropped
        if (deviceConnectionInternal != null) {
          handler.post(new Runnable() {
            @Override public void run() {
              callback.onSuccess(value);
            }
          });
        }
      }

      @Override public void onFailure(final DeviceConnectionException exception) {
        if (deviceConnectionInternal != null) {
          handler.post(new Runnable() {
            @Override public void run() {
              callback.onFailure(exception);
            }
          });
        }
      }
    };
  }

  /**
   * Unregisters the connection callback first, while the internal connection is still referenced.
   * Then it clears the reference, which makes isAttached false and get() return null.
   */
  public void detach() {
    if (deviceConnectionCallback != null) {
      deviceConnectionInternal.removeDeviceConnectionCallback(deviceConnectionCallback);
    }
    deviceConnectionInternal.linkRemoved();
    deviceConnectionInternal = null;
  }

  public boolean isAttached() {
    return deviceConnectionInternal != null;
  }
}
