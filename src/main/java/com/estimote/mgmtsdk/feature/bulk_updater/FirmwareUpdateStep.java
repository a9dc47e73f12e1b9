/*
 * The firmware stage of a device update: it runs a firmware update over the open connection and
 * ignores progress reports. On failure it closes a still-open connection before reporting, because
 * after a failed step the executor skips the remaining steps, including the disconnect step.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;

class FirmwareUpdateStep implements UpdateStep {

    @Override
    public void execute(final DeviceConnection connection, final Callback callback) {
        connection.updateDevice(new DeviceConnection.FirmwareUpdateCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onProgress(float progress, String message) {
                // ignored
            }

            @Override
            public void onFailure(DeviceConnectionException e) {
                if (connection.isConnected()) {
                    connection.close();
                }
                callback.onFailure(e);
            }
        });
    }
}
