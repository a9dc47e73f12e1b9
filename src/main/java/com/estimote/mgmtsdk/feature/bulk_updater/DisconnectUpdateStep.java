/*
 * The closing stage of a device update: it closes the connection and reports success as soon as
 * close returns, and it never fails.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.connection.api.DeviceConnection;

class DisconnectUpdateStep implements UpdateStep {

    @Override
    public void execute(DeviceConnection connection, Callback callback) {
        connection.close();
        callback.onSuccess();
    }
}
