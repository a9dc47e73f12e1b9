/*
 * Runs the update steps for one device at a time over a connection provider service and reports
 * progress through a Listener. start must connect to the service first, because until
 * onConnectedToService arrives, updateDevices does nothing. isUpdating is raised when a device
 * begins and lowered in either executor callback, and isUpdatePossible exposes it so the caller
 * hands over a new list only when idle.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionProvider;

import java.util.List;

/**
 * Tracks devices being updated.
 * Updates one device at a time.
 */
class BulkUpdaterUpdateModule {

    private static final boolean DBG = true;

    private final UpdateStepExecutor updateStepExecutor;

    private ConfigurableDevice currentDeviceBeingUpdated;

    private final DeviceConnectionProvider connectionProvider;

    /**
     * Set only from the service connection callback and cleared by destroy.
     */
    private boolean isConnectedToService;
    private boolean isUpdating;

    interface Listener {
        void onStartUpdate(ConfigurableDevice configurableDevice);
        void onUpdateSuccess(ConfigurableDevice configurableDevice);
        void onUpdateFailure(ConfigurableDevice configurableDevice);
    }

    BulkUpdaterUpdateModule(UpdateStepExecutor executor, DeviceConnectionProvider connectionProvider) {
        this.updateStepExecutor = executor;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Only the first device of the list is updated per call, and the rest must come back in a
     * later call. A null or empty list, or a service that is not connected, does nothing and calls
     * no listener method.
     */
    void updateDevices(List<ConfigurableDevice> filteredDevices,
                       final BulkUpdaterConfiguration configuration,
                       final Listener listener) {

        if (isConnectedToService && filteredDevices != null && !filteredDevices.isEmpty()) {
            // Raised before any callback so that isUpdatePossible turns false while the steps run.
            // This method does not check the flag itself, so callers must check isUpdatePossible
            // first.
            isUpdating = true;
            currentDeviceBeingUpdated = filteredDevices.get(0);
            L.d(DBG, "Updating device " + currentDeviceBeingUpdated.deviceId);
            listener.onStartUpdate(currentDeviceBeingUpdated);
            // Rebuilds the step list from the configuration for every device, so a changed
            // configuration applies from the next device on.
            updateStepExecutor.setConfiguration(configuration);
            updateStepExecutor.executeAllSteps(currentDeviceBeingUpdated, connectionProvider, new UpdateStep.Callback() {
                @Override
                public void onSuccess() {
                    L.d(DBG, "Updating device " + currentDeviceBeingUpdated.deviceId + " - SUCCESS");
                    listener.onUpdateSuccess(currentDeviceBeingUpdated);
                    isUpdating = false;
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    L.d(DBG, "Updating device " + currentDeviceBeingUpdated.deviceId + " - FAILURE.");
                    listener.onUpdateFailure(currentDeviceBeingUpdated);
                    isUpdating = false;
                }
            });
        }
    }

    void start() {
        connectionProvider.connectToService(new DeviceConnectionProvider.ConnectionProviderCallback() {
            @Override
            public void onConnectedToService() {
                L.d(DBG, "Connected to connection provider service.");
                isConnectedToService = true;
            }
        });
    }

    void destroy() {
        connectionProvider.destroy();
        isConnectedToService = false;
        L.d(DBG, "Disconnected from connection provider service.");
    }

    boolean isUpdatePossible() {
        return !isUpdating && isConnectedToService;
    }

    /**
     * currentDeviceBeingUpdated is never cleared, so this stays true for the last device after it
     * finishes, until another device starts.
     */
    boolean isUpdatingDevice(DeviceId deviceId) {
        return currentDeviceBeingUpdated != null &&
                currentDeviceBeingUpdated.deviceId.equals(deviceId);
    }
}
