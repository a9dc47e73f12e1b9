/*
 * Contract for authenticating a device connection; AuthCallback reports either success or a
 * DeviceConnectionException.
 */
package com.estimote.mgmtsdk.connection.strategy.security;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;

public interface DeviceAuthenticator {

  void authenticate(DeviceConnectionInternal connection, AuthCallback callback);

  public interface AuthCallback {
    void onSuccess();
    void onFailure(DeviceConnectionException error);
  }
}
