package com.estimote.sdk.connection;

import com.estimote.sdk.connection.exceptions.DeviceConnectionException;

/**
 * Receives the connection state for a DeviceConnection.
 */
public interface DeviceConnectionCallback {
    /**
     * Will be called when connection will be successful established.
     */
    void onConnected();

    /**
     * Will be called when connection will be closed.
     */
    void onDisconnected();

    /**
     * Will be called in case connection failed because of any reason.
     */
    void onConnectionFailed(DeviceConnectionException exception);
}
