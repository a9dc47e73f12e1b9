/*
 * Runs one Bluetooth connection attempt to a configurable device and turns the outcome into
 * ConnectionCallback events, leaving the steps after a usable link to subclasses. connect needs a
 * registered callback, opens a BlueRock connection with the 40-second timeout, and on success
 * posts protocol detection to the handler's thread. Detection passes only when services are
 * non-empty, a known protocol is found and it accepts the services; then onBluetoothConnected
 * runs. Otherwise services are refreshed once, and a later failure reports an error and closes the
 * link. The didRefresh flag is state shared between attempts and limits each instance to that
 * single refresh.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.bluerock.BlueRockDevice;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;

import java.util.List;

abstract class BasicConnectionStrategy implements ConnectionStrategy {

    /** Time to connection attempt timeout. */
    protected static final int CONNECTION_TIMEOUT_SEC = 40;

    /** Context used to create the BlueRock connection. */
    protected final Context context;

    /** Device to be connected. */
    protected final BlueRockDevice blueRockDevice;

    /** Protocol bundles selection procedure. */
    protected final ProtocolSelector protocolSelector;

    /** Currently configurable device. */
    protected ConfigurableDevice configurableDevice;

    /** Added {@link ConnectionStrategy.ConnectionCallback} */
    protected ConnectionCallback callback;

    /** Connected BlueRock object. */
    protected BlueRock blueRock;

    /** Used to post callback notifications on the thread that created this strategy. */
    protected Handler handler;

    /**
     * Set when the one allowed refresh is requested and never reset, so a strategy instance
     * refreshes services at most once.
     */
    private boolean didRefresh;

    public BasicConnectionStrategy(Context context, ConfigurableDevice device, ProtocolSelector selector, BlueRockDevice blueDevice) {
        this.context = context;
        this.blueRockDevice = blueDevice;
        this.protocolSelector = selector;
        this.configurableDevice = device;
        // A Handler built without a Looper argument binds to the current thread's Looper, so the
        // constructor must run on a thread that has one or Android throws.
        handler = new Handler();
    }

    @Override
    public void connect() {
        // Checked here because the BlueRock callbacks below call methods on callback without
        // testing it for null.
        Preconditions.checkNotNull(callback, "Connection callback cannot be null.");
        L.d("Connecting to bluetooth device");
        blueRock = new BlueRock(context, blueRockDevice, createBlueRockCallback());
        blueRock.setConnectionTimeoutSec(CONNECTION_TIMEOUT_SEC);
        blueRock.connect();
    }

    @Override
    public void registerCallback(ConnectionCallback connectionCallback) {
        Preconditions.checkNotNull(connectionCallback, "Connection callback cannot be null.");
        callback = connectionCallback;
    }

    protected BlueRock.ConnectionCallback createBlueRockCallback() {
        return new BlueRock.ConnectionCallback() {
            @Override
            public void onConnected(final List<BluetoothGattService> services) {
                // Only a successful connection is moved to the handler's thread; errors and
                // disconnections below reach the callback directly on whatever thread BlueRock
                // calls them from.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        discoverProtocol(configurableDevice.deviceId, services);
                    }
                });
            }

            @Override
            public void onConnectionError(GattError gattError, String errorMsg) {
                callback.onError(new DeviceConnectionException(errorMsg));
            }

            @Override
            public void onDisconnected() {
                callback.onDisconnected();
            }
        };
    }

    private void discoverProtocol(DeviceId deviceId, List<BluetoothGattService> services) {
        L.d("Discovering protocol");
        // Thanks to short-circuit evaluation, processServices runs only when services are
        // non-empty and a known protocol was detected. Trace: first attempt with no services
        // leaves didRefresh false and blueRock set, so refreshServices runs; if discovery runs
        // again and still fails, didRefresh is true and the failure is reported.
        ProtocolSelector.ProtocolBundle protocolBundle = protocolSelector.detectProtocol(deviceId, configurableDevice, services);
        if (!services.isEmpty() && protocolBundle != null && protocolBundle.protocolType != ProtocolSelector.ProtocolType.UNKNOWN
                && protocolBundle.protocol.processServices(blueRock, services)) {
            onBluetoothConnected(protocolBundle);
        } else if (didRefresh || blueRock == null) {
            notifyFailedConnection(protocolBundle);
        } else {
            refreshServices();
        }
    }

    private void notifyFailedConnection(ProtocolSelector.ProtocolBundle protocolBundle) {
        // A known protocol that rejected the services gives the processing error; a null or
        // UNKNOWN bundle gives the detection error. The link is closed in both cases after the
        // callback is told.
        if (protocolBundle != null && protocolBundle.protocolType != ProtocolSelector.ProtocolType.UNKNOWN) {
            L.e("Unable to process BLE GATT services");
            callback.onError(new DeviceConnectionException("Unable to process BLE GATT services"));
        } else {
            L.e("Unable to detect protocol");
            callback.onError(new DeviceConnectionException("Unable to detect protocol"));
        }

        if (blueRock != null) {
            blueRock.close();
        }
    }

    private void refreshServices() {
        L.i("Refreshing BLE services");
        didRefresh = true;
        blueRock.refresh();
    }

    /**
     * Called on the handler's thread once a known protocol has accepted the discovered services.
     */
    abstract void onBluetoothConnected(ProtocolSelector.ProtocolBundle protocolBundle);
}
