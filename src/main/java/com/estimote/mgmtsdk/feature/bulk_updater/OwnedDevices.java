package com.estimote.mgmtsdk.feature.bulk_updater;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Owned devices keyed by scan packet with their cloud model, plus the subset chosen for update in
 * insertion order.
 */
class OwnedDevices {

    private final Map<ConfigurableDevice, Device> devicesMap;
    private final List<ConfigurableDevice> devicesToUpdate;

    OwnedDevices() {
        devicesMap = new HashMap<>();
        devicesToUpdate = new LinkedList<>();
    }

    void addDeviceToUpdate(ConfigurableDevice configurableDevice) {
        // A device with pending settings and new firmware is listed once.
        if (!devicesToUpdate.contains(configurableDevice)) {
            devicesToUpdate.add(configurableDevice);
        }
    }

    void put(ConfigurableDevice device, Device cloudModel) {
        devicesMap.put(device, cloudModel);
    }

    /**
     * The live map is returned, so callers' changes affect this instance.
     */
    Map<ConfigurableDevice, Device> get() {
        return devicesMap;
    }

    void clear() {
        devicesToUpdate.clear();
        devicesMap.clear();
    }

    /**
     * Get devices stored by this instance
     * @return list of all the stored devices
     */
    List<ConfigurableDevice> getAllDevices() {
        // A copy, so later put or clear calls do not change the returned list.
        return new ArrayList<>(devicesMap.keySet());
    }

    /**
     * Get devices that should be updated, according to filtering rules
     * @return list of devices that should be updated
     */
    List<ConfigurableDevice> getDevicesToUpdate() {
        // The live list, emptied by clear.
        return devicesToUpdate;
    }
}
