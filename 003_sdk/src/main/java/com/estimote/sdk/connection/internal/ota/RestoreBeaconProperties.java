/*
 * Reconnects to a beacon and writes seven saved property values back into its characteristics,
 * then reports one outcome through Callback. start() turns off the connection's cloud saving and
 * authenticates. The onConnected event runs restoreProperties, which reaches past BeaconConnection
 * to its no-cloud connection and queues seven BlueRock writes that share one counting callback.
 * When the last write succeeds, didSendCloseCommand is set and the connection is closed, and the
 * disconnect that follows reports success. Every failure path goes through notifyFailure, which
 * closes the connection and reports at most once.
 */
package com.estimote.sdk.connection.internal.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.internal.BeaconPropertyConverters;
import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.EstimoteService;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.exception.EstimoteException;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class RestoreBeaconProperties {

  private final HashMap<UUID, Object> propsToRestore;
  private final Callback callback;
  private final BeaconConnection connection;

  /**
   * Tells the disconnect caused by our own close after all writes from any other disconnect, which
   * onDisconnected treats as a failure.
   */
  private boolean didSendCloseCommand;
  /**
   * Needed because notifyFailure closes the connection, and the disconnect that follows calls
   * notifyFailure again; this flag turns that second call into a no-op.
   */
  private boolean didNotifyFailure;

  public interface Callback {

    void onSuccess();
    void onFailure(EstimoteException exception);
  }

  public RestoreBeaconProperties(Context context,
                                 MacAddress macAddress,
                                 HashMap<UUID, Object> propsToRestore,
                                 Callback callback) {
    this.callback = callback;
    didSendCloseCommand = false;
    didNotifyFailure = false;
    this.propsToRestore = propsToRestore;
    connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      @Override
      public void onConnected(BeaconInfo beaconInfo) {
        // The writes need the GATT service discovered by the connection, so they start only here.
        restoreProperties();
      }

      @Override
      public void onAuthorized(BeaconInfo beaconInfo) {
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException exception) {
        notifyFailure(exception.getMessage());
      }

      @Override
      public void onDisconnected() {
        if (didSendCloseCommand) {
          callback.onSuccess();
        } else {
          String error = "Unexpected disconnect while restoring beacon settings";
          notifyFailure(error);
        }
      }
    });
  }

  public void start() {
    // Runs before authenticate(), so the connection is already changed when its callbacks start
    // firing.
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  private void restoreProperties() {
    // Closes the connection once all seven writes below have succeeded.
    final BlueRock.OperationCallback catchAllCallback = new BlueRock.OperationCallback() {
      // Starts at 7 to match the seven writeLowLevel calls below; adding or removing a write
      // without changing this number makes close run too early or never. After six successes the
      // count is 1, and the seventh brings it to 0 and closes.
      AtomicInteger counter = new AtomicInteger(7);
      // Several writes can fail, but only the first failure is passed on.
      boolean didSendError = false;
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        if (counter.decrementAndGet() != 0) {
          return;
        }
        // Set before close() so that the onDisconnected it triggers sees it and reports success.
        didSendCloseCommand = true;
        connection.close();
      }
      @Override
      public void onFailure(GattError error, int statusCode) {
        if (didSendError) {
          return;
        }
        didSendError = true;
        notifyFailure("Could not restore property");
      }
    };

    // The BlueRock and service objects come from the wrapped connection, which is why this runs
    // only after onConnected.
    BeaconNoCloudConnection actualConnection = Hacks.extractNoCloudConnection(connection);
    BlueRock blueRock = actualConnection.blueRock;
    EstimoteService estimoteService = actualConnection.estimoteService;
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_NORMAL_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_MOTION_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, BeaconPropertyConverters.EDDYSTONE_NAMESPACE, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_URL_CHAR, BeaconPropertyConverters.EDDYSTONE_URL, catchAllCallback);
  }

  private void notifyFailure(String error) {
    if (didNotifyFailure) {
      return;
    }
    didNotifyFailure = true;
    // Closing here leads to onDisconnected, which comes back through this method and is stopped by
    // the flag above.
    connection.close();
    callback.onFailure(new EstimoteException(error));
  }

  private <T> void writeLowLevel(BlueRock blueRock, EstimoteService estimoteService, UUID uuid, DeviceProperty.Converter<T> converter, BlueRock.OperationCallback callback) {
    BluetoothGattCharacteristic characteristic = estimoteService.getCharacteristic(uuid);
    // propsToRestore is keyed by the same characteristic UUID; the cast is unchecked, so each
    // stored value must be of the converter's type, and the converter gets the characteristic's
    // current bytes together with that value.
    byte[] value = converter.toBytes(characteristic.getValue(), (T) propsToRestore.get(uuid));
    characteristic.setValue(value);
    blueRock.writeCharacteristic(characteristic, callback);
  }

}
