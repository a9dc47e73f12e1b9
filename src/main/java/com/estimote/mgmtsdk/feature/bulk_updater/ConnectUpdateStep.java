/*
 * The connect stage of a device update: it opens the device connection, then reports success once
 * connected or failure with the connection error.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionCallback;

class ConnectUpdateStep implements UpdateStep {

    @Override
    public void execute(final DeviceConnection connection, final Callback callback) {

        connection.connect(new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
                callback.onSuccess();
            }

            // A disconnect neither succeeds nor fails this step, so a drop after connecting is not
            // reported from here.
            @Override
            public void onDisconnected() {
                // ignored
            }

            @Override
            public void onConnectionFailed(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }
}
