/*
 * Holds the options for one bulk update run: a fetch interval, a per-device retry count, an
 * overall timeout, whether to flash firmware, and which settings to write. EstimoteBulkUpdater
 * reads the timeout on each scan report. UpdateStepExecutor.setConfiguration builds its step list
 * and retry policy from the retry count, the settings map and the firmware flag.
 */
package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.mgmtsdk.feature.settings.DeviceSetting;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class BulkUpdaterConfiguration {

    private long fetchInterval;
    private int retryCount;
    private long timeout;
    private boolean withFirmwareUpdate;
    private Map<DeviceSetting, Object> optionalSettingsToWrite;

    long getFetchInterval() {
        return fetchInterval;
    }

    /**
     * Always stores milliseconds whatever unit is passed, so 5 with SECONDS becomes 5000, and
     * getFetchInterval returns that value.
     */
    void setFetchInterval(long fetchInterval, TimeUnit unit) {
        this.fetchInterval = unit.toMillis(fetchInterval);
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    long getTimeout() {
        return timeout;
    }

    /**
     * Taken as milliseconds with no conversion; zero turns off the run timeout in
     * EstimoteBulkUpdater.isTimeoutReached.
     */
    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    boolean isWithFirmwareUpdate() {
        return withFirmwareUpdate;
    }

    void setFirmwareUpdate(boolean firmwareUpdate) {
        this.withFirmwareUpdate = firmwareUpdate;
    }

    Map<DeviceSetting, Object> getCustomSettingsToWrite() {
        return optionalSettingsToWrite;
    }

    /**
     * Any non-null map adds a settings step, even an empty one, and that step then succeeds at
     * once.
     */
    void setCustomSettings(Map<DeviceSetting, Object> optionalSettingsToWrite) {
        this.optionalSettingsToWrite = optionalSettingsToWrite;
    }
}
