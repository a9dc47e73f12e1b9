/*
 * Receives connection state events: connected, disconnected, or failed with an exception.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public interface DeviceConnectionCallback {

  public void onConnected();

  public void onDisconnected();

  public void onConnectionFailed(DeviceConnectionException ex);
}
