/*
 * Picks one of three device protocols from the GATT services a connected device exposes, and
 * builds a matching ProtocolBundle of protocol, authenticator, firmware updater, cloud sync engine
 * and property descriptors. detectProtocol checks the services in a fixed order and hands the
 * chosen type to createProtocolBundle. createProtocolBundle creates new protocol, authenticator,
 * updater and sync objects on every call. The bundle's getDescriptorsForVersion later narrows its
 * descriptor list to what a given firmware version and the chosen protocol support.
 */
package com.estimote.sdk.connection.internal.protocols;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceCloudSyncEngine;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.FirmwareUpdater;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.dfu.DeviceFirmwareUpdaterAdapter;
import com.estimote.sdk.connection.internal.protocols.characteristic.BeaconOtaAdapter;
import com.estimote.sdk.connection.internal.protocols.characteristic.CharacteristicsPropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.characteristic.CharacteristicsProtocol;
import com.estimote.sdk.connection.internal.protocols.characteristic.ClassicAuthenticator;
import com.estimote.sdk.connection.internal.protocols.nearables.NearableCloudSyncEngine;
import com.estimote.sdk.connection.internal.protocols.nearables.NearablePropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.nearables.NearablesAuthenticator;
import com.estimote.sdk.connection.internal.protocols.nearables.NearablesProtocol;
import com.estimote.sdk.connection.internal.protocols.packet.NearableFirmwareUpdater;
import com.estimote.sdk.connection.internal.protocols.packet.PacketAuthenticator;
import com.estimote.sdk.connection.internal.protocols.packet.PacketPropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.packet.PacketProtocol;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth GATT classes used here were added in Android API level 18; the annotation tells
 * lint that this class targets that level.
 */
@TargetApi(18)
public class ProtocolSelector {

    public enum ProtocolType {
        NEARABLE,
        CHARACTERISTIC,
        PACKET,
        UNKNOWN
    }

    /**
     * Plain holder filled by createProtocolBundle; for UNKNOWN only protocolType is set and every
     * other field stays null.
     */
    public static class ProtocolBundle {
        public ProtocolType protocolType;
        public Protocol protocol;
        public DeviceAuthenticator authenticator;
        public FirmwareUpdater firmwareUpdater;
        public CloudSyncEngine cloudSyncEngine;
        public List<PropertyDescriptor> propertyDescriptors;

        /**
         * Keeps a descriptor only when the version is at or past its availableFrom and the
         * protocol reports its property as available, keyed by setting id, so if two descriptors
         * share an id the later one wins. For example, a descriptor with availableFrom 4.0 is
         * dropped for version 3.2 because compareTo returns a negative value. An empty descriptor
         * list gives an empty map.
         */
        public Map<SettingId, PropertyDescriptor> getDescriptorsForVersion(Version version) {
            Map<SettingId, PropertyDescriptor> filteredDescriptors = new HashMap<>();
            for(PropertyDescriptor descriptor : propertyDescriptors) {
                if(version.compareTo(descriptor.availableFrom) >= 0) {
                    if(protocol.isAvailable(descriptor.propertyId)) {
                        filteredDescriptors.put(descriptor.id, descriptor);
                    }
                }
            }
            return filteredDescriptors;
        }
    }

    /**
     * Nearables:
     * UUID for nearables presence
     */
    private static final UUID NEARABLES_GENERIC_SERVICE = UUID.fromString("B9405000-F5F8-466E-AFF9-25556B57FE6D");

    /**
     * Estimote packet protocol:
     * UUID for Estimote packet communication service
     * UUID for reading from packet characteristic
     * UUID for writing to packet characteristic
     */
    private static final UUID ESTIMOTE_PACKET_SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
    /**
     * The packet service must contain both the read and the write characteristic for the packet
     * protocol to be chosen.
     */
    private static final UUID READ_CHAR_UUID = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");

    /**
     * Handed to those bundle components created in createProtocolBundle that take a Context.
     */
    private Context context;

    public ProtocolSelector(Context context) {
        this.context = context;
    }

