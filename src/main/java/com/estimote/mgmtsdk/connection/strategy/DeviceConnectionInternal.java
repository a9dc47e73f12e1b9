/*
 * Manages one connection to a configurable device. It has a four-state machine that a
 * ConnectionStrategy callback drives, and a serial queue of Operations that carries property reads
 * and writes, RSSI reads and the start of a firmware update. Once the strategy reports Bluetooth
 * connected, the BlueRock and ProtocolBundle are stored, and each SettingId maps to a
 * PropertyDescriptor whose converter turns typed values into bytes and back. Operations run one at
 * a time on the Handler's thread: the head stays queued until its Notification reports done,
 * failures retry under a RetryPolicy, and a timer fails an attempt that takes too long. A
 * disconnect or error fails everything queued, while firmware update and cloud sync build on
 * settings reads and need a prior successful connect.
 */
package com.estimote.mgmtsdk.connection.strategy;

import android.os.Handler;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.InvalidSettingValueException;
import com.estimote.mgmtsdk.common.exceptions.NotConnectedException;
import com.estimote.mgmtsdk.common.exceptions.TimeoutOperationException;
import com.estimote.mgmtsdk.common.exceptions.UnsupportedSettingException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceConnectionCallback;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;
import com.estimote.mgmtsdk.connection.protocol.DefaultRetryPolicy;
import com.estimote.mgmtsdk.connection.protocol.DfuRetryPolicy;
import com.estimote.mgmtsdk.connection.protocol.Operation;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.protocol.ProtocolSelector;
import com.estimote.mgmtsdk.connection.protocol.RetryPolicy;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSyncEngine;
import com.estimote.mgmtsdk.feature.settings.AggregatedSettingCallback;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceConnectionInternal {

    /**
     * Identity of the connected device, passed into every NotConnectedException and used for its
     * deviceId in cloud and firmware calls.
     */
    private final ConfigurableDevice configurableDevice;
    /**
     * Empty until a protocol bundle arrives, so before the first connect every setting counts as
     * unsupported or unavailable.
     */
    private Map<SettingId, PropertyDescriptor> propertyDescriptors;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so queued
     * executions, retries, timeouts and close all run on that thread.
     */
    private final Handler handler;
    private ConnectionStrategy connectionStrategy;
    /**
     * The head is the operation currently running; it is removed only when it finishes, which is
     * why a size of one right after adding means nothing else is running.
     */
    private final Queue<Operation> operationQueue = new ConcurrentLinkedQueue<Operation>();
    /**
     * One AggregatedSettingCallback per SettingId, so a single protocol listener fans out to every
     * callback registered for that setting.
     */
    private final Map<SettingId, AggregatedSettingCallback> notifyCallbacks;
    /**
     * Insertion-ordered, so listeners are notified in registration order; reauthorizeDevice swaps
     * the whole set for a while, hence the field is reassignable.
     */
    protected Set<DeviceConnectionCallback> deviceConnectionCallbacks;
    /**
     * Null until the first successful Bluetooth connection; execute, syncSettings, the firmware
     * methods and notification registration dereference it.
     */
    private ProtocolSelector.ProtocolBundle protocolBundle;
    /**
     * Set on connect and nulled by close; read and write operations check it for null when they
     * run.
     */
    private BlueRock blueRock;
    private State state = State.DISCONNECTED;

    /**
     * The strategy starts out null, so connect does nothing until setConnectionStrategy has been
     * called.
     */
    public DeviceConnectionInternal(ConfigurableDevice configurableDevice) {
        this.configurableDevice = configurableDevice;
        this.propertyDescriptors = new HashMap<>();
        this.deviceConnectionCallbacks = new LinkedHashSet<>();
        this.notifyCallbacks = new HashMap<>();
        this.handler = new Handler();
        this.connectionStrategy = null;
    }

    public void setConnectionStrategy(ConnectionStrategy connectionStrategy) {
        Preconditions.checkNotNull(connectionStrategy, "ConnectionStrategy cannot be null");
        this.connectionStrategy = connectionStrategy;
    }

    /**
     * The map is cleared before it is refilled, so settings from an earlier protocol do not
     * remain; if two descriptors share an id, the later one wins.
     */
    public void setProtocolBundle(ProtocolSelector.ProtocolBundle protocolBundle) {
        this.protocolBundle = protocolBundle;

        propertyDescriptors.clear();
        for (PropertyDescriptor descriptor : protocolBundle.propertyDescriptors) {
            propertyDescriptors.put(descriptor.id, descriptor);
        }
    }

    public void setBlueRock(BlueRock blueRock) {
        this.blueRock = blueRock;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change which settings are
     * supported.
     */
    public Map<SettingId, PropertyDescriptor> getPropertyDescriptors() {
        return this.propertyDescriptors;
    }

    /**
     * Replaces the map reference; a later setProtocolBundle clears and refills whatever map was
     * set here.
     */
    public void setPropertyDescriptors(Map<SettingId, PropertyDescriptor> propertyDescriptors) {
        this.propertyDescriptors = propertyDescriptors;
    }

    /**
     * Checks only that a bundle exists; the engine inside it may still be null, which syncSettings
     * tests for.
     */
    public CloudSyncEngine getCloudSyncEngine() {
        Preconditions.checkNotNull(protocolBundle, "Protocol not yet detected - cannot edit device settings. You need to successfully connect to device first.");
        return protocolBundle.cloudSyncEngine;
    }

    public ConfigurableDevice getDevice() {
        return configurableDevice;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    public boolean isUpdatingFirmware() {
        return state == State.UPDATING_FIRMWARE;
    }

    /**
     * Setting the current state again is a no-op.
     */
    private void changeState(State state) {
        if (this.state != state) {
            L.d("Changing internal connection state from " + this.state + " to " + state);
            this.state = state;
        }
    }

    /**
     * Set semantics: adding the same callback twice keeps one entry, so it is notified once.
     */
    public void addDeviceConnectionCallback(DeviceConnectionCallback callback) {
        deviceConnectionCallbacks.add(callback);
    }

    public void removeDeviceConnectionCallback(DeviceConnectionCallback callback) {
        deviceConnectionCallbacks.remove(callback);
    }

    /**
     * Starts the connection process through the configured ConnectionStrategy,
     * provided the device is disconnected or updating firmware.
     */
    public void connect() {
        if (connectionStrategy == null) {
            L.d("No ConnectionStrategy specified.");
            return;
        }

        // Connect is allowed from DISCONNECTED or UPDATING_FIRMWARE, the latter so
        // reauthorizeDevice can reconnect during an update; CONNECTING and CONNECTED calls are
        // ignored.
        if (!isDisconnected() && !isUpdatingFirmware()) {
            L.v("Already connecting");
            return;
        }

        changeState(State.CONNECTING);
        // A fresh callback object is built for every connect attempt.
        connectionStrategy.registerCallback(createConnectionStrategyCallback());
        connectionStrategy.connect();
    }

    private ConnectionStrategy.ConnectionCallback createConnectionStrategyCallback() {
        return new ConnectionStrategy.ConnectionCallback() {
            @Override
            public void onBluetoothConnected(BlueRock br, ProtocolSelector.ProtocolBundle bundle) {
                // BlueRock and bundle are stored before the state turns CONNECTED, because
                // isConnected is what lets queued operations use them.
                setBlueRock(br);
                setProtocolBundle(bundle);
                changeState(State.CONNECTED);
            }

            @Override
            public void onConnectingCompleted() {
                // Listeners learn of success only here, not when Bluetooth links; by then the
                // state is already CONNECTED if the Bluetooth step has run.
                callOnConnectionSuccessfull();
            }

            @Override
            public void onDisconnected() {
                // Ignored when already disconnected or during a firmware update, so the link drop
                // an update causes neither notifies listeners nor clears the queue.
                if (!isDisconnected() && !isUpdatingFirmware()) {
                    changeState(State.DISCONNECTED);
                    if (protocolBundle != null)
                        protocolBundle.protocol.onDisconnected(blueRock);
                    // Each listener runs inside its own try/catch, so one that throws stops
                    // neither the others nor the queue clearing below.
                    for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                        try {
                            callback.onDisconnected();
                        } catch (Exception e) {
                            L.e("Connection callback throw an error on disconnect", e);
                        }
                    }
                    // Runs after the listeners, failing every still-queued operation with
                    // NotConnectedException.
                    clearQueue();
                }
            }

            @Override
            public void onError(DeviceConnectionException e) {
                // The same guard as onDisconnected: errors during an update or after disconnecting
                // are ignored.
                if (!isDisconnected() && !isUpdatingFirmware()) {
                    L.e(e.getMessage());
                    changeState(State.DISCONNECTED);
                    // Listeners receive the strategy's exception itself, so its type tells them why.
                    callOnConnectionFailed(e);
                    clearQueue();
                }
            }
        };
    }

    /**
     * Reconnects to the device while temporarily replacing the registered callbacks.
     * On success the state is switched to UPDATING_FIRMWARE.
     * @param callback DeviceConnectionCallback
     */
    public void reauthorizeDevice(final DeviceConnectionCallback callback) {
        // A copy of the current listeners, put back when this reconnect either succeeds or fails.
        final Set<DeviceConnectionCallback> savedCallbacks = new LinkedHashSet<>(deviceConnectionCallbacks);

        // Emptied so that only the temporary callback below hears the outcome of this reconnect.
        deviceConnectionCallbacks.clear();

        deviceConnectionCallbacks.add(new DeviceConnectionCallback() {
            @Override
            public void onConnected() {
                // The normal listeners are restored before the state change and before the caller
                // hears of success. UPDATING_FIRMWARE then keeps the queue paused and makes the
                // disconnect and error handlers ignore link drops.
                deviceConnectionCallbacks = savedCallbacks;
                changeState(State.UPDATING_FIRMWARE);
                callback.onConnected();
            }

            // Leaves the temporary set in place, so only onConnected or onConnectionFailed
            // restores the saved listeners.
            @Override
            public void onDisconnected() {
                //do nothing
            }

            @Override
            public void onConnectionFailed(DeviceConnectionException exception) {
                deviceConnectionCallbacks = savedCallbacks;
                changeState(State.DISCONNECTED);
                callback.onConnectionFailed(exception);
            }
        });

        // close only posts the BlueRock shutdown to the handler, so connect below starts before
        // that shutdown runs; connect proceeds only from DISCONNECTED or UPDATING_FIRMWARE.
        close();
        connect();
    }

    /**
     * Call it, if connection to device failed.
     * @param exception DeviceConnectionException
     */
    private void callOnConnectionFailed(DeviceConnectionException exception) {
        // The loop iterates the set object read when it began, so a temporary reauthorize callback
        // that reassigns the field mid-loop does not disturb this iteration.
        for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
                callback.onConnectionFailed(exception);
            } catch (Exception e) {
                L.e("Connection callback throw an error on connection error", e);
            }
        }
    }

    /**
     * Call it after successful connection to device.
     */
    private void callOnConnectionSuccessfull() {
        for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
                callback.onConnected();
            } catch (Exception e) {
                L.e("Connection callback throw an error on connected", e);
            }
        }
    }

    /**
     * Synchronized with the other queue methods on this object. Example: adding A to an empty
     * queue gives size 1 and starts it; adding B while A runs gives size 2, so B waits. When not
     * connected, the operation is only stored here.
     */
    private synchronized void enqueue(final Operation operation) {
        Preconditions.checkNotNull(operation, "Operation cannot be null");
        operationQueue.add(operation);
        if (operationQueue.size() == 1 && isConnected()) {//only process new operation on empty queue
            processNextOperation();
        }
    }

    /**
     * peek, not poll, keeps the operation at the head while it runs, and posting defers execution
     * to the handler thread instead of running inside the caller.
     */
    private synchronized void processNextOperation() {
        if (!operationQueue.isEmpty() && isConnected()) {
            if (!isUpdatingFirmware()) {
                final Operation operation = operationQueue.peek();
                Preconditions.checkNotNull(operation, "Non-empty queue cannot return null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        execute(operation);
                    }
                });
            } else {
                L.d("processNextOperation() -> Stopping queue for DFU ");
            }
        }
    }

    /**
     * Drops the finished head before starting the next, so each operation runs only after the one
     * before it has completed.
     */
    private synchronized void onOperationFinished() {
        operationQueue.poll();
        processNextOperation();
    }

    /**
     * Arms a timeout per attempt, using the operation's RetryPolicy; if the timer fires, failed()
     * takes the same retry-or-give-up path as a protocol failure.
     */
    private void execute(final Operation operation) {
        if (!isConnected()) {
            return;
        }

        final TimeoutRunnable timeoutHandler = new TimeoutRunnable();
        final RetryPolicy retryPolicy = operation.getRetryPolicy();
        Operation.Notification notification = new Operation.Notification() {
            @Override
            public void done() {
                // The timeout is cancelled first, and finishing is posted rather than called, so
                // the next operation starts on a later handler pass, not inside the protocol
                // callback.
                handler.removeCallbacks(timeoutHandler);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOperationFinished();
                    }
                });
            }

            @Override
            public void failed(final DeviceConnectionException exception) {
                // A retry needs both the policy's consent and a live connection. This attempt's
                // timeout is cancelled, and execute runs again after getDelayMs, arming a fresh
                // timeout, while the operation stays at the head of the queue.
                if (retryPolicy.shouldTryAgain(exception) && isConnected()) {
                    L.w("Operation failed with " + exception.getClass().getSimpleName() + ": " + exception.getMessage() + " Retrying.");
                    handler.removeCallbacks(timeoutHandler);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected()) {
                                execute(operation);
                            } else {
                                operation.onFailure(exception);
                            }
                        }
                    }, retryPolicy.getDelayMs());
                } else {
                    // Once no retry is allowed, the operation hears the failure and then done()
                    // advances the queue.
                    operation.onFailure(exception);
                    done();
                }
            }
        };
        // The notification is set before the timer is posted, so run() never sees a null
        // notification.
        timeoutHandler.notification = notification;
        handler.postDelayed(timeoutHandler, retryPolicy.getTimeoutMs());
        operation.execute(protocolBundle.protocol, notification);
    }

    /**
     * Every queued operation, including the one at the head that is running, gets
     * NotConnectedException. removeCallbacksAndMessages(null) drops every pending post on this
     * handler, including queued executions, retry delays, timeouts and finish steps.
     */
    private synchronized void clearQueue() {
        for (Operation operation : operationQueue) {
            operation.onFailure(new NotConnectedException(configurableDevice));
        }
        operationQueue.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /*
       SETTINGS
     */

    public void readSettings(Collection<SettingId> settings, final SettingCallback<Map<SettingId, Object>> callback) {
        // Only the check at the start fails the whole request; later problems produce a partial
        // result instead.
        if (!isConnected()) {
            callback.onFailure(new NotConnectedException(configurableDevice));
            return;
        }

        // Copied into a LinkedList so the caller's collection is never consumed; reads follow its
        // iteration order.
        final Queue<SettingId> settingsToRead = new LinkedList<>(settings);
        final Map<SettingId, Object> values = new HashMap<>();

        readSettingFromQueue(settingsToRead, values, callback);
    }

    /**
     * Reads are sequential: each read's callback triggers the next. Unavailable or failed settings
     * are left out of the map instead of failing the request. Example: for [HARDWARE_VERSION,
     * BOOTLOADER_VERSION, APPLICATION_VERSION] with the bootloader unsupported, the map holds only
     * the hardware and application entries. A disconnect partway through returns what was read so
     * far.
     */
    private void readSettingFromQueue(final Queue<SettingId> queue, final Map<SettingId, Object> values, final SettingCallback<Map<SettingId, Object>> callback) {
        if (!isConnected()) {
            callback.onSuccess(values);
            return;
        }

        if (queue.isEmpty()) {
            callback.onSuccess(values);
            return;
        }

        final SettingId settingId = queue.poll();
        // Unsupported ids are skipped by a direct recursive call, so a long run of them deepens
        // the stack without queueing anything.
        if (!isSettingAvailable(settingId)) {
            L.d("Setting " + settingId + " is not available on this device.");
            readSettingFromQueue(queue, values, callback);
            return;
        }

        //noinspection ConstantConditions -> the assert is done in isSettingAvailable
        readSetting(settingId, new SettingCallback<Object>() {
            @Override
            public void onSuccess(Object value) {
                values.put(settingId, value);
                readSettingFromQueue(queue, values, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                L.e("Unable to read setting: " + settingId + " Reason: " + exception.getMessage());
                readSettingFromQueue(queue, values, callback);
            }
        });
    }

    public <T> void readSetting(final SettingId settingId, final SettingCallback<T> callback) {
        if (state == State.UPDATING_FIRMWARE || state == State.CONNECTING)
            return;

        if (state != State.CONNECTED) {
            callback.onFailure(new NotConnectedException(configurableDevice));
            return;
        }

        // No descriptor for the id means the active protocol does not support this setting.
        final PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
        if (descriptor == null) {
            callback.onFailure(new UnsupportedSettingException(settingId));
            return;
        }
        // A custom read handler gets this connection and performs its own I/O, bypassing the
        // generic byte read and converter.
        if (descriptor.customReadHandler != null) {
            descriptor.customReadHandler.read(this, descriptor, callback);
            return;
        }
        // The generic path queues a raw property read, and wrapCallback converts the bytes to T.
        readProperty(descriptor.propertyId, this.<T>wrapCallback(descriptor, callback));
    }

    public <T> void writeSetting(final SettingId settingId, final T value, final SettingCallback<T> callback) {
        // Unlike readSetting, every state other than CONNECTED, including CONNECTING and
        // UPDATING_FIRMWARE, fails at once.
        if (state != State.CONNECTED) {
            callback.onFailure(new NotConnectedException(configurableDevice));
            return;
        }

        final PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
        if (descriptor == null) {
            callback.onFailure(new UnsupportedSettingException(settingId));
            return;
        }
        if (descriptor.customWriteHandler != null) {
            // On success the caller gets back the value it passed in, not a value read back from
            // the device.
            descriptor.customWriteHandler.write(this, descriptor, value, new CustomWriteHandler.CustomWriteHandlerCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(value);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
            return;
        }
        checkIfSettingWriteNeedsPreviousValue(descriptor, value, callback);
    }

    private <T> void checkIfSettingWriteNeedsPreviousValue(final PropertyDescriptor<T> descriptor, final T value, final SettingCallback<T> callback) {
        // The current bytes are read first so the converter's toBytes can build the new bytes from
        // them. Read and write are two separate queued operations, so anything queued while the
        // read was pending runs before the write.
        if (descriptor.requiresPreviousValue) {
            readProperty(descriptor.propertyId, new Protocol.ReadCallback() {
                @Override
                public void onSuccess(byte[] prevData) {
                    writeSettingInternal(descriptor, prevData, value, callback);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } else {
            writeSettingInternal(descriptor, null, value, callback);
        }
    }

    private <T> void writeSettingInternal(final PropertyDescriptor<T> descriptor, final byte[] prevValue, final T value, final SettingCallback<T> callback) {
        Preconditions.checkNotNull(descriptor.propertyId, "Property ID cannot be null for setting " + descriptor.id);

        // An invalid value fails with InvalidSettingValueException before any bytes are produced
        // or written.
        if (!descriptor.converter.isValid(value)) {
            callback.onFailure(new InvalidSettingValueException(descriptor.id, value));
            return;
        }

        // The try also covers writeProperty, so exceptions thrown synchronously while queueing the
        // write are reported through the callback as well.
        try {
            byte[] data = descriptor.converter.toBytes(prevValue, value);
            // A null result from the converter is treated as a failure, and nothing is written.
            if (data == null) {
                callback.onFailure(new DeviceConnectionException("Converter returned null for setting " + descriptor.id));
                return;
            }
            writeProperty(descriptor.propertyId, data, new Protocol.WriteCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess(value);
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });
        } catch (Exception e) {
            callback.onFailure(new DeviceConnectionException("Converter exception for setting " + descriptor.id + ": " + prevValue + ",  " + value, e));
        }
    }

    /**
     * Availability depends only on a descriptor being present, so it is false for everything
     * before the first connect.
     */
    public <T> boolean isSettingAvailable(SettingId<T> settingId) {
        return propertyDescriptors.containsKey(settingId);
    }

    /**
     * Queued as an Operation; the BlueRock and connection are checked again at run time, because
     * the state can change between enqueueing and execution.
     */
    public void readProperty(final PropertyId property, final Protocol.ReadCallback callback) {
        enqueue(new Operation() {
            @Override
            public void execute(Protocol protocol, final Notification notification) {
                if (blueRock != null && isConnected()) {
                    protocol.readProperty(blueRock, property, new Protocol.ReadCallback() {

                        @Override
                        public void onSuccess(byte[] data) {
                            // done() only posts the finish step, so the caller's callback, which
                            // may queue a follow-up, runs while this read is still at the head of
                            // the queue.
                            notification.done();
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            // Failures go through the notification so the retry policy decides;
                            // the caller hears of them only through the Operation's onFailure,
                            // once retries stop or the queue is cleared.
                            notification.failed(exception);
                        }
                    });
                } else {
                    callback.onFailure(new NotConnectedException(configurableDevice));
                }
            }

            // Reached on a final failure and from clearQueue when the connection drops.
            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                return new DefaultRetryPolicy();
            }
        });
    }

    public void writeProperty(final PropertyId property, final byte[] data, final Protocol.WriteCallback callback) {
        // Mirrors readProperty: it is queued, checked at run time, done comes before the caller's
        // success, and failures pass through the retry policy.
        enqueue(new Operation() {
            @Override
            public void execute(Protocol protocol, final Notification notification) {
                if (blueRock != null && isConnected()) {
                    protocol.writeProperty(blueRock, property, data, new Protocol.WriteCallback() {
                        @Override
                        public void onSuccess() {
                            notification.done();
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            notification.failed(exception);
                        }
                    });
                } else {
                    callback.onFailure(new NotConnectedException(configurableDevice));
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }

            @Override
            public RetryPolicy getRetryPolicy() {
                return new DefaultRetryPolicy();
            }
        });
    }

    /**
     * The first registration for a setting installs one protocol listener that converts bytes and
     * feeds the aggregated callback; later registrations only join that aggregate. protocolBundle
     * must already be set.
     */
    public <T> void registerSettingNotification(SettingId settingId, SettingCallback<T> callback) {
        @SuppressWarnings("unchecked") //the callback in notifyCallbacks is created in this method below so it's safe
                AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
        if (aggregatedSettingCallbacks == null) {
            aggregatedSettingCallbacks = new AggregatedSettingCallback<>();
            notifyCallbacks.put(settingId, aggregatedSettingCallbacks);

            PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
            if (descriptor == null) {
                callback.onFailure(new UnsupportedSettingException(settingId));
                return;
            }
            protocolBundle.protocol.setPropertyListener(blueRock, descriptor.propertyId, this.<T>wrapCallback(descriptor, aggregatedSettingCallbacks));
        }
        aggregatedSettingCallbacks.registerCallback(callback);
    }

    public <T> void unregisterSettingNotification(SettingId settingId, SettingCallback<T> callback) {
        @SuppressWarnings("unchecked") //the callback in notifyCallbacks is created in registerSettingNotification so it's safe
                AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
        if (aggregatedSettingCallbacks != null) {
            aggregatedSettingCallbacks.unregisterCallback(callback);

            // The protocol listener is removed only after the last callback for the setting has
            // unregistered.
            if (aggregatedSettingCallbacks.isEmpty()) {
                notifyCallbacks.remove(settingId);
                PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
                if (descriptor == null) {
                    callback.onFailure(new UnsupportedSettingException(settingId));
                    return;
                }
                protocolBundle.protocol.removePropertyListener(blueRock, descriptor.propertyId);
            }
        } else {
            // Unregistering a setting that has no aggregate reports a failure instead of being
            // ignored.
            callback.onFailure(new DeviceConnectionException("No setting notification listener to unregister."));
        }
    }

    /**
     * Wraps a byte-level ReadCallback around a typed SettingCallback. Because callback.onSuccess
     * sits inside the try, an exception thrown by the caller's own success handler also turns into
     * an onFailure call on that same callback.
     */
    private <T> Protocol.ReadCallback wrapCallback(final PropertyDescriptor<T> descriptor, final SettingCallback<T> callback) {
        return new Protocol.ReadCallback() {
            @Override
            public void onSuccess(byte[] data) {
                T value = null;
                try {
                    value = descriptor.converter.fromBytes(data);
                    callback.onSuccess(value);
                } catch (Exception e) {
                    callback.onFailure(new DeviceConnectionException(e));
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        };
    }

    /*
    FIRMWARE UPDATE
 */

    public void updateDevice(final DeviceConnection.FirmwareUpdateCallback callback) {
        // Reads the version settings first; the updater starts only from their success callback.
        if (isConnected()) {
            readFirmwareSettings(new ReadFirmwareCallback() {
                @Override
                public void onSuccess(DeviceFirmware firmware) {
                    startFirmwareUpdater(firmware, callback);
                }

                @Override
                public void onFailure(DeviceConnectionException e) {
                    callback.onFailure(e);
                }
            });
        } else {
            callback.onFailure(new DeviceConnectionException("There is no connection to device established."));
        }
    }

    /**
     * The update runs as a queued operation, so it starts only after reads and writes queued
     * earlier. Entering UPDATING_FIRMWARE before done() keeps the queue paused, because
     * processNextOperation needs CONNECTED. The updater's success or failure sets DISCONNECTED, so
     * a new connect is needed afterwards.
     */
    private void startFirmwareUpdater(final DeviceFirmware currentBeaconFirmware, final DeviceConnection.FirmwareUpdateCallback callback) {
        if (protocolBundle.firmwareUpdater != null) {
            enqueue(new Operation() {
                @Override
                public void execute(Protocol protocol, Notification notification) {
                    changeState(State.UPDATING_FIRMWARE);
                    notification.done();
                    protocolBundle.firmwareUpdater.updateFirmware(DeviceConnectionInternal.this, currentBeaconFirmware, new DeviceConnection.FirmwareUpdateCallback() {
                        @Override
                        public void onSuccess() {
                            changeState(State.DISCONNECTED);
                            callback.onSuccess();
                        }

                        @Override
                        public void onProgress(float progress, String message) {
                            callback.onProgress(progress, message);
                        }

                        @Override
                        public void onFailure(DeviceConnectionException e) {
                            changeState(State.DISCONNECTED);
                            callback.onFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException e) {
                    callback.onFailure(e);
                }

                @Override
                public RetryPolicy getRetryPolicy() {
                    // This policy sets the attempt's timeout, which done() cancels right away.
                    return new DfuRetryPolicy();
                }
            });
        } else {
            callback.onFailure(new DeviceConnectionException("Update not supported"));
        }
    }

    /**
     * Support for updates is checked only after the versions have been read; the device id and
     * current firmware are then handed to the updater's check.
     */
    public void checkForFirmwareUpdate(final DeviceConnection.CheckFirmwareCallback callback) {
        if (isConnected()) {
            readFirmwareSettings(new ReadFirmwareCallback() {
                @Override
                public void onSuccess(DeviceFirmware firmware) {
                    if (protocolBundle.firmwareUpdater == null) {
                        callback.onError(new DeviceConnectionException("Update not supported"));
                        return;
                    }
                    protocolBundle.firmwareUpdater.checkFirmware(configurableDevice.deviceId, firmware, callback);
                }

                @Override
                public void onFailure(DeviceConnectionException e) {
                    callback.onError(e);
                }
            });
        } else {
            callback.onError(new DeviceConnectionException("There is no connection to device established."));
        }
    }

    /**
     * Reads hardware, bootloader and application versions in sequence. A missing application
     * version fails; a missing bootloader yields an empty bootloader string; hardware may be null
     * because readSettings leaves out settings it cannot read.
     */
    private void readFirmwareSettings(final ReadFirmwareCallback callback) {

        readSettings(Arrays.asList(SettingId.HARDWARE_VERSION, SettingId.BOOTLOADER_VERSION, SettingId.APPLICATION_VERSION), new SettingCallback<Map<SettingId, Object>>() {
            @Override
            public void onSuccess(Map<SettingId, Object> value) {
                // These casts rely on the converters for these SettingIds producing Version and
                // String values.
                Version currentApp = (Version) value.get(SettingId.APPLICATION_VERSION);
                Version currentBootloader = (Version) value.get(SettingId.BOOTLOADER_VERSION);
                String currentHardware = (String) value.get(SettingId.HARDWARE_VERSION);

                if (currentApp == null) {
                    callback.onFailure(new DeviceConnectionException("Unable to read firmware settings: missing application version"));
                    return;
                }
                if (currentBootloader == null) {
                    // If device doesn't have bootloader, pass empty string.
                    callback.onSuccess(new DeviceFirmware(currentApp.toString(), currentHardware, ""));
                    return;
                } else {
                    if (currentBootloader == null) {
                        callback.onFailure(new DeviceConnectionException("Unable to read firmware settings: missing bootloader version"));
                        return;
                    }
                    callback.onSuccess(new DeviceFirmware(currentApp.toString(), currentHardware, currentBootloader.toString()));
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }

    /*
    CLOUD SETTINGS
     */

    public void syncSettings(final DeviceConnection.SyncSettingsCallback callback) {
        // Fetches the device's settings from the cloud engine, then writes them to the device
        // through this connection; protocolBundle must already be set.
        if (protocolBundle.cloudSyncEngine != null) {
            protocolBundle.cloudSyncEngine.getDeviceSettings(configurableDevice.deviceId, new SettingCallback<Device>() {
                @Override
                public void onSuccess(Device value) {
                    protocolBundle.cloudSyncEngine.saveSettingsToDevice(DeviceConnectionInternal.this, value, new SettingCallback() {
                        @Override
                        public void onSuccess(Object value) {
                            callback.onSuccess();
                        }

                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            callback.onError(exception);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onError(exception);
                }
            });
        } else {
            callback.onError(new DeviceConnectionException("Device connection might be uninitiallized. "));
        }
    }

    /*
   Reading signal strength callback
    */
    public void readRssi(final SettingCallback<Integer> callback) {
        // Gated on the BlueRock's own connection, but execute still skips the operation unless the
        // state is CONNECTED.
        if (blueRock != null && blueRock.isConnected()) {
            enqueue(new Operation() {
                @Override
                public void execute(Protocol protocol, Notification notification) {
                    blueRock.readRemoteRssi(new BlueRock.RssiCallback() {
                        @Override
                        public void onSuccess(int rssi) {
                            // Here the caller is told before done(), the reverse of the order in
                            // property reads and writes.
                            callback.onSuccess(rssi);
                            notification.done();
                        }

                        @Override
                        public void onFailure() {
                            DeviceConnectionException exception = new DeviceConnectionException("Unable to read RSSI");
                            // An RSSI failure carries no exception of its own, so one is created
                            // to feed the retry policy.
                            notification.failed(exception);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }

                @Override
                public RetryPolicy getRetryPolicy() {
                    return new DefaultRetryPolicy();
                }
            });
        } else {
            callback.onFailure(new NotConnectedException(configurableDevice));
        }
    }

    /**
     * Posted to the handler, so it runs after work already posted there; the state is left
     * unchanged, and later operations see a null BlueRock and fail with NotConnectedException.
     */
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (blueRock != null) {
                    blueRock.close();
                }
                blueRock = null;
            }
        });
    }

    /**
     * Delivers the firmware versions that readFirmwareSettings assembles from settings reads.
     */
    protected interface ReadFirmwareCallback {
        void onSuccess(DeviceFirmware firmware);

        void onFailure(DeviceConnectionException exception);
    }

    /**
     * A connection is in exactly one state; UPDATING_FIRMWARE is not CONNECTED, so isConnected is
     * false for the whole update.
     */
    public enum State {
        DISCONNECTED, CONNECTING, CONNECTED, UPDATING_FIRMWARE
    }

    /**
     * execute sets its notification before posting it; when it fires, it fails the attempt with
     * TimeoutOperationException, which may lead to a retry.
     */
    private static class TimeoutRunnable implements Runnable {
        Operation.Notification notification;

        @Override
        public void run() {
            notification.failed(new TimeoutOperationException());
        }
    }

    /**
     * Counts linkAdded calls minus linkRemoved calls, starting at zero; only a removal that brings
     * the count to exactly zero closes the connection, and a count below zero never does.
     */
    private int referenceCounter;

    public void linkAdded() {
        referenceCounter++;
    }

    public void linkRemoved() {
        referenceCounter--;
        if (referenceCounter == 0) {
            close();
        }
    }
}
