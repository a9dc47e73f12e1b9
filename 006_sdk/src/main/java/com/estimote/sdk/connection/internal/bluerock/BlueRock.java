/*
 * Manages one GATT connection to a single device. connect posts a timeout and opens GATT; the
 * callback discovers services once the link is up, and only then reports the connection. A status
 * of GATT_ERROR while not connected hands over to a recovery helper, which closes and reopens
 * GATT. Reads, writes and descriptor writes go into a queue that driveQueue runs one at a time,
 * with currentOperation marking the request in flight until its GATT callback clears it. Change
 * notifications fan out to callbacks registered per characteristic UUID. Each way of ending the
 * connection goes through closeInternal.
 */
package com.estimote.sdk.connection.internal.bluerock;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.estimote.sdk.internal.LinkedMultimap;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.RecoveryHelper;
import com.estimote.sdk.internal.utils.L;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
public class BlueRock {

  /**
   * Converted with TimeUnit in connect, so the default gives a 40000 ms delay before the timeout
   * check runs.
   */
  private static final int DEFAULT_CONNECTION_TIMEOUT_SEC = 40;
  private static final int GATT_ERROR = 133;

  private final Context context;
  private final BlueRockDevice device;
  private final ConnectionCallback callback;
  private final Runnable timeoutRunnable;
  private final Handler handler;
  /**
   * Requests waiting to start; driveQueue polls them in insertion order, and closeInternal clears
   * them without calling their callbacks.
   */
  private final ConcurrentLinkedQueue<GattOperation> queue;
  private BluetoothGatt gatt;
  private State state;
  /**
   * Non-null while a request is in flight; driveQueue starts nothing new until a GATT callback or
   * closeInternal sets it back to null.
   */
  private GattOperation currentOperation;
  /**
   * Callbacks keyed by characteristic UUID, called on each change for that UUID until
   * disableAllNotifications removes them.
   */
  private LinkedMultimap<UUID, OperationCallback> notifyCallbacks;
  private final RecoveryHelper recoveryHelper;

  public List<BluetoothGattService> services;
  private int connectionTimeoutSec = DEFAULT_CONNECTION_TIMEOUT_SEC;
  /**
   * Callers waiting on the one RSSI read in flight; emptied when the result arrives, when the
   * request fails to start, or when the timeout runs.
   */
  private final List<RssiCallback> rssiCallbacks;
  /**
   * Non-null only while an RSSI timeout is posted, which stops readRemoteRssi from posting a
   * second one.
   */
  private Runnable rssiTimeoutRunnable;

  public BlueRock(final Context context, final BlueRockDevice device, final ConnectionCallback callback) {
    this.context = context;
    this.device = device;
    this.callback = callback;
    state = State.DISCONNECTED;
    // Both timeouts posted through this handler run on the main thread of the given context.
    handler = new Handler(context.getMainLooper());
    timeoutRunnable = createTimeoutRunnable();
    queue = new ConcurrentLinkedQueue<GattOperation>();
    notifyCallbacks = new LinkedMultimap<UUID, OperationCallback>();
    // After recovery the old GATT object is closed and a fresh attempt started. connect's timeout
    // is not reposted, so the original timeout still bounds the whole attempt, including the
    // recovery. refreshDeviceCache gives false when gatt is already null, as the exception inside
    // it is caught.
    recoveryHelper = new RecoveryHelper(context, new RecoveryHelper.RecoveryListener() {
      @Override
      public void recoveryFinished() {
        refreshDeviceCache(gatt);
        if (gatt != null) {
          gatt.close();
        }
        gatt = null;
        connectInternal();
      }
    });
    rssiCallbacks = new ArrayList<RssiCallback>();
  }

  public boolean isConnected() {
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    // Both the system's view of the link and this object's own state must say connected, so a link
    // that is up before discovery finishes counts as not connected.
    int connectionState = bluetoothManager.getConnectionState(device.bluetoothDevice, 7);
    return connectionState == BluetoothGatt.STATE_CONNECTED && state == State.CONNECTED;
  }

  /**
   * Takes effect on the next connect call, since the delay is read only there.
   */
  public void setConnectionTimeoutSec(int timeoutSec) {
    this.connectionTimeoutSec = timeoutSec;
  }

  public void connect() {
    // Posted once per connect, not per internal attempt, so reconnects made during recovery share
    // this timeout.
    handler.postDelayed(timeoutRunnable, TimeUnit.SECONDS.toMillis(connectionTimeoutSec));
    connectInternal();
  }

