/*
 * Bound Android Service that hands out DeviceConnection objects backed by pooled
 * DeviceConnectionInternal instances, one per device in each of two pools. Full connections use
 * FullConnectionStrategy, with cloud verification, authentication and cloud sync; read-only ones
 * use NoAuthorisationConnectionStrategy. Each binder call wraps the pooled connection in a new
 * DeviceConnectionInternalLink and DeviceSettingBuilder, so several clients share one underlying
 * connection. On destroy all pooled connections are closed and both pools are emptied.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.estimote.coresdk.connection.bluerock.BlueRockDevice;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that provides DeviceConnection instances.
 */
public class DeviceConnectionProviderService extends Service {

    public class DeviceConnectionBinder extends Binder {

        /**
         * Each call creates a new link, whose constructor calls linkAdded on the shared internal
         * connection, even when that connection came from the pool.
         */
        public DeviceConnection getDeviceConnection(ConfigurableDevice device, boolean readOnly) {
            DeviceConnectionInternal connectionInternal = getDeviceConnectionInternal(device, readOnly);
            if (connectionInternal == null) {
                return null;
            }
            DeviceConnectionInternalLink connectionLink = new DeviceConnectionInternalLink(connectionInternal);
            DeviceSettingBuilder dsb = new DeviceSettingBuilder(connectionLink);
            return new DeviceConnection(dsb);
        }
    }

    /**
     * Two device objects reach the same pooled connection only if ConfigurableDevice's equals and
     * hashCode treat them as equal.
     */
    public final Map<ConfigurableDevice, DeviceConnectionInternal> connections = new HashMap<>();
    private final Map<ConfigurableDevice, DeviceConnectionInternal> storageReadConnections = new HashMap<>();


    /**
     * The strategy and the internal connection refer to each other: the strategy reads and writes
     * settings through dci during setup, and dci receives the strategy via setConnectionStrategy.
     * Each connection gets its own ProtocolSelector and a BlueRockDevice for the device's MAC
     * address.
     */
    private DeviceConnectionInternal createInternalConnection(ConfigurableDevice device) {
        DeviceConnectionInternal dci = new DeviceConnectionInternal(device);
        FullConnectionStrategy strategy = new FullConnectionStrategy(this,
                device, new ProtocolSelector(this), new BlueRockDevice(this, device.macAddress), new DeviceVerifier(), dci);
        dci.setConnectionStrategy(strategy);
        return dci;
    }

    /**
     * Same wiring as the full connection but without a DeviceVerifier, so no cloud lookup happens
     * before connecting.
     */
    private DeviceConnectionInternal createInternalConnectionForStorageRead(ConfigurableDevice device) {
        DeviceConnectionInternal dci = new DeviceConnectionInternal(device);
        NoAuthorisationConnectionStrategy strategy = new NoAuthorisationConnectionStrategy(this,
                device, new ProtocolSelector(this), new BlueRockDevice(this, device.macAddress), dci);
        dci.setConnectionStrategy(strategy);
        return dci;
    }

    /**
     * Returns {@link DeviceConnectionInternal} if exists one in the pool or create
     * a new one if needed.
     *
     * @param device Device for which connection should be produced.
     * @param readOnly Whether a new connection should skip authorisation and cloud synchronisation.
     * @return Connection to a target device.
     */
    private DeviceConnectionInternal getDeviceConnectionInternal(ConfigurableDevice device, boolean readOnly) {
        // Read-only connections have a pool of their own, so neither kind is handed out as the other.
        Map<ConfigurableDevice, DeviceConnectionInternal> pool = readOnly ? storageReadConnections : connections;
        // Example: a first read-only request for a device finds nothing, creates and stores a
        // connection; a second read-only request returns that same instance, while a full request
        // for the same device creates a separate one.
        DeviceConnectionInternal connectionInternal = pool.get(device);
        if (connectionInternal == null) {
            if (readOnly) {
                connectionInternal = createInternalConnectionForStorageRead(device);
            } else {
                connectionInternal = createInternalConnection(device);
            }
            if (connectionInternal != null) {
                pool.put(device, connectionInternal);
            }
        }
        return connectionInternal;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DeviceConnectionBinder();
    }

    @Override
    public void onDestroy() {
        // Each pooled connection is closed before the maps are cleared, so none is dropped while
        // still open.
        for (DeviceConnectionInternal connection : connections.values()) {
            connection.close();
        }
        for (DeviceConnectionInternal connection : storageReadConnections.values()) {
            connection.close();
        }
        connections.clear();
        storageReadConnections.clear();
        super.onDestroy();
    }
}
