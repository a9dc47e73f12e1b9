/*
 * Reports configurable devices from each scan cycle, strongest signal first, through the
 * messenger's configurable-device callbacks.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ConfigurableDevicesPacketObserver implements PacketObserver {

    /**
     * Orders by descending RSSI: for lhs -50 and rhs -70, rhs < lhs gives -1, so the -50 device
     * sorts first; equal values give 0.
     */
    private static final Comparator<ConfigurableDevice> RSSI_COMPARATOR = new Comparator<ConfigurableDevice>() {
        @Override
        public int compare(ConfigurableDevice lhs, ConfigurableDevice rhs) {
            return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi.equals(lhs.rssi) ? 0 : 1);
        }
    };

    @Override
    public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
        messenger.invokeConfigurableDevicesCallbacks(getConfigurableDevices(singleScan));
    }

    private List<ConfigurableDevice> getConfigurableDevices(final SingleScan singleScan) {
        final List<ConfigurableDevice> configurableDevices = singleScan.getBeaconsOfType(PacketType.CONFIGURABLE_DEVICE);
        // Sorts the list obtained from the scan in place before handing it on.
        Collections.sort(configurableDevices, RSSI_COMPARATOR);

        return configurableDevices;
    }
}
