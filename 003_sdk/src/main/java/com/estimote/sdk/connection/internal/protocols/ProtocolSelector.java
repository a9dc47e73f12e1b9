/*
 * Picks one of three device protocols from the GATT services a connected device offers, and builds
 * the matching set of helper objects. detectProtocol tests the service list in a fixed order:
 * packet, then nearable, then characteristic. The first match wins, and null means none matched.
 * createProtocolBundle then fills a ProtocolBundle with a protocol, an authenticator, a firmware
 * updater, a cloud sync engine and a property descriptor list for that type, all built with the
 * Context given to the constructor.
 */
package com.estimote.sdk.connection.internal.protocols;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceCloudSyncEngine;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.FirmwareUpdater;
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

import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class ProtocolSelector {
  private enum ProtocolType {
    NEARABLE,
    CHARACTERISTIC,
    PACKET
  }

  /**
   * A plain holder, and each case in createProtocolBundle sets all five fields.
   */
  public static class ProtocolBundle {
    public Protocol protocol;
    public DeviceAuthenticator authenticator;
    public FirmwareUpdater firmwareUpdater;
    public CloudSyncEngine cloudSyncEngine;
    public List<PropertyDescriptor> propertyDescriptors;
  }

  /**
   * Service and characteristic UUIDs that detectProtocol looks for, besides those in EstimoteUuid.
   */
  private static final UUID NEARABLES_GENERIC_SERVICE = UUID.fromString("B9405000-F5F8-466E-AFF9-25556B57FE6D");
  private static final UUID ESTIMOTE_PACKET_SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
  private static final UUID READ_CHAR_UUID = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");
  private static final UUID WRITE_CHAR_UUID = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");

  private Context context;

  public ProtocolSelector(Context context) {
    this.context = context;
  }

  /**
   * Returns the first service in list order with the given UUID, or null when there is none,
   * including for an empty list.
   */
  private BluetoothGattService getService(List<BluetoothGattService> services, UUID uuid) {
    for (BluetoothGattService service : services) {
      if (service.getUuid().equals(uuid)) {
        return service;
      }
    }

    return null;
  }

  public ProtocolBundle detectProtocol(Device device, ConfigurableDevice configurableDevice, List<BluetoothGattService> services) {
    BluetoothGattService authServiceCandidate = getService(services, EstimoteUuid.AUTH_SERVICE);
    BluetoothGattService estimotePacketCandidate = getService(services, ESTIMOTE_PACKET_SERVICE);

    // The packet protocol is chosen only when its service has both the write and read
    // characteristics and there is no auth service. A device that has the packet service and the
    // auth service falls through to the checks below.
    if (estimotePacketCandidate != null &&
        estimotePacketCandidate.getCharacteristic(WRITE_CHAR_UUID) != null &&
        estimotePacketCandidate.getCharacteristic(READ_CHAR_UUID) != null &&
        authServiceCandidate == null)
    {
      return createProtocolBundle(device, configurableDevice, ProtocolType.PACKET);
    }

    // Tested before the characteristic protocol, so a device with both the nearables service and
    // the Estimote service is treated as a nearable.
    BluetoothGattService estimoteNearablesCandidate = getService(services, NEARABLES_GENERIC_SERVICE);
    if (estimoteNearablesCandidate != null) {
      return createProtocolBundle(device, configurableDevice, ProtocolType.NEARABLE);
    }

    BluetoothGattService estimoteCandidate = getService(services, EstimoteUuid.ESTIMOTE_SERVICE);
    BluetoothGattService otaBeaconCandidate = getService(services, EstimoteUuid.OTA_SERVICE);
    // Either service is enough, so a device with only the OTA service still gets the
    // characteristic protocol.
    if (estimoteCandidate != null || otaBeaconCandidate != null) {
      return createProtocolBundle(device, configurableDevice, ProtocolType.CHARACTERISTIC);
    }
    // Callers must handle null here when the device exposes none of the known services.
    return null;
  }

  private ProtocolBundle createProtocolBundle(Device device, ConfigurableDevice configurableDevice, ProtocolType protocolType) {
    switch (protocolType) {
      case NEARABLE:
        ProtocolBundle nearableBundle = new ProtocolBundle();
        nearableBundle.protocol = new NearablesProtocol();
        // The nearable authenticator takes the raw identifier, while the characteristic case below
        // turns the identifier's bytes into a MacAddress first.
        nearableBundle.authenticator = new NearablesAuthenticator(context, device.identifier);
        nearableBundle.firmwareUpdater = new NearableFirmwareUpdater(context);
        nearableBundle.cloudSyncEngine = new NearableCloudSyncEngine(context, configurableDevice);
        // Assigns the shared static list itself, so every bundle of this type refers to the same
        // list object.
        nearableBundle.propertyDescriptors = NearablePropertyDescriptors.propertyDescriptorList;

        return nearableBundle;
      case CHARACTERISTIC:
        ProtocolBundle characteristicBundle = new ProtocolBundle();
        characteristicBundle.protocol = new CharacteristicsProtocol();
        characteristicBundle.authenticator = new ClassicAuthenticator(context, MacAddress.fromBytes(device.identifier.toBytes()));
        characteristicBundle.firmwareUpdater = new BeaconOtaAdapter(context);
        // The characteristic and packet protocols both use DeviceCloudSyncEngine, and only
        // nearables have their own engine.
        characteristicBundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, configurableDevice);
        characteristicBundle.propertyDescriptors = CharacteristicsPropertyDescriptors.descriptors;

        return characteristicBundle;
      case PACKET:
        ProtocolBundle packetBundle = new ProtocolBundle();
        packetBundle.protocol = new PacketProtocol();
        packetBundle.authenticator = new PacketAuthenticator(device.identifier);
        packetBundle.firmwareUpdater = new DeviceFirmwareUpdaterAdapter(context);
        packetBundle.cloudSyncEngine = new DeviceCloudSyncEngine(context, configurableDevice);
        packetBundle.propertyDescriptors = PacketPropertyDescriptors.propertyDescriptorList;

        return packetBundle;
      // Not reached with the current enum, since each of its three values has a case.
      default:
        return null;
    }
  }
}
