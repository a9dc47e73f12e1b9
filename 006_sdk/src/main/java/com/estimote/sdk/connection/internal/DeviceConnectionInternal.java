/*
 * Manages one Bluetooth connection to a configurable device and all the setting reads and writes
 * sent over it. connect() fetches the device's cloud settings (skipped when the SKIP_CLOUD flag is
 * set) and opens a BlueRock GATT link. It then checks the services, optionally authenticates,
 * reads the application version to decide which settings exist, and writes the cloud settings back
 * before telling listeners the device is connected. Property reads, writes and the firmware update
 * are queued operations, run one at a time on a main-looper handler, each with its own timeout and
 * retry policy. Typed settings are turned into bytes through PropertyDescriptor converters. A link
 * reference count closes the connection when the last user goes away.
 */
package com.estimote.sdk.connection.internal;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.connection.DeviceConnection;
import com.estimote.sdk.connection.DeviceConnectionCallback;
import com.estimote.sdk.connection.exceptions.DeviceAuthenticationException;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.InvalidSettingValueException;
import com.estimote.sdk.connection.exceptions.NotConnectedException;
import com.estimote.sdk.connection.exceptions.TimeoutOperationException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.DefaultRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.DeviceAuthenticator;
import com.estimote.sdk.connection.internal.protocols.DfuRetryPolicy;
import com.estimote.sdk.connection.internal.protocols.Operation;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.internal.protocols.RetryPolicy;
import com.estimote.sdk.connection.scanner.ConfigurableDevice;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class DeviceConnectionInternal {

  /**
   * Connection lifecycle. CONNECTED is set as soon as GATT services arrive, before authentication
   * and cloud sync finish; UPDATING_FIRMWARE stops the operation queue because
   * processNextOperation runs only in CONNECTED.
   */
  public enum State {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    UPDATING_FIRMWARE,
  }

  private final Context context;
  private final ConfigurableDevice device;
  private final BlueRockDevice blueRockDevice;
  private final Protocol protocol;
  private final DeviceAuthenticator authenticator;
  private final FirmwareUpdater firmwareUpdater;
  private final CloudSyncEngine cloudSyncEngine;
  private final Handler handler;

  /**
   * FIFO of pending operations. The head stays in the queue while it executes and is removed only
   * in onOperationFinished, so a size of one after an add means nothing is running yet.
   */
  private final Queue<Operation> operationQueue = new LinkedList<Operation>();
  /**
   * Full unfiltered descriptor list, kept so the map below can be rebuilt once the device's
   * application version is known.
   */
  private List<PropertyDescriptor> propertyDescriptorsList;
  /**
   * Starts as every descriptor keyed by setting id and is replaced by the version-filtered map in
   * checkDeviceVersion; isSettingAvailable and all setting lookups read this field.
   */
  private Map<SettingId, PropertyDescriptor> propertyDescriptors;
  /**
   * One aggregate per setting, so that a single protocol listener can fan notifications out to
   * many registered callbacks.
   */
  private final Map<SettingId, AggregatedSettingCallback> notifyCallbacks;

  private BlueRock blueRock;
  /**
   * Set after the first GATT refresh and never reset, so at most one refresh is attempted during
   * this object's lifetime.
   */
  private boolean didRefresh;
  private Set<DeviceConnectionCallback> deviceConnectionCallbacks;
  /**
   * Number of live links; linkRemoved closes the connection when it drops to zero.
   */
  private int referenceCounter;
  private State state;

  public DeviceConnectionInternal(Context context,
                                  ConfigurableDevice device,
                                  BlueRockDevice blueRockDevice,
                                  Protocol protocol,
                                  DeviceAuthenticator authenticator,
                                  FirmwareUpdater firmwareUpdater,
                                  List<PropertyDescriptor> propertyDescriptors,
                                  CloudSyncEngine cloudSyncEngine) {

    this.context = context;
    this.device = device;
    this.protocol = protocol;
    this.blueRockDevice = blueRockDevice;
    this.authenticator = authenticator;
    this.firmwareUpdater = firmwareUpdater;
    this.cloudSyncEngine = cloudSyncEngine;
    this.propertyDescriptors = new HashMap<SettingId, PropertyDescriptor>();
    this.deviceConnectionCallbacks = new LinkedHashSet<DeviceConnectionCallback>();
    this.propertyDescriptorsList = propertyDescriptors;

    for (PropertyDescriptor descriptor : propertyDescriptors) {
      this.propertyDescriptors.put(descriptor.id, descriptor);
    }

    this.notifyCallbacks = new HashMap<SettingId, AggregatedSettingCallback>();
    // Every posted step, including timeouts and retries, runs on the main thread through this
    // handler, which keeps state changes and queue processing on one thread.
    this.handler = new Handler(Looper.getMainLooper());
    this.state = State.DISCONNECTED;
  }

  public CloudSyncEngine getCloudSynchEngine() {
    return cloudSyncEngine;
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

  private void changeState(DeviceConnectionInternal.State state) {
    if (this.state != state) {
      L.d("Changing internal connection state from " + this.state + " to " + state);
      this.state = state;
    }
  }

  /**
   * Adds callback for device connection events
   *
   * @param deviceConnectionCallback callback notified about connection events
   */
  public void addDeviceConnectionCallback(DeviceConnectionCallback deviceConnectionCallback) {
    this.deviceConnectionCallbacks.add(deviceConnectionCallback);
  }

  /**
   * Removes callback for device connection events
   *
   * @param deviceConnectionCallback callback that will be removed
   */
  public void removeDeviceConnectionCallback(DeviceConnectionCallback deviceConnectionCallback) {
    this.deviceConnectionCallbacks.remove(deviceConnectionCallback);
  }

  public Map<SettingId, PropertyDescriptor> getPropertyDescriptors() {
    return propertyDescriptors;
  }

  public ConfigurableDevice getDevice() {
    return device;
  }

  /**
   * Connects to device.
   */
  public void connect() {
    // The state changes synchronously, so isConnecting() is true before the posted work runs.
    changeState(State.CONNECTING);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (Flags.SKIP_CLOUD.isSet(context)) {
          connectInternal(new Device());
        } else {
          // The cloud lookup comes first; its result is later handed to saveSettingsToDevice after
          // the BLE link is up.
          cloudSyncEngine.getDeviceSettings(device.deviceId, new SettingCallback<Device>() {
            @Override
            public void onSuccess(final Device device) {
              // Reposted so that connectInternal runs on the main-looper handler like the rest of
              // the state machine.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  connectInternal(device);
                }
              });
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
              // A cloud failure ends the attempt before any BLE link is created, and listeners
              // receive onConnectionFailed.
              changeState(State.DISCONNECTED);
              for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                callback.onConnectionFailed(exception);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Builds a new BlueRock link whose callbacks drive the state machine; the Device argument is the
   * cloud configuration that is carried through to checkDeviceVersion.
   */
  private void connectInternal(final Device device) {
    blueRock = new BlueRock(context, blueRockDevice, new BlueRock.ConnectionCallback() {
      @Override
      public void onConnected(final List<BluetoothGattService> services) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            // CONNECTED is set before authentication and the version read, because readSetting
            // drops requests during CONNECTING and the queue only runs while connected.
            changeState(State.CONNECTED);
            onDeviceConnected(services, device);
          }
        });
      }

      @Override
      public void onConnectionError(final GattError gattError, final String errorMsg) {
        // Errors that arrive while already disconnected or during a firmware update are ignored,
        // so a link dropped during the update is not reported as a connection failure.
        if (!isDisconnected() && !isUpdatingFirmware()) {
          L.e(errorMsg);
          changeState(State.DISCONNECTED);
          callOnConnectionFailed(new DeviceConnectionException(errorMsg));
        }
      }

      @Override
      public void onDisconnected() {
        if (!isDisconnected() && !isUpdatingFirmware()) {
          changeState(State.DISCONNECTED);
          protocol.onDisconnected(blueRock);
          for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
              callback.onDisconnected();
            } catch (Exception e) {
              L.e("Connection callback throw an error on disconnect", e);
            }
          }
          // Pending operations fail with NotConnectedException so that their callers are not left
          // waiting.
          clearQueue();
        }
      }
    });

    // Connection attempt timeout in seconds.
    this.blueRock.setConnectionTimeoutSec(120);
    this.blueRock.connect();
  }

  private synchronized void clearQueue() {
    for (Operation operation : operationQueue) {
      operation.onFailure(new NotConnectedException(device));
    }
    operationQueue.clear();
    // Passing null removes every pending runnable on this handler: queued executions, timeouts,
    // delayed retries, and any other posted work such as a pending close.
    handler.removeCallbacksAndMessages(null);
  }

  private void callOnConnectionFailed(DeviceConnectionException exception) {
    for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
      try {
        callback.onConnectionFailed(exception);
      } catch (Exception e) {
        L.e("Connection callback throw an error on connection error", e);
      }
    }
  }

  private void onDeviceConnected(final List<BluetoothGattService> services,
                                 final Device device) {
    // An empty service list and a protocol that cannot process the services are handled the same
    // way.
    if (services.isEmpty() || !protocol.processServices(blueRock, services)) {
      // The first failure triggers a GATT service refresh; any failure after that closes the link
      // and reports a failure with DISCONNECTED.
      if (!this.didRefresh) {
        L.i("Refreshing BLE services");
        this.didRefresh = true;
        this.blueRock.refresh();
      } else {
        changeState(State.DISCONNECTED);
        callOnConnectionFailed(
            new DeviceConnectionException("Unable to discover required GATT services"));
        this.blueRock.close();
        L.e("Unable to process BLE GATT services");
      }
    } else {
      // A null authenticator means the device needs no authentication, so the flow goes straight
      // to the version check.
      if (authenticator != null) {
        authenticator.authenticate(this, new DeviceAuthenticator.AuthCallback() {
          @Override
          public void onSuccess() {
            checkDeviceVersion(device);
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
            changeState(State.DISCONNECTED);
            callOnConnectionFailed(new DeviceAuthenticationException(exception));
            close();
          }
        });
      } else {
        checkDeviceVersion(device);
      }
    }
  }

  /**
   * Reads APPLICATION_VERSION through the normal queued path, using the initial unfiltered map,
   * since the filtered map cannot be built without that value.
   */
  private void checkDeviceVersion(final Device device) {
    readSetting(SettingId.APPLICATION_VERSION, new SettingCallback<Version>() {
      @Override
      public void onSuccess(Version value) {
        // From here on, settings that the firmware version does not support count as unavailable,
        // and reads or writes of them fail with UnsupportedSettingException.
        propertyDescriptors =
                filterDescriptors(value, propertyDescriptorsList);
        if (Flags.SKIP_CLOUD.isSet(context)) {
          changeState(State.CONNECTED);
          for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
            try {
              callback.onConnected();
            } catch (Exception e) {
              L.e("Connection callback throw an error on connected", e);
            }
          }
        } else {
          // The state is already CONNECTED here, which writeSetting requires, while listeners
          // still have not received onConnected.
          cloudSyncEngine.saveSettingsToDevice(DeviceConnectionInternal.this, device, new SettingCallback() {
            @Override
            public void onSuccess(Object value) {
              changeState(State.CONNECTED);
              // The status update is not awaited; listeners are notified right after it is
              // started.
              cloudSyncEngine.updateStatus(DeviceConnectionInternal.this);

              for (DeviceConnectionCallback callback : deviceConnectionCallbacks) {
                try {
                  callback.onConnected();
                } catch (Exception e) {
                  L.e("Connection callback throw an error on connected", e);
                }
              }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
              changeState(State.DISCONNECTED);
              callOnConnectionFailed(exception);
              close();
            }
          });
        }
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        // Any failure in the connect sequence goes through the same path: DISCONNECTED, notify
        // listeners, then close the link.
        changeState(State.DISCONNECTED);
        callOnConnectionFailed(exception);
        close();
      }
    });
  }


  /**
   * Keeps a descriptor only when version.compareTo(availableFrom) is zero or positive, meaning the
   * device firmware is at or past the version that added the setting.
   */
  private Map<SettingId, PropertyDescriptor> filterDescriptors(Version version, List<PropertyDescriptor> propertyDescriptors) {
    Map<SettingId, PropertyDescriptor> filteredDescriptors = new HashMap<SettingId, PropertyDescriptor>();
    for (PropertyDescriptor descriptor : propertyDescriptors) {
      if (version.compareTo(descriptor.availableFrom) >= 0) {
        filteredDescriptors.put(descriptor.id, descriptor);
      }
    }
    return filteredDescriptors;
  }

  /**
   * Reads settings one at a time in iteration order and always finishes with onSuccess once
   * started. Settings that are unavailable or fail to read are left out of the map, so reading [A,
   * B, C] where B is unsupported and C fails returns a map holding only A.
   */
  public void readSettings(Collection<SettingId> settings,
                           final SettingCallback<Map<SettingId, Object>> callback) {

    if (!isConnected()) {
      callback.onFailure(new NotConnectedException(device));
      return;
    }

    // Copied into a private queue, so the caller's collection is never changed as items are
    // consumed.
    final Queue<SettingId> settingsToRead = new LinkedList<SettingId>(settings);
    final Map<SettingId, Object> values = new HashMap<SettingId, Object>();

    readSettingFromQueue(settingsToRead, values, callback);
  }

  private void readSettingFromQueue(final Queue<SettingId> queue,
                                    final Map<SettingId, Object> values,
                                    final SettingCallback<Map<SettingId, Object>> callback) {
    // A connection lost partway through ends the chain with the values gathered so far, not with a
    // failure.
    if (!isConnected()) {
      callback.onSuccess(values);
      return;
    }

    if (queue.isEmpty()) {
      callback.onSuccess(values);
      return;
    }

    final SettingId settingId = queue.poll();
    if (!isSettingAvailable(settingId)) {
      L.d("Setting " + settingId + " is not available on this device.");
      // Unavailable settings are skipped by a synchronous recursive call, while available ones
      // continue from the read callback.
      readSettingFromQueue(queue, values, callback);
      return;
    }

    readSetting(settingId, new SettingCallback<Object>() {
      @Override
      public void onSuccess(Object value) {
        values.put(settingId, value);
        readSettingFromQueue(queue, values, callback);
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        L.e("Unable to read setting: " + settingId, exception);
        readSettingFromQueue(queue, values, callback);
      }
    });
  }

  /**
   * Processing starts only when the queue goes from empty to one entry; otherwise the running
   * operation starts the next one when it finishes.
   */
  private synchronized void enqueue(Operation operation) {
    Preconditions.checkNotNull(operation, "Operation cannot be null");

    operationQueue.add(operation);
    if (operationQueue.size() == 1 && isConnected()) {
      processNextOperation();
    }
  }

  /**
   * Peeks instead of polling, so the operation stays at the head until onOperationFinished removes
   * it. Execution is posted to the handler, not run on the caller's stack.
   */
  private synchronized void processNextOperation() {
    if (operationQueue.isEmpty() || !isConnected()) {
      return;
    }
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
      L.d("processNextOperation() -> " + "Stopping queue for DFU ");
    }
  }

  private synchronized void onOperationFinished() {
    operationQueue.poll();
    processNextOperation();
  }

  /**
   * Posted with the operation's timeout; if it fires, it sends the operation through the same
   * failure and retry path as a protocol error.
   */
  private static class TimeoutRunnable implements Runnable {
    Operation.Notification notification;

    @Override
    public void run() {
      notification.failed(new TimeoutOperationException());
    }
  }

  /**
   * Runs one attempt of an operation. Each attempt, including retries, gets a new timeout runnable
   * and notification, and execute calls itself again for each retry.
   */
  private void execute(final Operation operation) {
    if (!isConnected()) {
      return;
    }

    final TimeoutRunnable timeoutHandler = new TimeoutRunnable();
    final RetryPolicy retryPolicy = operation.getRetryPolicy();
    final Operation.Notification notification = new Operation.Notification() {
      @Override
      public void done() {
        // The timeout is cancelled and the queue advance is posted, so the next operation starts
        // only after the current callback returns.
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
        // A retry cancels the current timeout and re-executes after the policy delay; the retry
        // re-checks the connection and reports the original exception if the link has gone.
        if (retryPolicy.shouldTryAgain(exception)) {
          L.w("Operation failed with " + exception.getClass().getSimpleName() + ": " +
              exception.getMessage() + " Retrying.");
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
          // The operation is given up: the caller gets the failure and done() moves the queue
          // forward.
          operation.onFailure(exception);
          done();
        }
      }
    };

    timeoutHandler.notification = notification;
    // The timeout is armed before the operation starts, so a protocol call that never calls back
    // still ends in failed().
    handler.postDelayed(timeoutHandler, retryPolicy.getTimeoutMs());
    operation.execute(protocol, notification);
  }

  /**
   * Queues a raw property read; the BlueRock link and connection are checked again at execution
   * time because the state can change while the operation waits in the queue.
   */
  public void readProperty(final PropertyId property, final Protocol.ReadCallback callback) {
    enqueue(new Operation() {

      @Override
      public void execute(Protocol protocol, final Notification notification) {
        if (blueRock == null || !isConnected()) {
          callback.onFailure(new NotConnectedException(device));
          return;
        }

        protocol.readProperty(blueRock, property, new Protocol.ReadCallback() {
          @Override
          public void onSuccess(byte[] data) {
            // done() comes before the caller's callback, but the queue advance it posts runs only
            // after this callback has returned.
            notification.done();
            callback.onSuccess(data);
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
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
  }

  /**
   * Queues a raw byte write with the same execution-time connection check and retry handling as
   * readProperty.
   */
  public void writeProperty(final PropertyId property,
                            final byte[] data,
                            final Protocol.WriteCallback callback) {
    enqueue(new Operation() {

      @Override
      public void execute(Protocol protocol, final Notification notification) {
        if (blueRock == null || !isConnected()) {
          callback.onFailure(new NotConnectedException(device));
          return;
        }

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
   * The first registration for a setting creates the aggregate and installs one protocol listener
   * that decodes through the descriptor's converter. Later registrations only add to the
   * aggregate, and an unsupported setting is reported to the caller as
   * UnsupportedSettingException.
   */
  public <T> void registerSettingNotification(SettingId settingId, SettingCallback<T> callback) {
    AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
    if (aggregatedSettingCallbacks == null) {
      aggregatedSettingCallbacks
          = new AggregatedSettingCallback<T>();

      notifyCallbacks.put(settingId, aggregatedSettingCallbacks);
      PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
      if (descriptor == null) {
        callback.onFailure(new UnsupportedSettingException(settingId));
        return;
      }

      protocol.setPropertyListener(blueRock, descriptor.propertyId,
                                   wrapCallback((PropertyDescriptor<T>) descriptor,
                                                aggregatedSettingCallbacks));
    }

    aggregatedSettingCallbacks.registerCallback(callback);
  }

  /**
   * The protocol listener is removed only when the last callback for the setting is unregistered.
   */
  public <T> void unregisterSettingNotification(SettingId settingId, SettingCallback<T> callback) {
    AggregatedSettingCallback<T> aggregatedSettingCallbacks = notifyCallbacks.get(settingId);
    if (aggregatedSettingCallbacks != null) {
      aggregatedSettingCallbacks.unregisterCallback(callback);
      if (aggregatedSettingCallbacks.isEmpty()) {
        notifyCallbacks.remove(settingId);
        PropertyDescriptor descriptor = propertyDescriptors.get(settingId);
        if (descriptor == null) {
          callback.onFailure(new UnsupportedSettingException(settingId));
          return;
        }

        protocol.removePropertyListener(blueRock, descriptor.propertyId);
      }
    }
  }

  /**
   * Adapts a byte-level read callback into a typed one. Because callback.onSuccess runs inside the
   * try, an exception thrown by it also reaches callback.onFailure as a DeviceConnectionException.
   */
  private <T> Protocol.ReadCallback wrapCallback(final PropertyDescriptor<T> descriptor,
                                                 final SettingCallback<T> callback) {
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

  /**
   * During CONNECTING or UPDATING_FIRMWARE the request is dropped without calling either callback
   * method; in DISCONNECTED it fails with NotConnectedException.
   */
  public <T> void readSetting(SettingId settingId, final SettingCallback<T> callback) {
    if (state == State.UPDATING_FIRMWARE || state == State.CONNECTING) {
      return;
    }

    if (state != State.CONNECTED) {
      callback.onFailure(new NotConnectedException(device));
      return;
    }

    PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
    if (descriptor == null) {
      callback.onFailure(new UnsupportedSettingException(settingId));
      return;
    }

    // A custom read handler takes over the whole read; otherwise the bytes come from one queued
    // readProperty and are decoded by the descriptor's converter.
    if (descriptor.customReadHandler != null) {
      descriptor.customReadHandler.read(this, descriptor, callback);
    } else {
      readProperty(descriptor.propertyId, wrapCallback(descriptor, callback));
    }
  }

  public <T> void writeSetting(SettingId settingId, final T value, final SettingCallback<T> callback) {
    if (state != State.CONNECTED) {
      callback.onFailure(new NotConnectedException(device));
      return;
    }
    PropertyDescriptor<T> descriptor = propertyDescriptors.get(settingId);
    if (descriptor == null) {
      callback.onFailure(new UnsupportedSettingException(settingId));
      return;
    }

    // A custom write handler replaces conversion and the raw write; on success the caller receives
    // the value it passed in.
    if (descriptor.customWriteHandler != null) {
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
    } else {
      checkIfSettingWriteNeedsPreviousValue(descriptor, value, callback);
    }
  }

  /**
   * When the descriptor requires the previous value, the current bytes are read first so the
   * converter can build the new bytes from them. The read and the write are separate queued
   * operations, so other queued work can run between them.
   */
  private <T> void checkIfSettingWriteNeedsPreviousValue(final PropertyDescriptor<T> descriptor, final T value, final SettingCallback<T> callback) {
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

  /**
   * Validates the value, converts it to bytes, and queues the write; a null or throwing converter
   * becomes a DeviceConnectionException carrying the setting id and both values.
   */
  private <T> void writeSettingInternal(PropertyDescriptor<T> descriptor, byte[] prevValue, final T value, final SettingCallback<T> callback) {
    Preconditions.checkNotNull(descriptor.propertyId,
        "Property ID cannot be null for setting " + descriptor.id);

    // Invalid values are rejected before anything is queued, so no bytes are sent.
    if (!descriptor.converter.isValid(value)) {
      callback.onFailure(new InvalidSettingValueException(descriptor.id, value));
      return;
    }

    byte[] data = null;
    try {
      data = descriptor.converter.toBytes(prevValue, value);
      if (data == null) {
        callback.onFailure(new DeviceConnectionException(
            "Converter returned null for setting " + descriptor.id));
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
      callback.onFailure(new DeviceConnectionException(
          "Converter exception for setting " + descriptor.id + ": " + prevValue + ",  " + value,
          e));
      return;
    }
  }

  /**
   * Only meaningful after checkDeviceVersion has run; before that, every descriptor passed to the
   * constructor counts as available.
   */
  public <T> boolean isSettingAvailable(SettingId<T> settingId) {
    return propertyDescriptors.containsKey(settingId);
  }

  /**
   * Reads the current firmware versions first, because the updater needs them, then starts the
   * update as a queued operation.
   */
  public void updateDevice(final DeviceConnection.FirmwareUpdateCallback callback) {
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
   * The update runs as a queued operation so that it begins only after the operations ahead of it
   * have finished.
   */
  private void startFirmwareUpdater(final DeviceFirmware currentBeaconFirmware, final DeviceConnection.FirmwareUpdateCallback callback) {
    if (firmwareUpdater != null) {
      enqueue(new Operation() {
        @Override
        public void execute(Protocol protocol, Notification notification) {
          // UPDATING_FIRMWARE halts the queue and makes the BlueRock callbacks ignore disconnects
          // and errors. done() is called at once, so the operation's timeout does not cover the
          // update itself.
          changeState(State.UPDATING_FIRMWARE);
          notification.done();

          firmwareUpdater.updateFirmware(device, currentBeaconFirmware, new DeviceConnection.FirmwareUpdateCallback() {
            @Override
            public void onSuccess() {
              // The connection ends in DISCONNECTED whether the update succeeds or fails, and
              // deviceConnectionCallbacks are not told about it.
              changeState(State.DISCONNECTED);
              callback.onSuccess();
            }

            @Override
            public void onProgress(float percentage, String stage) {
              callback.onProgress(percentage, stage);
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
          return new DfuRetryPolicy();
        }
      });
    } else {
      callback.onFailure(new DeviceConnectionException("Update not supported"));
    }
  }

  /**
   * Reads the same firmware versions as updateDevice, then asks the updater whether a newer
   * firmware exists; errors go to onError.
   */
  public void checkForFirmwareUpdate(final DeviceConnection.CheckFirmwareCallback callback) {
    if (isConnected()) {
      readFirmwareSettings(new ReadFirmwareCallback() {
        @Override
        public void onSuccess(DeviceFirmware firmware) {
          // As in startFirmwareUpdater(), a missing firmwareUpdater is reported as an error.
          if (firmwareUpdater == null) {
            callback.onError(new DeviceConnectionException("Update not supported"));
            return;
          }
          firmwareUpdater.checkFirmware(device.deviceId, firmware, callback);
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
   * Reads hardware, bootloader and application versions in one readSettings call; because
   * readSettings leaves out failed reads, any of the three can be null in the result.
   */
  private void readFirmwareSettings(final ReadFirmwareCallback callback) {
    List<SettingId> settingIds = Arrays.asList(
        SettingId.HARDWARE_VERSION,
        SettingId.BOOTLOADER_VERSION,
        SettingId.APPLICATION_VERSION);
    readSettings(settingIds, new SettingCallback<Map<SettingId, Object>>() {
      @Override
      public void onSuccess(Map<SettingId, Object> value) {
        Version currentApp = (Version) value.get(SettingId.APPLICATION_VERSION);
        Version currentBootloader = (Version) value.get(SettingId.BOOTLOADER_VERSION);
        String currentHardware = (String) value.get(SettingId.HARDWARE_VERSION);
        // A missing bootloader version is passed on as an empty string. A missing application
        // version is reported as a failure.
        if (currentApp == null) {
          callback.onFailure(new DeviceConnectionException("Unable to read application version"));
          return;
        }
        if (currentBootloader == null) {
          callback.onSuccess(new DeviceFirmware(currentApp.toString(), currentHardware, ""));
          return;
        }
        callback.onSuccess(new DeviceFirmware(currentApp.toString(), currentHardware, currentBootloader.toString()));
      }

      @Override
      public void onFailure(DeviceConnectionException exception) {
        callback.onFailure(exception);
      }
    });
  }

  /**
   * Posted to the handler so it runs after work already queued there. It nulls blueRock, so later
   * queued operations fail with NotConnectedException; the state field is not changed here.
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
   * Each link added must be matched by one linkRemoved call.
   */
  public void linkAdded() {
    referenceCounter++;
  }

  public void linkRemoved() {
    referenceCounter--;
    // Only the step down to exactly zero closes the connection; further removals push the counter
    // below zero without closing again.
    if (referenceCounter == 0) {
      close();
    }
  }

  /**
   * Result of readFirmwareSettings: either a DeviceFirmware built from the version reads, or the
   * failure that stopped it.
   */
  protected interface ReadFirmwareCallback {
    void onSuccess(DeviceFirmware firmware);

    void onFailure(DeviceConnectionException e);
  }
}