    /**
     * Linear search that returns the first service with a matching UUID, or null when none
     * matches, including for an empty list.
     */
    private BluetoothGattService getService(List<BluetoothGattService> services, UUID uuid) {
        for(BluetoothGattService service : services) {
            if(service.getUuid().equals(uuid))
                return service;
        }
        return null;
    }

    /**
     * Order matters. The packet protocol wins only when the packet service has both
     * characteristics and there is no auth service, so a device exposing both packet and auth
     * services falls through to the later checks. Next, the nearables presence service selects
     * NEARABLE, and then either the Estimote or the OTA service selects CHARACTERISTIC. When
     * nothing matches, the method returns null rather than an UNKNOWN bundle.
     */
    public ProtocolBundle detectProtocol(DeviceId deviceId, ConfigurableDevice device, List<BluetoothGattService> services) {
        BluetoothGattService authService = getService(services, EstimoteUuid.AUTH_SERVICE);
        BluetoothGattService packetService = getService(services, ESTIMOTE_PACKET_SERVICE);

        if(packetService != null &&
                packetService.getCharacteristic(WRITE_CHAR_UUID) != null &&
                packetService.getCharacteristic(READ_CHAR_UUID) != null &&
                authService == null) {
            return createProtocolBundle(deviceId, device, ProtocolType.PACKET);
        }

        BluetoothGattService presenceService = getService(services, NEARABLES_GENERIC_SERVICE);
        if (presenceService != null) {
            return createProtocolBundle(deviceId, device, ProtocolType.NEARABLE);
        }

        BluetoothGattService estimoteService = getService(services, EstimoteUuid.ESTIMOTE_SERVICE);
        BluetoothGattService otaService = getService(services, EstimoteUuid.OTA_SERVICE);
        if(estimoteService != null || otaService != null) {
            return createProtocolBundle(deviceId, device, ProtocolType.CHARACTERISTIC);
        }

        return null;
    }

    /**
     * Each call builds fresh components, while the descriptor lists are each protocol family's
     * static lists. The default branch is not reached from detectProtocol, which passes only the
     * three known types.
     */
    private ProtocolBundle createProtocolBundle(DeviceId deviceId, ConfigurableDevice device, ProtocolType protocolType) {
        switch (protocolType) {
            case NEARABLE: {
                ProtocolBundle bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.NEARABLE;
                bundle.protocol = new NearablesProtocol();
                bundle.authenticator = new NearablesAuthenticator(context, deviceId);
                bundle.firmwareUpdater = new NearableFirmwareUpdater(context);
                bundle.cloudSyncEngine = new NearableCloudSyncEngine(context, device);
                bundle.propertyDescriptors = NearablePropertyDescriptors.propertyDescriptorList;
                return bundle;
            }
            case CHARACTERISTIC: {
                ProtocolBundle bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.CHARACTERISTIC;
                bundle.protocol = new CharacteristicsProtocol();
                // The classic authenticator takes a MAC address, so the device id's bytes are read
                // back as one.
                bundle.authenticator = new ClassicAuthenticator(context, MacAddress.fromBytes(deviceId.toBytes()));
                bundle.firmwareUpdater = new BeaconOtaAdapter(context);
                // Characteristic and packet bundles both sync through the shared
                // InternalEstimoteCloud instance, while the nearable engine gets only the context
                // and the device.
                bundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, device, InternalEstimoteCloud.getInstance());
                bundle.propertyDescriptors = CharacteristicsPropertyDescriptors.descriptors;
                return bundle;
            }
            case PACKET: {
                ProtocolBundle bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.PACKET;
                bundle.protocol = new PacketProtocol();
                // Unlike the other two authenticators, the packet one receives only the device id
                // and no Context.
                bundle.authenticator = new PacketAuthenticator(deviceId);
                bundle.firmwareUpdater = new DeviceFirmwareUpdaterAdapter(context);
                bundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, device, InternalEstimoteCloud.getInstance());
                bundle.propertyDescriptors = PacketPropertyDescriptors.propertyDescriptorList;
                return bundle;
            }
            default: {
                ProtocolBundle bundle = new ProtocolBundle();
                bundle.protocolType = ProtocolType.UNKNOWN;
                return bundle;
            }
        }
    }
}
