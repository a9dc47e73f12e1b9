/*
 * Binds to DeviceConnectionProviderService and hands out one cached DeviceConnection per
 * ConfigurableDevice. connectToService must come first: without it getConnection fails its
 * precondition check, and until onServiceConnected delivers the binder, getConnection returns only
 * connections that are already cached. destroy unbinds and destroys every cached connection.
 */
package com.estimote.sdk.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.estimote.sdk.connection.internal.DeviceConnectionProviderService;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.internal.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceConnectionProvider {

    private final Context context;

    /**
     * Caches connections keyed by device equality; insertion order sets the order in which destroy
     * tears them down.
     */
    private final Map<ConfigurableDevice, DeviceConnection> connections = new LinkedHashMap<>();

    private ServiceConnection serviceConnection;
    private DeviceConnectionProviderService.DeviceConnectionBinder binder;

    public DeviceConnectionProvider(final Context context) {
        this.context = context;
    }

    public void connectToService(final ConnectionProviderCallback callback) {
        final Intent connectionProviderService =
                new Intent(context, DeviceConnectionProviderService.class);
        // serviceConnection is assigned while the bindService arguments are evaluated, so it is
        // set even if binding later fails; BIND_AUTO_CREATE starts the service if needed.
        context.bindService(connectionProviderService, serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Casts the returned binder to the service's own binder type.
                binder = (DeviceConnectionProviderService.DeviceConnectionBinder) iBinder;
                callback.onConnectedToService();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
    }

    public DeviceConnection getConnection(final ConfigurableDevice device) {
        Preconditions.checkNotNull(device, "ConfigurableDevice cannot be null");
        // Checks only that binding was requested, not that the binder has arrived; before arrival
        // an uncached device yields null.
        Preconditions.checkNotNull(serviceConnection, "Not connected to service.");

        DeviceConnection deviceConnection = connections.get(device);

        // Only non-null results are cached, so a device for which the binder returned null is
        // asked for again on the next call.
        if (binder != null && deviceConnection == null) {
            deviceConnection = binder.getDeviceConnection(device);
            if (deviceConnection != null) {
                connections.put(device, deviceConnection);
            }
        }

        return deviceConnection;
    }

    /**
     * Unbinds from the service and destroys all obtained {@link DeviceConnection}s.
     */
    public void destroy() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        for (final DeviceConnection connection : connections.values()) {
            connection.destroy();
        }
        // Cleared so that later calls fetch fresh connections from the binder, which this method
        // does not reset.
        connections.clear();
    }

    public interface ConnectionProviderCallback {
        void onConnectedToService();
    }

}
