/*
 * Converts between the cloud Device model and the NearableInfo model in both directions, each
 * method building a new target object from its source. toDevice routes each nearable value through
 * the shared CloudSettingsMapping.settingsMap writers into a new Device.Settings and then lets
 * cleanUp null out empty advertiser lists. toNearable reads values back from the first nearable
 * advertiser and from the general settings.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableInfoSettings;
import com.estimote.coresdk.recognition.utils.DeviceId;

import static com.estimote.coresdk.cloud.model.ConditionalBroadcasting.MOTION_ONLY;
import static com.estimote.coresdk.cloud.model.ConditionalBroadcasting.OFF;
import static com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping.settingsMap;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.CONDITIONAL_BROADCASTING;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_BROADCASTING_SCHEME;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_EDDYSTONE_URL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_MAJOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_MINOR;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.NEARABLE_UUID;

public class NearableToDeviceAdapter {

    /**
     * Settings drawn from info.settings are written only when it is non-null, while major, minor
     * and UUID are written in every case with whatever values info holds.
     */
    public static Device toDevice(NearableInfo info) {
        Device device = new Device();
        device.color = info.color != null ? info.color.toString() : null;
        // The identifier string is parsed into a DeviceId; a null identifier stays null.
        device.identifier = info.identifier != null ? DeviceId.fromString(info.identifier) : null;
        Device.Settings settings = new Device.Settings();
        if (info.settings != null) {
            device.hardwareRevision = info.settings.hardware;
            // Each writer is looked up by its SettingId in settingsMap, so every key used in this
            // method must have an entry there.
            settingsMap.get(NEARABLE_BROADCASTING_SCHEME).write(settings, info.settings.broadcastingScheme);
            settingsMap.get(NEARABLE_INTERVAL).write(settings, info.settings.interval);
            settingsMap.get(NEARABLE_TX_POWER).write(settings, info.settings.power);
            // The boolean becomes MOTION_ONLY when true and OFF when false, the same two values
            // the descriptor handlers accept.
            ConditionalBroadcasting conditionalBroadcasting = info.settings.motionOnlyEnabled ? MOTION_ONLY : OFF;
            settingsMap.get(CONDITIONAL_BROADCASTING).write(settings, conditionalBroadcasting);
            settingsMap.get(NEARABLE_EDDYSTONE_URL).write(settings, info.settings.eddystoneUrl);
            settingsMap.get(NEARABLE_TX_POWER).write(settings, info.settings.power);
            settingsMap.get(NEARABLE_INTERVAL).write(settings, info.settings.interval);
        }
        settingsMap.get(NEARABLE_MAJOR).write(settings, info.major);
        settingsMap.get(NEARABLE_MINOR).write(settings, info.minor);
        settingsMap.get(NEARABLE_UUID).write(settings, info.uuid);
        device.status = new Device.Status();
        // Voltage is boxed only when batteryLevel is present; firmware comes from info.settings,
        // so it is null whenever those settings are absent.
        device.status.batteryVoltage = info.batteryLevel != null ? Float.valueOf(info.batteryLevel.voltage) : null;
        device.status.firmwareVersion = info.settings != null ? info.settings.firmware : null;
        device.settings = settings;
        // cleanUp runs after settings are attached, so it sees the lists the writers have just
        // filled.
        cleanUp(device);
        return device;
    }

    /**
     * Works in the opposite direction from toDevice; advertiser values are taken from the first
     * entry of the nearable advertisers list, and later entries are not read.
     */
    public static NearableInfo toNearable(Device device) {
        NearableInfo nearable = new NearableInfo();
        nearable.name = device.shadow != null ? device.shadow.name : null;
        nearable.identifier = device.identifier != null ? device.identifier.toHexString() : null;
        nearable.color = device.color != null ? Color.fromString(device.color) : null;
        if (device.settings != null) {
            nearable.settings = new NearableInfoSettings();
            // Both the advertisers object and its nearable list must be non-null; scheme, power,
            // interval, major, minor, UUID and URL all come from the same first element.
            if (device.settings.advertisers != null && device.settings.advertisers.nearable != null) {
                nearable.settings.broadcastingScheme = device.settings.advertisers.nearable.get(0).broadcastingScheme;
                nearable.settings.power = device.settings.advertisers.nearable.get(0).power;
                nearable.settings.interval = device.settings.advertisers.nearable.get(0).interval;
                nearable.minor = device.settings.advertisers.nearable.get(0).minor;
                nearable.major = device.settings.advertisers.nearable.get(0).major;
                nearable.uuid = device.settings.advertisers.nearable.get(0).uuid;
                nearable.settings.eddystoneUrl = device.settings.advertisers.nearable.get(0).eddystoneUrl;
            }
            if (device.settings.generalSettings != null) {
                // Only MOTION_ONLY and OFF set motionOnlyEnabled; any other value leaves the field
                // as NearableInfoSettings initialised it.
                switch (device.settings.generalSettings.conditionalBroadcasting) {
                    case MOTION_ONLY:
                        nearable.settings.motionOnlyEnabled = true;
                        break;
                    case OFF:
                        nearable.settings.motionOnlyEnabled = false;
                        break;
                }
            }
        }
        // Creates settings when device.settings was null, so the hardware and firmware assignments
        // below always have an object to write into.
        if (nearable.settings == null) {
            nearable.settings = new NearableInfoSettings();
        }
        nearable.settings.hardware = device.hardwareRevision;
        nearable.settings.firmware = device.status != null ? device.status.firmwareVersion : null;
        return nearable;
    }

    /**
     * Replaces empty advertiser lists with null in the device's settings and pending settings.
     */
    private static void cleanUp(Device device) {
        // Both settings and pendingSettings are checked, and a null entry is skipped; non-empty
        // lists are kept, so an empty iBeacon list becomes null while a list with one entry stays.
        for (Device.Settings settings : new Device.Settings[]{device.settings, device.pendingSettings}) {
            if (settings != null && settings.advertisers != null) {
                if (settings.advertisers.eddystoneUrl != null && settings.advertisers.eddystoneUrl.isEmpty()) {
                    settings.advertisers.eddystoneUrl = null;
                }
                if (settings.advertisers.eddystoneUid != null && settings.advertisers.eddystoneUid.isEmpty()) {
                    settings.advertisers.eddystoneUid = null;
                }
                if (settings.advertisers.eddystoneTelemetry != null && settings.advertisers.eddystoneTelemetry.isEmpty()) {
                    settings.advertisers.eddystoneTelemetry = null;
                }
                if (settings.advertisers.iBeacon != null && settings.advertisers.iBeacon.isEmpty()) {
                    settings.advertisers.iBeacon = null;
                }
                if (settings.advertisers.estimoteTelemetry != null && settings.advertisers.estimoteTelemetry.isEmpty()) {
                    settings.advertisers.estimoteTelemetry = null;
                }
                if (settings.advertisers.connectivity != null && settings.advertisers.connectivity.isEmpty()) {
                    settings.advertisers.connectivity = null;
                }
            }
        }
    }
}
