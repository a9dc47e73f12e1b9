/*
 * Manages one GATT connection to a BLE device: connecting, discovering services, and running a
 * serial queue of reads, writes, descriptor writes and MTU requests. connect arms a timeout and
 * opens GATT. Link-up starts service discovery, and the device counts as connected only when
 * discovery succeeds; on the generic error status, recovery closes and reopens GATT instead.
 * Operations are queued only while CONNECTED, and driveQueue keeps at most one of them in flight,
 * advanced by each GATT completion callback. Notifications go to callbacks stored per
 * characteristic UUID, and RSSI reads share one pending callback list with a timeout.
 */
package com.estimote.coresdk.connection.bluerock;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.LinkedMultimap;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.gatt.GattCharacteristicReadOperation;
import com.estimote.coresdk.connection.gatt.GattCharacteristicWriteOperation;
import com.estimote.coresdk.connection.gatt.GattDescriptorReadOperation;
import com.estimote.coresdk.connection.gatt.GattDescriptorWriteOperation;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.connection.gatt.GattOperation;
import com.estimote.coresdk.connection.gatt.GattRequestMtuOperation;
import com.estimote.coresdk.connection.utils.RecoveryHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlueRock {

    /**
     * Reported as the MTU below Lollipop, where no request is sent to the device.
     */
    private static final int STANDARD_MTU = 20;

    // Generic, unspecified GATT connection error; triggers recovery.
    private static final int GATT_ERROR = 133;

    /**
     * Used by connect unless setConnectionTimeoutSec is called before it.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_SEC = 40;

    private final Context context;
    private final BlueRockDevice device;
    private final ConnectionCallback callback;

    /**
     * Null until the first successful discovery; replaced on each later discovery, including one
     * started by refresh.
     */
    public List<BluetoothGattService> services;

    enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    private BluetoothGatt gatt;
    /**
     * Becomes CONNECTED only after service discovery succeeds, not at link-up, so queued
     * operations cannot start before services are known.
     */
    private State state;

    private int connectionTimeoutSec = DEFAULT_CONNECTION_TIMEOUT_SEC;

    private final Handler handler;
    private final Runnable timeoutRunnable;

    private final RecoveryHelper recoveryHelper;

    private final ConcurrentLinkedQueue<GattOperation> queue;
    /**
     * The single in-flight slot; the typed completion callbacks cast it to the operation type they
     * expect.
     */
    private GattOperation currentOperation;

    /**
     * Several callbacks may share one UUID; entries survive closeInternal and are dropped only by
     * disableAllNotifications.
     */
    private LinkedMultimap<UUID, OperationCallback<BluetoothGattCharacteristic>> notifyCallbacks;

    /**
     * Callers waiting on the current RSSI read; one device read answers all of them.
     */
    private final List<RssiCallback> rssiCallbacks;
    private Runnable rssiTimeoutRunnable;

    private long connStart;

    public interface OperationCallback<T> {
        void onSuccess(T result);
        void onFailure(GattError errorCode, int gattStatus);
    }

    public interface MtuCallback {
        void onSuccess(int mtu);
        void onFailure(int status);
    }

    public interface RssiCallback {
        void onSuccess(int rssi);
        void onFailure();
    }

    public interface ConnectionCallback {
        void onConnected(List<BluetoothGattService> services);
        void onConnectionError(GattError errorCode, String errorMsg);
        void onDisconnected();
    }

    public BlueRock(Context context, BlueRockDevice device, ConnectionCallback callback) {
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.state = State.DISCONNECTED;
        // Timeouts run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.timeoutRunnable = createTimeoutRunnable();
        this.queue = new ConcurrentLinkedQueue<>();
        this.notifyCallbacks = new LinkedMultimap<>();
        // Recovery reopens GATT without re-arming the connect timeout, so the timeout posted by
        // connect still bounds the whole attempt.
        this.recoveryHelper = new RecoveryHelper(context, new RecoveryHelper.RecoveryListener() {
            @Override
            public void recoveryFinished() {
                // refreshDeviceCache catches the exception thrown when gatt is null and returns
                // false, so this call needs no null check.
                refreshDeviceCache(gatt);
                if (gatt != null) {
                    try {
                        gatt.close();
                    } catch (Exception e) {
                        L.wtf("Exception during recovery (when closing GATT connection", e);
                    }
                }
                gatt = null;
                connectInternal();
            }
        });
        this.rssiCallbacks = new ArrayList<>();
    }

    public boolean isConnected() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int deviceState = bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT);
        // Both checks are needed: during service discovery the system already reports connected
        // while state is still CONNECTING, so this returns false.
        return deviceState == BluetoothProfile.STATE_CONNECTED && state == State.CONNECTED;
    }

    public void setConnectionTimeoutSec(int timeoutSec) {
        connectionTimeoutSec = timeoutSec;
    }

    public void connect() {
        // Posted before connecting and cancelled only by notifiedConnected or closeInternal.
        handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(connectionTimeoutSec));
        connectInternal();
    }

    private void connectInternal() {
        L.d("Trying to connect to GATT");
        this.state = State.CONNECTING;
        connStart = System.currentTimeMillis();
        // autoConnect false requests a direct connection instead of waiting in the background for
        // the device.
        this.gatt = this.device.connectGatt(context, false, new BluetoothGattCallback() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                L.v("onConnectionStateChange status=" + status + " newState=" + newState
                        + " (BlueRock:" + state + ")");
                // Discovery starts here; onServicesDiscovered then decides whether the connection
                // is reported.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    L.d("Connected to GATT server after "
                            + (System.currentTimeMillis() - connStart) + "ms"
                            + ", discovering services: " + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state == State.CONNECTED) {
                    L.w("Disconnected from GATT (we were connected)");
                    if (!recoveryHelper.isRecovering()) {
                        notifyDisconnected();
                    }
                } else if (status == GATT_ERROR && !Flags.DISABLE_BT_RECOVERY.isSet(context)) {
                    L.d("Trying GATT error recovery");
                    recoveryHelper.startRecovery();
                } else {
                    L.w("Disconnected from GATT server (we were trying to connect, statusCode=" + status + ": " + GattError.getGettError(status) + " )");
                    notifyConnectionError(GattError.getGettError(status),
                            String.format("Disconnected from device while trying to connect. Error code %d: %s",  status, GattError.getGettError(status)));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    L.v("Services discovered");
                    notifiedConnected(gatt.getServices());
                } else {
                    L.w("Could not discover services (status: " + status + "). Disconnecting");
                    // Disconnecting here leads to a state change while state is still CONNECTING,
                    // which the recovery or error branches above handle.
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                ((GattCharacteristicReadOperation) currentOperation).onRead(characteristic, status);
                currentOperation = null;
                driveQueue();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                ((GattCharacteristicWriteOperation) currentOperation).onWrite(characteristic, status);
                currentOperation = null;
                driveQueue();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // The descriptor write only frees the slot; the operation itself is not called
                // back.
                currentOperation = null;
                driveQueue();
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                ((GattDescriptorReadOperation) currentOperation).onRead(descriptor, status);
                currentOperation = null;
                driveQueue();
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // An MTU change that no queued request started is ignored and does not advance the
                // queue.
                if (currentOperation instanceof GattRequestMtuOperation) {
                    ((GattRequestMtuOperation) currentOperation).onMtuChanged(mtu, status);
                    currentOperation = null;
                    driveQueue();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (notifyCallbacks.containsKey(characteristic.getUuid())) {
                    // Iterates over a copy, so a callback may register or remove callbacks without
                    // disturbing the loop.
                    List<OperationCallback<BluetoothGattCharacteristic>> callbacks = new ArrayList<>(notifyCallbacks.getAll(characteristic.getUuid()));
                    for (OperationCallback<BluetoothGattCharacteristic> callback : callbacks) {
                        callback.onSuccess(characteristic);
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // Cancels the timeout so it cannot also fail these callers.
                if (rssiTimeoutRunnable != null) {
                    handler.removeCallbacks(rssiTimeoutRunnable);
                    rssiTimeoutRunnable = null;
                }
                for (RssiCallback callback : rssiCallbacks) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onSuccess(rssi);
                    } else {
                        callback.onFailure();
                    }
                }
                // Cleared so the next readRemoteRssi starts a new batch.
                rssiCallbacks.clear();
            }
        });
    }

    /**
     * When connected, the result arrives through onServicesDiscovered and onConnected is called
     * again. While CONNECTING the call does nothing.
     */
    public synchronized void refresh() {
        // all the heavy lifting will get done in the connection callback
        if (state == State.CONNECTED && gatt != null) {
            refreshDeviceCache(gatt);
            gatt.discoverServices();
        } else if (state == State.DISCONNECTED) {
            connect();
        }
    }

    public void close() {
        // Reports onDisconnected to the callback even when the caller closes the connection
        // itself.
        notifyDisconnected();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback<BluetoothGattCharacteristic> callback) {
        // When not connected, the callback gets DISCONNECTED with status -2 and nothing is queued.
        if (!checkConnected(callback)) return;
        Preconditions.checkNotNull(characteristic, "Characteristic object cannot be null.");
        queue.add(new GattCharacteristicReadOperation(characteristic, callback));
        driveQueue();
    }

    public void readDescriptor(BluetoothGattDescriptor descriptor, OperationCallback<BluetoothGattDescriptor> callback) {
        if (!checkConnected(callback)) return;
        Preconditions.checkNotNull(descriptor, "Characteristic object cannot be null.");
        queue.add(new GattDescriptorReadOperation(descriptor, callback));
        driveQueue();
    }

    /**
     * Starts the next operation only when none is in flight. Every completion callback clears
     * currentOperation and calls this again, as does an operation that could not be started.
     */
    private void driveQueue() {
        if (currentOperation != null) { return; }
        currentOperation = queue.poll();
        if (currentOperation != null && !currentOperation.execute(gatt)) {
            currentOperation = null;
            driveQueue();
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback<BluetoothGattCharacteristic> callback) {
        if (!checkConnected(callback)) return;
        // false selects a write with response; the data is taken from the characteristic's value
        // when the write is queued.
        queue.add(new GattCharacteristicWriteOperation(characteristic, callback, false, characteristic.getValue()));
        driveQueue();
    }

    public void writeCharacteristicNoResponse(BluetoothGattCharacteristic characteristic, OperationCallback<BluetoothGattCharacteristic> callback) {
        if (!checkConnected(callback)) return;
        // true selects a write without response.
        queue.add(new GattCharacteristicWriteOperation(characteristic, callback, true, characteristic.getValue()));
        driveQueue();
    }

    public void readRemoteRssi(RssiCallback callback) {
        rssiCallbacks.add(callback);
        // If a read is already running, the new callback joins the batch and shares the existing
        // timeout.
        if (gatt != null && gatt.readRemoteRssi()) {
            if (rssiTimeoutRunnable == null) {
                rssiTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        for (final RssiCallback rssiCallback : rssiCallbacks) {
                            rssiCallback.onFailure();
                        }
                        rssiTimeoutRunnable = null;
                    }
                };
                // If no result arrives within 5000 ms, every waiting callback gets onFailure.
                handler.postDelayed(rssiTimeoutRunnable, 5000);
            }
        } else {
            // When the read cannot start, only this caller fails; callers already waiting keep
            // their place.
            rssiCallbacks.remove(callback);
            callback.onFailure();
        }
    }

    public void requestMtu(int mtu, MtuCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callback.onSuccess(STANDARD_MTU);
            return;
        }

        if (gatt == null || state != State.CONNECTED) {
            if (callback != null) {
                // -1 marks the not-connected case, in place of a GATT status.
                callback.onFailure(-1);
            }
            return;
        }

        queue.add(new GattRequestMtuOperation(mtu, callback));
        driveQueue();
    }

    public void notifyCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback callback) {
        if (!checkConnected(callback)) return;

        // The callback is registered before the descriptor write, so values that arrive early are
        // still delivered; each call adds one more callback for the UUID.
        notifyCallbacks.put(characteristic.getUuid(), callback);

        gatt.setCharacteristicNotification(characteristic, true);

        // The first descriptor is used as the configuration descriptor; if the characteristic has
        // none, get(0) throws.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
        driveQueue();
    }

    public void indicateCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback callback) {
        if (!checkConnected(callback)) return;

        notifyCallbacks.put(characteristic.getUuid(), callback);

        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
        driveQueue();
    }

    public void disableAllNotifications(BluetoothGattCharacteristic characteristic) {
        // No callback is passed, so when not connected the call simply returns.
        if (!checkConnected(null)) return;

        // Removes every callback registered for this UUID.
        notifyCallbacks.remove(characteristic.getUuid());

        gatt.setCharacteristicNotification(characteristic, false);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        driveQueue();
    }

    private Runnable createTimeoutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Covers recovery too: if recovery has not finished by the deadline, the attempt
                // fails.
                if (state != State.CONNECTED) {
                    notifyConnectionError(
                            GattError.UNKNOWN,
                            "Timeout while connecting to beacon");
                }
            }
        };
    }

    private synchronized void notifiedConnected(List<BluetoothGattService> services) {
        L.v("Connected to device");
        this.state = State.CONNECTED;
        // Cancels the connect timeout so it cannot fire on a live connection.
        handler.removeCallbacks(timeoutRunnable);
        this.services = services;
        callback.onConnected(services);
    }

    private synchronized void notifyDisconnected() {
        closeInternal();
        this.state = State.DISCONNECTED;
        callback.onDisconnected();
    }

    private synchronized void notifyConnectionError(GattError errorCode, String errorMsg) {
        closeInternal();
        this.state = State.DISCONNECTED;
        callback.onConnectionError(errorCode, errorMsg);
    }

    private synchronized void closeInternal() {
        // Stopped first so the recovery listener cannot reopen GATT after this close.
        this.recoveryHelper.stopRecovery();
        if (this.gatt != null) {
            try {
                this.gatt.close();
            } catch (Exception e) {
                L.wtf("GATT connection close throws an exception", e);
            }
        }
        this.gatt = null;
        this.handler.removeCallbacks(timeoutRunnable);
        // currentOperation is reset here, so a later connection finds the slot free.
        this.currentOperation = null;
        // Queued operations are dropped without calling their callbacks.
        this.queue.clear();
    }

    private boolean checkConnected(OperationCallback callback) {
        if (this.gatt == null || this.state != State.CONNECTED) {
            if (callback != null) {
                callback.onFailure(GattError.DISCONNECTED, -2);
            }
            return false;
        }
        return true;
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Looked up by reflection; any exception, including a null gatt, is logged and returns
            // false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
            {
                return ((Boolean) refresh.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
            L.e("An exception occurred while refreshing device");
        }
        return false;
    }

}
