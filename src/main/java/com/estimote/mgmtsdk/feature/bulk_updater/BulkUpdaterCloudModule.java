package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.protocol.DefaultRetryPolicy;
import com.estimote.mgmtsdk.connection.protocol.RetryPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides which scanned devices need an update by asking the cloud for their records at most once
 * per fetch interval; between fetches it matches fresh scans against a cached list. A device whose
 * cloud record has neither settings nor pending settings is blacklisted and left out of later
 * requests. An owned device is chosen when it has pending settings, or, when firmware updates are
 * enabled and automatic firmware update is on in its cloud settings, when the cloud firmware
 * differs from its reported version. Firmware checks run as parallel cloud calls, and the Callback
 * hears results only after all of them answer.
 */
class BulkUpdaterCloudModule {

  interface FilterCallback {
    void onFiltered(OwnedDevices ownedDevices);
  }

  interface Callback {
    void onAllOwnedDevices(List<ConfigurableDevice> devices);
    void onFilteredDevicesToUpdate(List<ConfigurableDevice> devices);
    void onError(EstimoteCloudException exception);
  }

  /**
   * Passed to L.d to switch the debug logs below on.
   */
  private static final boolean DBG = true;
  private final SystemTime timer;
  private final int retryCount;
  /**
   * Devices still to update from the last fetch; notifyDeviceUpdated removes them one by one.
   */
  private final List<ConfigurableDevice> cachedDevices;
  /**
   * WeakHashMap keys are held weakly, so an entry can vanish once nothing else refers to that
   * DeviceId; isDeviceBlackListed checks only the key, never the stored time.
   */
  private final WeakHashMap<DeviceId, Long> blackListedDevices;
  private InternalEstimoteCloud internalEstimoteCloud;
  private RetryPolicy retryPolicy;
  /**
   * -1 means no fetch yet, so the first call always goes to the cloud.
   */
  private long lastFetchTimestamp = -1;
  /**
   * True from the start of a cloud fetch until filtered results are delivered or retries run out.
   */
  private boolean isFetchingData;

  BulkUpdaterCloudModule(SystemTime timer,
                         InternalEstimoteCloud internalEstimoteCloud, int retryCount) {
    this.timer = timer;
    this.internalEstimoteCloud = internalEstimoteCloud;
    this.retryPolicy = new DefaultRetryPolicy(retryCount);
    this.retryCount = retryCount;
    this.cachedDevices = new ArrayList<>();
    this.blackListedDevices = new WeakHashMap<>(100);
  }

  void filterDevicesToUpdate(final List<ConfigurableDevice> configurableDevices, final BulkUpdaterConfiguration configuration,
                            final Callback callback) {
    if (isFetchIntervalReached(configuration)) {
      isFetchingData = true;
      // The timestamp is taken when the request is sent, so the interval counts from the send, not
      // from the response.
      lastFetchTimestamp = timer.getCurrentEpochTime();
      final List<DeviceId> listOfIds = getListOfIds(configurableDevices);
      internalEstimoteCloud.getDevicesWithIds(listOfIds, new CloudCallback<List<Device>>() {
        @Override
        public void success(List<Device> cloudModels) {
          resetRetryPolicy();
          OwnedDevices ownedDevices = getOwnedDevices(configurableDevices, cloudModels, configuration);
          // This resolves to the private overload because the third argument is a FilterCallback.
          filterDevicesToUpdate(ownedDevices, configuration, new FilterCallback() {
            @Override
            public void onFiltered(OwnedDevices ownedDevices) {
              callback.onAllOwnedDevices(ownedDevices.getAllDevices());
              // The cache is replaced by the new list sorted strongest signal first, and the
              // caller gets a copy.
              callback.onFilteredDevicesToUpdate(saveToCache(ownedDevices.getDevicesToUpdate()));
              isFetchingData = false;
            }
          });
        }

        @Override
        public void failure(EstimoteCloudException serverException) {
          // The same ids are sent again with this same callback, so a later success or failure is
          // handled just like the first attempt, until the policy refuses.
          if (retryPolicy.shouldTryAgain(null)) {
            internalEstimoteCloud.getDevicesWithIds(listOfIds, this);
          } else {
            isFetchingData = false;
            callback.onError(serverException);
          }
        }
      });
    } else {
      // The cache path makes no cloud call and returns only cached devices that appear in this
      // scan.
      callback.onFilteredDevicesToUpdate(getAndUpdateCachedDevices(configurableDevices));
    }
  }

