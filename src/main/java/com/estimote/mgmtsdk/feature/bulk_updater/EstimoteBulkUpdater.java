/*
 * Drives a bulk update from scan results. While the run is started and has not timed out, each
 * batch of found devices goes to the cloud module for filtering, and the filtered list goes to the
 * update module. Status changes reach the BulkUpdaterCallback: PENDING_UPDATE for each filtered
 * device, then UPDATING, SUCCEED or FAILED from the update module. OUT_OF_RANGE goes to owned
 * devices the cloud module has not reported for more than 20 seconds. start must come first, since
 * it sets the callback and start time and connects the update module; a cloud error or the timeout
 * stops the run.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main presenter of the bulk update feature
 */
class EstimoteBulkUpdater implements BulkUpdater {

    private static final boolean DBG = true;
    /**
     * An owned device whose last cloud report is older than this is reported out of range and
     * dropped from lastSeenDevices.
     */
    private static final long DEVICE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);

    private final SystemTime timer;

    private final BulkUpdaterCloudModule cloudModule;
    private final BulkUpdaterUpdateModule updateModule;

    private BulkUpdaterConfiguration configuration;
    private BulkUpdaterCallback callback;

    /**
     * Maps each owned device to the epoch time the cloud module last reported it, keyed by
     * ConfigurableDevice equals and hashCode.
     */
    private final Map<ConfigurableDevice, Long> lastSeenDevices;

    private boolean isStarted = false;
    private long startTime = 0;

    EstimoteBulkUpdater(InternalEstimoteCloud cloudConfig, SystemTime timer,
                        DeviceConnectionProvider connectionProvider) {
        this.timer = timer;
        lastSeenDevices = new HashMap<>();
        configuration = new BulkUpdaterConfiguration();
        cloudModule = new BulkUpdaterCloudModule(timer, cloudConfig, 3);
        updateModule = new BulkUpdaterUpdateModule(new UpdateStepExecutor(), connectionProvider);
    }

    /**
     * Uses the given modules instead of building its own.
     */
    EstimoteBulkUpdater(InternalEstimoteCloud cloudConfig, SystemTime timer,
                        DeviceConnectionProvider connectionProvider,
                        BulkUpdaterUpdateModule updateModule,
                        BulkUpdaterCloudModule cloudModule) {
        this.timer = timer;
        lastSeenDevices = new HashMap<>();
        configuration = new BulkUpdaterConfiguration();
        this.cloudModule = cloudModule;
        this.updateModule = updateModule;
    }

    @Override
    public void start(BulkUpdaterCallback callback) {
        this.callback = callback;
        // The run timeout is measured from here, so calling start again restarts it.
        this.startTime = timer.getCurrentEpochTime();
        isStarted = true;
        updateModule.start();
    }

    @Override
    public void stop() {
        // Only stops reacting to scan reports. An update already running still completes and fires
        // its status callbacks, and the service connection stays open until destroy.
        isStarted = false;
    }

    @Override
    public boolean isDeviceUpdating(DeviceId deviceId) {
        return updateModule.isUpdatingDevice(deviceId);
    }

    @Override
    public void onDevicesFound(List<ConfigurableDevice> devices) {
        if (!isStarted) {
            return;
        }

        // The timeout is checked only when a scan report arrives, so the run can finish only on a
        // report. onFinished fires once, because stop makes later reports return early.
        if (isTimeoutReached()) {
            L.d("Bulk updater finishing after " + configuration.getTimeout() + " ms timeout");
            stop();
            callback.onFinished();
        } else if (!devices.isEmpty() && updateModule.isUpdatePossible() &&
                !cloudModule.isFetchingData()) {
            cloudModule.filterDevicesToUpdate(devices, configuration,
                    createCloudModuleListener());
        }
    }

    @Override
    public void destroy() {
        updateModule.destroy();
    }

    private BulkUpdaterCloudModule.Callback createCloudModuleListener() {
        return new BulkUpdaterCloudModule.Callback() {
            @Override
            public void onAllOwnedDevices(List<ConfigurableDevice> ownedDevices) {
                L.d(DBG, "Fetched info about " + ownedDevices.size() + " owned devices.");
                updateLastSeenDevices(ownedDevices);
            }

            @Override
            public void onFilteredDevicesToUpdate(List<ConfigurableDevice> filteredDevices) {
                L.d(DBG, "Got owned devices to update: " + filteredDevices.size());
                for (ConfigurableDevice device: filteredDevices) {
                    callback.onDeviceStatusChange(device, Status.PENDING_UPDATE, "");
                }
                updateModule.updateDevices(filteredDevices, configuration,
                        createUpdateModuleListener());
            }

            @Override
            public void onError(EstimoteCloudException error) {
                L.e("Bulk updater error: " + error.getMessage());
                L.e("Stopping bulk update process.");
                callback.onError(error);
                stop();
            }
        };
    }

    private BulkUpdaterUpdateModule.Listener createUpdateModuleListener() {
        return new BulkUpdaterUpdateModule.Listener() {

            @Override
            public void onStartUpdate(ConfigurableDevice device) {
                callback.onDeviceStatusChange(device, Status.UPDATING, "");
            }

            @Override
            public void onUpdateSuccess(ConfigurableDevice device) {
                // Only a successful update is passed on to the cloud module; a failure is only
                // reported to the callback.
                cloudModule.notifyDeviceUpdated(device);
                callback.onDeviceStatusChange(device, Status.SUCCEED, "");
            }

            @Override
            public void onUpdateFailure(ConfigurableDevice device) {
                callback.onDeviceStatusChange(device, Status.FAILED, "");
            }
        };
    }

    private boolean isTimeoutReached() {
        // Zero means no timeout. For example, with a timeout of 60000 and a start time of 1000,
        // the run ends at the first scan report at or after epoch 61000.
        return configuration.getTimeout() != 0 &&
                ((timer.getCurrentEpochTime() - startTime) >= configuration.getTimeout());
    }

    /**
     * Refreshes the timestamp of every reported owned device, then sweeps the whole map. For
     * example, a device last stamped at 10000 is reported OUT_OF_RANGE and removed on a report at
     * 30001, since 30001 - 10000 > 20000. At exactly 30000 it stays.
     */
    private void updateLastSeenDevices(List<ConfigurableDevice> devicesToUpdate) {
        for (ConfigurableDevice device : devicesToUpdate) {
            lastSeenDevices.put(device, timer.getCurrentEpochTime());
        }

        for (Iterator<Map.Entry<ConfigurableDevice, Long>> it = lastSeenDevices.entrySet().iterator();
             it.hasNext();) {

            Map.Entry<ConfigurableDevice, Long> entry = it.next();
            if (timer.getCurrentEpochTime() - entry.getValue() > DEVICE_TIMEOUT_MILLIS) {
                callback.onDeviceStatusChange(entry.getKey(), Status.OUT_OF_RANGE, "");
                // Removal goes through the iterator, because removing from the map inside this
                // loop would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * Replaces the whole configuration. The timeout is read on every scan report, and the step
     * list is rebuilt from it for each device.
     */
    void setConfiguration(BulkUpdaterConfiguration configuration) {
        this.configuration = configuration;
    }
}
