package com.estimote.mgmtsdk.feature.bulk_updater;

import android.content.Context;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionProvider;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BulkUpdaterBuilder {

  private final EstimoteBulkUpdater bulkUpdater;
  private BulkUpdaterConfiguration configuration;

  public BulkUpdaterBuilder(Context context) {
    bulkUpdater = new EstimoteBulkUpdater(InternalEstimoteCloud.getInstance(),
            new SystemTime(), new DeviceConnectionProvider(context.getApplicationContext()));
    configuration = new BulkUpdaterConfiguration();
    configuration.setFirmwareUpdate(false);
    // Defaults: no firmware update, 3 retries, timeout 0, and a cloud fetch every 5 minutes. All
    // three constructors set the same values.
    configuration.setRetryCount(3);
    configuration.setTimeout(0);
    configuration.setFetchInterval(5, TimeUnit.MINUTES);
  }

  BulkUpdaterBuilder(InternalEstimoteCloud internalEstimoteCloud, SystemTime timer,
                    DeviceConnectionProvider deviceConnectionProvider) {
    bulkUpdater = new EstimoteBulkUpdater(internalEstimoteCloud, timer, deviceConnectionProvider);
    configuration = new BulkUpdaterConfiguration();
    configuration.setFirmwareUpdate(false);
    configuration.setRetryCount(3);
    configuration.setTimeout(0);
    configuration.setFetchInterval(5, TimeUnit.MINUTES);
  }

  BulkUpdaterBuilder(InternalEstimoteCloud internalEstimoteCloud,
                     SystemTime timer,
                     DeviceConnectionProvider deviceConnectionProvider,
                     BulkUpdaterUpdateModule updateController,
                     BulkUpdaterCloudModule cloudController) {
    bulkUpdater = new EstimoteBulkUpdater(internalEstimoteCloud,
                                          timer,
                                          deviceConnectionProvider,
                                          updateController,
                                          cloudController);
    configuration = new BulkUpdaterConfiguration();
    configuration.setFirmwareUpdate(false);
    configuration.setRetryCount(3);
    configuration.setTimeout(0);
    configuration.setFetchInterval(5, TimeUnit.MINUTES);
  }

  /**
   * Enable firmware update.
   *
   * @return builder instance
   */
  public BulkUpdaterBuilder withFirmwareUpdate() {
    configuration.setFirmwareUpdate(true);
    return this;
  }

  /**
   * Set specific retry count.
   *
   * @param count retry count
   * @return builder instance
   */
  public BulkUpdaterBuilder withRetryCount(int count) {
    configuration.setRetryCount(count);
    return this;
  }

  /**
   * Set specific timeout in millis.
   *
   * @param timeout timeout in millis
   * @return builder instance
   */
  public BulkUpdaterBuilder withTimeout(long timeout) {
    configuration.setTimeout(timeout);
    return this;
  }

  /**
   * Specify cloud fetch interval.
   *
   * @param timeout fetch interval value
   * @param unit time unit
   * @return builder instance
   */
  public BulkUpdaterBuilder withCloudFetchInterval(long timeout, TimeUnit unit) {
    configuration.setFetchInterval(timeout, unit);
    return this;
  }

  /**
   * Write these settings to each device updated, after connecting and before the firmware.
   *
   * @param settings settings (of any connection) and the values to write
   * @return builder instance
   */
  public BulkUpdaterBuilder withCustomSettings(Map<DeviceSetting, Object> settings) {
    configuration.setCustomSettings(settings);
    return this;
  }

  /**
   * Build an instance of bulk updater.
   * @return configured bulk updater
   */
  public BulkUpdater build() {
    // The configuration object is passed by reference, so calling with* after build still changes
    // it.
    bulkUpdater.setConfiguration(configuration);
    return bulkUpdater;
  }
}