  /**
   * Removes the first cached entry equal to the device, so the cache path does not offer it again.
   */
  void notifyDeviceUpdated(ConfigurableDevice device) {
    ListIterator<ConfigurableDevice> listIterator = cachedDevices.listIterator();

    while (listIterator.hasNext()) {
      ConfigurableDevice next = listIterator.next();
      if (next.equals(device)) {
        listIterator.remove();
        break;
      }
    }
  }

  private List<ConfigurableDevice> saveToCache(List<ConfigurableDevice> devicesToUpdate) {
    cachedDevices.clear();
    cachedDevices.addAll(devicesToUpdate);
    Collections.sort(cachedDevices, RSSI_COMPARATOR);
    return new ArrayList<>(cachedDevices);
  }

  /**
   * Example: cache [A, B, C] and scan [C, A, D] return the scanned A and C sorted by RSSI, and the
   * cache becomes [B, A, C] holding the scanned instances; D is ignored because it is not cached.
   */
  private List<ConfigurableDevice> getAndUpdateCachedDevices(List<ConfigurableDevice> scannedDevices) {
    List<ConfigurableDevice> devicesToUpdate = new LinkedList<>();

    Iterator<ConfigurableDevice> iterator = cachedDevices.iterator();
    while (iterator.hasNext()) {
      ConfigurableDevice cachedDevice = iterator.next();
      int indexInScannedDevices = scannedDevices.indexOf(cachedDevice);
      if (indexInScannedDevices > -1) {
        iterator.remove();

        ConfigurableDevice updatedDevice = scannedDevices.get(indexInScannedDevices);
        devicesToUpdate.add(updatedDevice);
      }
    }

    cachedDevices.addAll(devicesToUpdate);
    Collections.sort(devicesToUpdate, RSSI_COMPARATOR);
    return devicesToUpdate;
  }

  /**
   * Sorts by descending RSSI, so -50 comes before -70 and the strongest device is first.
   */
  private final Comparator<ConfigurableDevice> RSSI_COMPARATOR = new Comparator<ConfigurableDevice>() {
    @Override
    public int compare(ConfigurableDevice lhs, ConfigurableDevice rhs) {
      return rhs.rssi < lhs.rssi ? -1 :
              rhs.rssi.equals(lhs.rssi) ? 0 : 1;
    }
  };

  /**
   * Blacklisted devices are not sent to the cloud again.
   */
  private List<DeviceId> getListOfIds(List<ConfigurableDevice> devices) {
    List<DeviceId> ids = new LinkedList<>();
    for (ConfigurableDevice device : devices) {
      if (!isDeviceBlackListed(device)) {
        ids.add(device.deviceId);
      }
    }
    return ids;
  }

  /**
   * Pairs each scanned device with the cloud record that has the same identifier; a scanned device
   * with no record is dropped.
   */
  private OwnedDevices getOwnedDevices(List<ConfigurableDevice> configurableDevices, List<Device> devicesFromCloud, BulkUpdaterConfiguration configuration) {
    OwnedDevices ownedDevices = new OwnedDevices();

    for (ConfigurableDevice configurableDevice : configurableDevices) {
      for (Device cloudModel : devicesFromCloud) {
        if (cloudModel.identifier.equals(configurableDevice.deviceId)) {
          if (isDeviceNotOwned(cloudModel)) {
            addDeviceToBlackList(configurableDevice);
          } else {
            ownedDevices.put(configurableDevice, cloudModel);
          }
        }
      }
    }
    return ownedDevices;
  }