  private void connectInternal() {
    L.d("Trying to connect to GATT");
    state = State.CONNECTING;
    gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        L.v("onConnectionStateChange status=" + status + " newState=" + newState + " (BlueRock:" + state + ")");
        // A link coming up is not reported yet; onServicesDiscovered calls notifiedConnected once
        // discovery succeeds.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
          L.d("Connected to GATT server, discovering services: " + gatt.discoverServices());
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED && state == State.CONNECTED) {
          // This branch is tested before the GATT_ERROR one, so a drop after a full connection is
          // a disconnect whatever its status. A drop during recovery is expected and not reported.
          L.w("Disconnected from GATT (we were connected)");
          if (!recoveryHelper.isRecovering()) {
            notifyDisconnected();
          }
        } else if (status == GATT_ERROR) {
          // Reached when the link went down without a completed connection and the status equals
          // GATT_ERROR.
          L.d("Trying GATT error recovery");
          recoveryHelper.startRecovery();
        } else {
          // Any other failure before a completed connection ends the attempt through
          // notifyConnectionError, which closes GATT and cancels the timeout.
          L.w("Disconnected from GATT server " +
              "(we were trying to connect, statusCode=" + status + ": " + GattError.getGettError(status) + " )");
          notifyConnectionError(GattError.getGettError(status),
              String.format("Disconnected from beacon while trying to connect. Error code %d: %s",
                  status, GattError.getGettError(status)));

        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          L.v("Services discovered");
          // Only notifiedConnected moves state to CONNECTED and cancels the connection timeout.
          BlueRock.this.notifiedConnected(gatt.getServices());
        } else {
          L.w("Could not discover services (status: " + status + "). Disconnecting");
          // During a first connection the state is not yet CONNECTED, so the resulting state
          // change ends as a connection error or a recovery. After refresh it is handled as a
          // disconnect.
          gatt.disconnect();
        }
      }

      // Assumes the request in flight is a read; its status goes to that operation's callback
      // before the queue moves on.
      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        ((GattCharacteristicReadOperation) currentOperation).onRead(characteristic, status);
        // Clearing the marker first is what lets driveQueue start the next request.
        currentOperation = null;
        driveQueue();
      }

      // Same hand-off as for reads, with the request in flight taken to be a write.
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        ((GattCharacteristicWriteOperation) currentOperation).onWrite(characteristic, status);
        currentOperation = null;
        driveQueue();
      }

      // The status is ignored: descriptor writes carry no callback, and this only releases the
      // queue.
      @Override
      public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        currentOperation = null;
        driveQueue();
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (notifyCallbacks.containsKey(characteristic.getUuid())) {
          // Iterates over a copy, so a callback may add or remove callbacks for this UUID without
          // disturbing the loop.
          List<BlueRock.OperationCallback> callbacks = new ArrayList<BlueRock.OperationCallback>(notifyCallbacks.getAll(characteristic.getUuid()));
          for (BlueRock.OperationCallback callback : callbacks) {
            callback.onSuccess(characteristic);
          }
        }
      }

      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The result came in time, so the pending timeout is cancelled before the waiters are
        // answered.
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
        rssiCallbacks.clear();
      }
    });
  }

  /**
   * When connected, clears the cached services and rediscovers them, which ends in a further
   * onConnected call. When disconnected, it starts a new connection. While connecting, it does
   * nothing.
   */
  public synchronized void refresh() {
    if (state == State.CONNECTED && gatt != null) {
      refreshDeviceCache(gatt);
      gatt.discoverServices();
    } else if (state == State.DISCONNECTED) {
      connect();
    }
  }

  /**
   * Reports onDisconnected even if no connection was ever made, after releasing GATT and dropping
   * queued requests.
   */
  public void close() {
    notifyDisconnected();
  }

  /**
   * Fails the callback at once when not connected; otherwise the read waits its turn in the queue.
   */
  public void readCharacteristic(final BluetoothGattCharacteristic characteristic, final OperationCallback callback) {
    if (!checkConnected(callback)) return;
    Preconditions.checkNotNull(characteristic, "Characteristic object cannot be null.");
    queue.add(new GattCharacteristicReadOperation(characteristic, callback));
    driveQueue();
  }

  /**
   * Recurses past requests whose execute returned false, since no GATT callback will restart the
   * queue for them. With queue [a, b] and a failing to start, a is dropped and b starts in the
   * same call.
   */
  private void driveQueue() {
    if (currentOperation != null) return;
    if (queue.size() == 0) {
      currentOperation = null;
      return;
    }
    currentOperation = queue.poll();
    if (!currentOperation.execute(gatt)) {
      currentOperation = null;
      driveQueue();
    }
  }

  public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final OperationCallback callback) {
    if (!checkConnected(callback)) return;
    // The bytes are taken from the characteristic when the request is queued, not when it runs.
    queue.add(new GattCharacteristicWriteOperation(characteristic, callback, characteristic.getValue()));
    driveQueue();
  }

  public void readRemoteRssi(RssiCallback callback) {
    // Registered first, then removed and failed at once if there is no GATT or the request cannot
    // start; otherwise it waits for onReadRemoteRssi or the timeout.
    rssiCallbacks.add(callback);
    if (gatt == null || !gatt.readRemoteRssi()) {
      rssiCallbacks.remove(callback);
      callback.onFailure();
    } else {
      // Only the first waiter posts the 5 s timeout, so a caller joining 3 s later is failed after
      // 2 s if no result comes.
      if (rssiTimeoutRunnable == null) {
        rssiTimeoutRunnable = new Runnable() {
          @Override
          public void run() {
            for (RssiCallback rssiCallback : rssiCallbacks) {
              rssiCallback.onFailure();
            }
            rssiCallbacks.clear();
            rssiTimeoutRunnable = null;
          }
        };
        handler.postDelayed(rssiTimeoutRunnable, TimeUnit.SECONDS.toMillis(5));
      }
    }
  }

  /**
   * get(0) throws if the characteristic has no descriptors. The callback is registered before the
   * enabling descriptor write has even been queued.
   */
  public void notifyCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback callback) {
    if (!checkConnected(callback)) return;
    notifyCallbacks.put(characteristic.getUuid(), callback);
    gatt.setCharacteristicNotification(characteristic, true);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
    queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    driveQueue();
  }

  /**
   * Same as notifyCharacteristic, but writes the indication value to the first descriptor.
   */
  public void indicateCharacteristic(BluetoothGattCharacteristic characteristic, OperationCallback callback) {
    if (!checkConnected(callback)) return;
    notifyCallbacks.put(characteristic.getUuid(), callback);
    gatt.setCharacteristicNotification(characteristic, true);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
    queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
    driveQueue();
  }

  /**
   * Removes every callback for this UUID and queues the disabling write. Without a connection it
   * returns silently, as there is no callback to fail.
   */
  public void disableAllNotifications(BluetoothGattCharacteristic characteristic) {
    if (!checkConnected(null)) return;
    notifyCallbacks.remove(characteristic.getUuid());
    gatt.setCharacteristicNotification(characteristic, false);
    BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    queue.add(new GattDescriptorWriteOperation(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
    driveQueue();
  }

  /**
   * Runnable that checks the connection state after the connection timeout and reports an error if not connected.
   */
  private Runnable createTimeoutRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // Reports only if no successful discovery happened before the delay ran out.
        if (state != State.CONNECTED) {
          notifyConnectionError(GattError.UNKNOWN, "Timeout while connecting to beacon");
        }
      }
    };
  }

  private synchronized void notifiedConnected(List<BluetoothGattService> services) {
    L.v("Connected to device");
    state = State.CONNECTED;
    handler.removeCallbacks(timeoutRunnable);
    this.services = services;
    callback.onConnected(services);
  }

  private synchronized void notifyDisconnected() {
    // Cleanup runs before the state change and callback, so a callback that reconnects starts from
    // a released GATT and an empty queue.
    closeInternal();
    state = State.DISCONNECTED;
    callback.onDisconnected();
  }

  private synchronized void notifyConnectionError(GattError errorCode, String errorMsg) {
    closeInternal();
    state = State.DISCONNECTED;
    callback.onConnectionError(errorCode, errorMsg);
  }

  /**
   * Closes and forgets GATT, cancels the connection timeout, and drops queued and in-flight
   * requests without answering them. The RSSI timeout and the notification callbacks are left
   * untouched.
   */
  private synchronized void closeInternal() {
    if (gatt != null) {
      gatt.close();
    }
    gatt = null;
    handler.removeCallbacks(timeoutRunnable);
    queue.clear();
    currentOperation = null;
  }

  /**
   * Needs both a GATT object and the CONNECTED state; a null callback makes the failure silent.
   */
  private boolean checkConnected(OperationCallback callback) {
    if (gatt == null || state != State.CONNECTED) {
      if (callback != null) {
        callback.onFailure();
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Calls BluetoothGatt's method named refresh through reflection and returns its result. Any
   * exception, including a missing method or a null gatt, is logged and gives false.
   */
  private boolean refreshDeviceCache(BluetoothGatt gatt) {
    try {
      BluetoothGatt localBluetoothGatt = gatt;
      Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
      if (localMethod != null) {
        boolean bool = (Boolean) localMethod.invoke(localBluetoothGatt);
        return bool;
      }
    } catch (Exception localException) {
      L.e("An exception occurred while refreshing device");
    }
    return false;
  }

  /**
   * onConnected follows successful service discovery; onConnectionError and onDisconnected both
   * come after GATT has been closed.
   */
  public interface ConnectionCallback {
    void onConnected(List<BluetoothGattService> gatt);
    void onConnectionError(GattError error, String message);
    void onDisconnected();
  }

  public interface OperationCallback {
    void onSuccess(BluetoothGattCharacteristic characteristic);
    void onFailure();
  }

  public interface RssiCallback {
    void onSuccess(int rssi);
    void onFailure();
  }

  /**
   * CONNECTING lasts from connectInternal until services are discovered, including any recovery.
   */
  enum State {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
  }
}
