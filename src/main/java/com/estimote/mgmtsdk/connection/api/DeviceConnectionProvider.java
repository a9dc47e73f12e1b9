/*
 * Binds to DeviceConnectionProviderService and hands out DeviceConnection objects per device,
 * caching them in two maps. One map holds ordinary connections and the other holds storage-read
 * connections, requested from the service with flag false or true. connectToService must be called
 * before either getter, which otherwise fails its precondition. A getter can still return null
 * until the asynchronous onServiceConnected has stored the binder. destroy() unbinds and destroys
 * every cached connection.
 */
package com.estimote.mgmtsdk.connection.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionProviderService;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceConnectionProvider {

  /**
   * Assigned when the bind is requested, not when the service connects, so a non-null value only
   * shows that connectToService ran.
   */
  private ServiceConnection serviceConnection;
  /**
   * Null until onServiceConnected runs.
   */
  private DeviceConnectionProviderService.DeviceConnectionBinder binder;
  private final Context context;
  /**
   * Keys are devices, so their equals and hashCode decide whether a connection is reused.
   * Insertion order sets the order in which destroy() tears connections down.
   */
  private final Map<ConfigurableDevice, DeviceConnection> connections =
      new LinkedHashMap<ConfigurableDevice, DeviceConnection>();
  private final Map<ConfigurableDevice, DeviceConnection> storageReadConnections =
      new LinkedHashMap<ConfigurableDevice, DeviceConnection>();

  public DeviceConnectionProvider(Context context) {
    this.context = context;
  }

  public void connectToService(final ConnectionProviderCallback callback) {
    Intent i = new Intent(context, DeviceConnectionProviderService.class);
    // The listener is stored in serviceConnection as part of the bindService call, so that
    // destroy() can unbind it later.
    context.bindService(i, serviceConnection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder service) {
        binder = ((DeviceConnectionProviderService.DeviceConnectionBinder) service);
        callback.onConnectedToService();
      }

      // A service disconnect leaves the binder and the cached connections as they are.
      @Override public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
  }


  public DeviceConnection getConnection(ConfigurableDevice device) {
    Preconditions.checkNotNull(device, "ConfigurableDevice cannot be null");
    Preconditions.checkNotNull(serviceConnection, "Not connected to service.");

    DeviceConnection connection = this.connections.get(device);

    // The binder is asked only on a cache miss. A null result is not cached, so the next call asks
    // again.
    if (binder != null && connection == null) {
      connection = binder.getDeviceConnection(device, false);
      if (connection != null) {
        connections.put(device, connection);
      }
    }

    return connection;
  }

  public DeviceConnection getConnectionForStorageRead(ConfigurableDevice device) {
    Preconditions.checkNotNull(device, "ConfigurableDevice cannot be null");
    Preconditions.checkNotNull(serviceConnection, "Not connected to service.");

    // Cached apart from getConnection's, so each call gives a connection of its own kind.
    DeviceConnection connection = this.storageReadConnections.get(device);

    if (binder != null && connection == null) {
      connection = binder.getDeviceConnection(device, true);
      if (connection != null) {
        storageReadConnections.put(device, connection);
      }
    }

    return connection;
  }

  /**
   * Unbinds first, then destroys ordinary connections before storage-read ones, and finally
   * empties both caches.
   */
  public void destroy() {
    if (serviceConnection != null) {
      context.unbindService(serviceConnection);
    }
    for (DeviceConnection connection : connections.values()) {
      connection.destroy();
    }
    for (DeviceConnection connection : storageReadConnections.values()) {
      connection.destroy();
    }
    connections.clear();
    storageReadConnections.clear();
  }

  public interface ConnectionProviderCallback {

    public void onConnectedToService();
  }

}