  /**
   * A device may qualify both through pending settings and through a firmware check; every
   * qualifying path adds it to the update set.
   */
  private void filterDevicesToUpdate(OwnedDevices ownedDevices, final BulkUpdaterConfiguration configuration,
                                     final FilterCallback mainCallback) {

    // filter devices from own list
    List<ConfigurableDevice> devicesToCheckFirmware = new LinkedList<>();
    for (Map.Entry<ConfigurableDevice, Device> entry : ownedDevices.get().entrySet()) {
      ConfigurableDevice configurableDevice = entry.getKey();
      final Device cloudModel = entry.getValue();
      if (cloudModel.pendingSettings != null) {
        L.d(DBG, "Device " + configurableDevice.deviceId.toHexString()
                + " has new pending settings in cloud.");
        ownedDevices.addDeviceToUpdate(configurableDevice);
      }

      // check if we should check firmware
      if (cloudModel.settings != null && cloudModel.settings.generalSettings != null
              && cloudModel.settings.generalSettings.automaticFirmwareUpdateEnabled && configuration.isWithFirmwareUpdate()) {
        devicesToCheckFirmware.add(configurableDevice);
      }
    }

    if (!devicesToCheckFirmware.isEmpty()) {
      // schedule check for all counter mechanism
      // check for every device if there is new firmware
      // every check notify counter to proceed
      final AtomicInteger counter = new AtomicInteger(devicesToCheckFirmware.size());
      for (final ConfigurableDevice device : devicesToCheckFirmware) {
        checkDeviceFirmware(device, ownedDevices.get().get(device), ownedDevices, new FilterCallback() {
          @Override
          public void onFiltered(OwnedDevices ownedDevices) {
            if (counter.decrementAndGet() <= 0) {
              mainCallback.onFiltered(ownedDevices);
            }
          }
        });
      }
    } else {
      mainCallback.onFiltered(ownedDevices);
    }
  }

  private void checkDeviceFirmware(final ConfigurableDevice configurableDevice, final Device cloudModel,
                                   final OwnedDevices ownedDevices, final FilterCallback filterCallback) {
    internalEstimoteCloud.getFirmwareV2(configurableDevice.deviceId, new CloudCallback<DeviceFirmware>() {
      @Override
      public void success(DeviceFirmware firmware) {
        // Any difference from the cloud version, newer or older, counts as needing an update; the
        // comparison ignores case.
        // No firmware listed for the device's hardware (null) means nothing to update to.
        boolean firmwareNeedsUpdate = firmware != null && !firmware.application.equalsIgnoreCase(cloudModel.status.firmwareVersion);
        if (firmwareNeedsUpdate) {
          L.d(DBG, "Device "
                  + configurableDevice.deviceId.toHexString()
                  + " needs firmware update. Current= "
                  + cloudModel.status.firmwareVersion + " New= " + firmware.application
                  );
          ownedDevices.addDeviceToUpdate(configurableDevice);
        }
        filterCallback.onFiltered(ownedDevices);
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        // A failed check still counts down, and the device is left out unless pending settings
        // already added it.
        filterCallback.onFiltered(ownedDevices);
      }
    });
  }

  private boolean isFetchIntervalReached(BulkUpdaterConfiguration c) {
    // The elapsed time since the last fetch started must reach the configured interval; equal
    // counts as reached.
    return lastFetchTimestamp == -1 || (timer.getCurrentEpochTime() - lastFetchTimestamp >= c.getFetchInterval());
  }

  private void addDeviceToBlackList(ConfigurableDevice configurableDevice) {
    blackListedDevices.put(configurableDevice.deviceId, timer.getCurrentEpochTime());
  }

  private boolean isDeviceBlackListed(ConfigurableDevice configurableDevice) {
    return blackListedDevices.containsKey(configurableDevice.deviceId);
  }

  private boolean isDeviceNotOwned(Device cloudModel) {
    // A record with neither settings nor pending settings counts as not owned by this account.
    return cloudModel.settings == null && cloudModel.pendingSettings == null;
  }

  private void resetRetryPolicy() {
    // A fresh policy gives the next fetch the full retry count again.
    retryPolicy = new DefaultRetryPolicy(retryCount);
  }

  boolean isFetchingData() {
    return isFetchingData;
  }
}
