/*
 * Android bound service that hands out DeviceConnection objects while keeping one
 * DeviceConnectionInternal per ConfigurableDevice in a map that every binder shares. A client
 * binds, then calls getDeviceConnection. That call looks up the cached internal connection or
 * creates one according to the device type, then wraps it in a new link, a setting builder and a
 * DeviceConnection. Repeated calls for the same device get separate links over the same internal
 * connection. When the service is destroyed, it closes every cached connection and empties the
 * map.
 */
package com.estimote.sdk.connection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.dfu.DeviceFirmwareUpdaterAdapter;
import com.estimote.sdk.connection.internal.protocols.characteristic.BeaconOtaAdapter;
import com.estimote.sdk.connection.internal.protocols.characteristic.CharacteristicsPropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.characteristic.CharacteristicsProtocol;
import com.estimote.sdk.connection.internal.protocols.characteristic.ClassicAuthenticator;
import com.estimote.sdk.connection.internal.protocols.characteristic.NoCloudAuthenticator;
import com.estimote.sdk.connection.internal.protocols.nearables.NearablePropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.nearables.NearablesProtocol;
import com.estimote.sdk.connection.internal.protocols.packet.NearableFirmwareUpdater;
import com.estimote.sdk.connection.internal.protocols.packet.PacketAuthenticator;
import com.estimote.sdk.connection.internal.protocols.packet.PacketPropertyDescriptors;
import com.estimote.sdk.connection.internal.protocols.packet.PacketProtocol;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceConnectionProviderService extends Service {

  /**
   * Keyed by ConfigurableDevice through its equals and hashCode. It holds only types for which
   * createInternalConnection returned non-null.
   */
  public final Map<ConfigurableDevice, DeviceConnectionInternal> connections = new HashMap<>();

  public class DeviceConnectionBinder extends Binder {
    /**
     * Returns null for device types without an internal connection. Otherwise every call builds a
     * fresh link, which runs linkAdded on the shared internal connection.
     */
    public DeviceConnection getDeviceConnection(ConfigurableDevice device) {
      DeviceConnectionInternal deviceConnectionInternal = getDeviceConnectionInternal(device);
      if (deviceConnectionInternal == null) return null;

      DeviceConnectionInternalLink link = new DeviceConnectionInternalLink(deviceConnectionInternal);
      DeviceSettingBuilder builder = new DeviceSettingBuilder(link);
      DeviceConnection deviceConnection = new DeviceConnection(builder);
      return deviceConnection;
    }
  }

  /**
   * The device type selects the protocol, authenticator, firmware updater and property descriptor
   * list. The BLE device wrapper is always built from the MAC address.
   */
  private DeviceConnectionInternal createInternalConnection(
      ConfigurableDevice device, CloudSyncEngine syncEngine) {
    BlueRockDevice blueRockDevice = new BlueRockDevice(this, device.macAddress);

    switch (device.type) {
      case LOCATION_BEACON:
        return new DeviceConnectionInternal(
            this,
            device,
            blueRockDevice,
            new PacketProtocol(),
            new PacketAuthenticator(device.deviceId),
            new DeviceFirmwareUpdaterAdapter(this),
            PacketPropertyDescriptors.propertyDescriptorList,
            syncEngine);

      case PROXIMITY_BEACON:
        return new DeviceConnectionInternal(
            this,
            device,
            blueRockDevice,
            new CharacteristicsProtocol(),
            new ClassicAuthenticator(this, device.macAddress),
            new BeaconOtaAdapter(this),
            CharacteristicsPropertyDescriptors.descriptors,
            syncEngine);

      // Because null is returned, getDeviceConnection yields null for this type and nothing is
      // cached, so every request builds a new instance and sync engine again.
      case NEARABLE:
        // nearable connections are constructed but not handed out
        new DeviceConnectionInternal(
            this,
            device,
            blueRockDevice,
            new NearablesProtocol(),
            new NoCloudAuthenticator(this, device.macAddress, true),
            new NearableFirmwareUpdater(this),
            NearablePropertyDescriptors.propertyDescriptorList,
            syncEngine);
        return null;

      // Unknown types yield null, which is neither cached nor wrapped.
      default:
        return null;
    }
  }

  /**
   * Lazy creation with caching. For example, the first call for device X builds a CloudSyncEngine
   * and a connection and stores them, and a second call returns the stored one. A null result is
   * not stored, so later calls try to create it again.
   */
  private DeviceConnectionInternal getDeviceConnectionInternal(ConfigurableDevice device) {
    DeviceConnectionInternal dci = connections.get(device);
    if (dci == null) {
      dci = createInternalConnection(device, new CloudSyncEngine(this, device));
      if (dci != null) {
        connections.put(device, dci);
      }
    }
    return dci;
  }

  /**
   * Each bind gets a new binder, but all binders read and fill the same connections map.
   */
  @Override public IBinder onBind(Intent intent) {
    return new DeviceConnectionBinder();
  }

  /**
   * Closes each cached connection before clearing the map, so none is dropped while still open.
   */
  @Override public void onDestroy() {
    for (DeviceConnectionInternal dci : connections.values()) {
      dci.close();
    }
    connections.clear();
    super.onDestroy();
  }

}
