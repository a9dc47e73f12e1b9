/*
 * The settings stage of a device update: it writes a fixed map of device settings in a single
 * commit over the open connection.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SettingsEditor;

import java.util.Map;

class SettingsUpdateStep implements UpdateStep {

    private Map<DeviceSetting, Object> settingsToWrite;

    SettingsUpdateStep(Map<DeviceSetting, Object> settingsToWrite) {
        this.settingsToWrite = settingsToWrite;
    }

    @Override
    public void execute(final DeviceConnection connection, final Callback callback) {

        // A null or empty map succeeds at once without touching the connection, so the executor
        // moves straight to the next step.
        if (settingsToWrite == null || settingsToWrite.isEmpty()) {
            callback.onSuccess();
        } else {
            SettingsEditor editor = connection.edit();
            // All values are staged on one editor and sent by a single commit, so the step waits
            // on that one result rather than on each setting.
            for (Map.Entry<DeviceSetting, Object> entry: settingsToWrite.entrySet()) {
                editor.set(entry.getKey(), entry.getValue());
            }
            editor.commit(new SettingCallback<Object>() {
                @Override
                public void onSuccess(Object value) {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    // Closes a still-open connection before failing, since a failed step skips the
                    // disconnect step that would otherwise close it.
                    if (connection.isConnected()) {
                        connection.close();
                    }
                    callback.onFailure(exception);
                }
            });
        }
    }
}
