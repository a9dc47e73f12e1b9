/*
 * Chooses how to talk to a connected device from the GATT services it exposes, and builds the
 * matching set of collaborators. detectProtocol checks the service list in a fixed priority order
 * and passes the chosen ProtocolType to createProtocolBundle. That method fills a ProtocolBundle
 * with a protocol, authenticator, firmware updater, cloud sync engine and property descriptor list
 * for that type. The Context given to the constructor is shared by those objects. Callers later
 * ask the bundle which descriptors apply to a firmware version.
 */
package com.estimote.mgmtsdk.connection.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.connection.protocol.characteristic.CharacteristicsPropertyDescriptors;
import com.estimote.mgmtsdk.connection.protocol.characteristic.CharacteristicsProtocol;
import com.estimote.mgmtsdk.connection.protocol.characteristic.ClassicAuthenticator;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearableCloudSyncEngine;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearablePropertyDescriptors;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearablesAuthenticator;
import com.estimote.mgmtsdk.connection.protocol.nearables.NearablesProtocol;
import com.estimote.mgmtsdk.connection.protocol.packet.DeviceCloudSyncEngine;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketAuthenticator;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketPropertyDescriptors;
import com.estimote.mgmtsdk.connection.protocol.packet.PacketProtocol;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.fu.FirmwareUpdater;
import com.estimote.mgmtsdk.feature.fu.dfu.DeviceFirmwareUpdaterAdapter;
import com.estimote.mgmtsdk.feature.fu.dfu.NearableFirmwareUpdater;
import com.estimote.mgmtsdk.feature.fu.ota.BeaconOtaAdapter;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public class ProtocolSelector {

    /**
     * Service whose presence marks a device as NEARABLE, unless PACKET matched first.
     */
    private static final UUID NEARABLES_GENERIC_SERVICE = UUID.fromString("B9405000-F5F8-466E-AFF9-25556B57FE6D");

    /**
     * PACKET needs this service plus both characteristics below; if either characteristic is
     * missing, PACKET is ruled out.
     */
    private static final UUID ESTIMOTE_PACKET_SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
    private static final UUID READ_CHAR_UUID = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");

    /**
     * detectProtocol never picks UNKNOWN; it returns null when nothing matches.
     */
    public enum ProtocolType {
        NEARABLE,
        CHARACTERISTIC,
        PACKET,
        UNKNOWN
    }

    /**
     * Plain holder filled by createProtocolBundle; for UNKNOWN only protocolType is set and the
     * other fields stay null.
     */
    public static class ProtocolBundle {

        public ProtocolType protocolType;
        public Protocol protocol;
        public DeviceAuthenticator authenticator;
        public FirmwareUpdater firmwareUpdater;
        public CloudSyncEngine cloudSyncEngine;
        public List<PropertyDescriptor> propertyDescriptors;

        /**
         * Keeps each descriptor that is available at the given version and supported by this
         * bundle's protocol, keyed by descriptor id, so a later descriptor with the same id
         * replaces an earlier one. Needs protocol and propertyDescriptors to be set, so it throws
         * NullPointerException on an UNKNOWN bundle.
         */
        public Map<SettingId, PropertyDescriptor> getDescriptorsForVersion(Version version) {
            Map<SettingId, PropertyDescriptor> filteredDescriptors = new HashMap<>();
            for (PropertyDescriptor descriptor : propertyDescriptors) {
                // compareTo >= 0 means the version is the same as or newer than availableFrom. A
                // descriptor whose availableFrom compares greater is skipped even if the protocol
                // supports it.
                if (version.compareTo(descriptor.availableFrom) >= 0 && protocol.isAvailable(descriptor.propertyId)) {
                    filteredDescriptors.put(descriptor.id, descriptor);
                }
            }
            return filteredDescriptors;
        }

    }

    /**
     * Passed to the authenticators, firmware updaters and sync engines that need it.
     */
    private Context context;

    public ProtocolSelector(Context context) {
        this.context = context;
    }

    /**
     * Linear scan that returns the first service with a matching UUID, or null when none matches.
     */
    private BluetoothGattService getService(List<BluetoothGattService> services, UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    /**
     * Returns null, not an UNKNOWN bundle, when none of the known services is present. A device
     * that exposes several services gets the first type that matches.
     */
    public ProtocolBundle detectProtocol(DeviceId device, ConfigurableDevice configurableDevice, List<BluetoothGattService> services) {

        BluetoothGattService authService = getService(services, EstimoteUuid.AUTH_SERVICE);
        BluetoothGattService estimotePacketService = getService(services, ESTIMOTE_PACKET_SERVICE);

        // PACKET needs the packet service with both read and write characteristics and no auth
        // service. A device that also exposes the auth service falls through to the later checks.
        if ((estimotePacketService != null
                && estimotePacketService.getCharacteristic(WRITE_CHAR_UUID) != null
                && estimotePacketService.getCharacteristic(READ_CHAR_UUID) != null)
                && authService == null) {
            return createProtocolBundle(device, configurableDevice, ProtocolType.PACKET);
        }

        // Checked before the characteristic services, so a device that has both is treated as
        // NEARABLE.
        BluetoothGattService estimoteNearablesService = getService(services, NEARABLES_GENERIC_SERVICE);
        if (estimoteNearablesService != null) {
            return createProtocolBundle(device, configurableDevice, ProtocolType.NEARABLE);
        }

        // Either service alone is enough for CHARACTERISTIC.
        BluetoothGattService estimoteService = getService(services, EstimoteUuid.ESTIMOTE_SERVICE);
        BluetoothGattService otaService = getService(services, EstimoteUuid.OTA_SERVICE);
        if (estimoteService != null || otaService != null) {
            return createProtocolBundle(device, configurableDevice, ProtocolType.CHARACTERISTIC);
        }

        return null;
    }

    private ProtocolBundle createProtocolBundle(DeviceId deviceId, ConfigurableDevice configurableDevice, ProtocolType type) {

        switch (type) {
            case PACKET:
                ProtocolBundle bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.PACKET;
                bundle.protocol = new PacketProtocol();
                bundle.authenticator = new PacketAuthenticator(deviceId);
                bundle.firmwareUpdater = new DeviceFirmwareUpdaterAdapter(context);
                // PACKET and CHARACTERISTIC use the same sync engine type, backed by the cloud
                // singleton.
                bundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, configurableDevice, InternalEstimoteCloud.getInstance());
                bundle.propertyDescriptors = PacketPropertyDescriptors.propertyDescriptorList;
                return bundle;

            case NEARABLE:
                bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.NEARABLE;
                bundle.protocol = new NearablesProtocol();
                bundle.authenticator = new NearablesAuthenticator(context, deviceId);
                bundle.firmwareUpdater = new NearableFirmwareUpdater();
                bundle.cloudSyncEngine = new NearableCloudSyncEngine(context, configurableDevice);
                bundle.propertyDescriptors = NearablePropertyDescriptors.propertyDescriptorList;
                return bundle;

            case CHARACTERISTIC:
                bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.CHARACTERISTIC;
                bundle.protocol = new CharacteristicsProtocol();
                // This authenticator takes a MAC address rebuilt from the device id's bytes rather
                // than the DeviceId itself.
                bundle.authenticator = new ClassicAuthenticator(context, MacAddress.fromBytes(deviceId.toBytes()));
                bundle.firmwareUpdater = new BeaconOtaAdapter(context);
                bundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, configurableDevice, InternalEstimoteCloud.getInstance());
                bundle.propertyDescriptors = CharacteristicsPropertyDescriptors.descriptors;
                return bundle;

            // Reached only for UNKNOWN, so the bundle carries just its type.
            default:
                bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.UNKNOWN;
                return bundle;
        }
    }

}
