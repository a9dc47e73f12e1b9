/*
 * Reconnects to a beacon and writes back the property values in propsToRestore, a map keyed by
 * characteristic UUID like the one RebootDeviceIfUpdateNeeded returns for 3.1.x devices. After all
 * seven writes succeed, it closes the connection itself, and onDisconnected treats that close as
 * success. Any other disconnect, a failed write or an authentication error goes through
 * notifyFailure, which reports only once.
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
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.exception.EstimoteException;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class RestoreBeaconProperties {

  public interface Callback {
    void onSuccess();
    void onFailure(EstimoteException error);
  }

  private final BeaconConnection connection;
  private final Callback callback;
  private final HashMap<UUID, Object> propsToRestore;
  /**
   * Tells the close issued after a full restore apart from any other disconnect.
   */
  private boolean didSendCloseCommand;
  private boolean didNotifyFailure;

  public RestoreBeaconProperties(
      Context context, MacAddress macAddress, HashMap<UUID, Object> oldPropsToRestore, Callback callback
  ) {
    this.callback = callback;
    this.didSendCloseCommand = false;
    this.didNotifyFailure = false;
    this.propsToRestore = oldPropsToRestore;
    this.connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      @Override public void onAuthorized(BeaconInfo info) {
      }

      @Override public void onConnected(BeaconInfo info) {
        restoreProperties();
      }

      @Override public void onAuthenticationError(EstimoteDeviceException error) {
        notifyFailure(error.getMessage());
      }

      // notifyFailure also closes the connection, which can lead back here with
      // didSendCloseCommand false; didNotifyFailure then keeps the second failure silent.
      @Override public void onDisconnected() {
        if (didSendCloseCommand) {
          callback.onSuccess();
        } else {
          notifyFailure("Unexpected disconnect while restoring beacon settings");
        }
      }
    });
  }

  public void start() {
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  private void restoreProperties() {
    BlueRock.OperationCallback mCallback = new BlueRock.OperationCallback() {
      // Seven matches the seven writeLowLevel calls in this method.
      AtomicInteger counter = new AtomicInteger(7);
      boolean didSendError = false;

      @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
        if (counter.decrementAndGet() == 0) {
          // The flag is set before close, so the resulting onDisconnected reports success.
          didSendCloseCommand = true;
          connection.close();
        }
      }

      @Override public void onFailure() {
        if (!didSendError) {
          didSendError = true;
          notifyFailure("Could not restore property");
        }
      }
    };

    // Writes go straight to the characteristics through the BlueRock object and service held
    // inside the connection.
    BeaconNoCloudConnection noCloudConnection = Hacks.extractNoCloudConnection(connection);
    BlueRock mBlueRock = noCloudConnection.blueRock;
    EstimoteService mService = noCloudConnection.estimoteService;

    writeLowLevel(mBlueRock, mService, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.UUID_NORMAL_CHAR, BeaconPropertyConverters.UUID_CONVERTER, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.UUID_MOTION_CHAR, BeaconPropertyConverters.UUID_CONVERTER, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, BeaconPropertyConverters.EDDYSTONE_NAMESPACE, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, mCallback);
    writeLowLevel(mBlueRock, mService, EstimoteUuid.EDDYSTONE_URL_CHAR, BeaconPropertyConverters.EDDYSTONE_URL, mCallback);
  }

  /**
   * Closes the connection and reports on the first call only; later calls do nothing.
   */
  private void notifyFailure(String message) {
    if (!didNotifyFailure) {
      didNotifyFailure = true;
      connection.close();
      callback.onFailure(new EstimoteException(message));
    }
  }

  private <T> void writeLowLevel(
      BlueRock blueRock,
      EstimoteService service,
      UUID charUuid,
      DeviceProperty.Converter<T> converter,
      BlueRock.OperationCallback callback
  ) {
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
    //noinspection unchecked
    characteristic.setValue(converter.toBytes(characteristic.getValue(), (T) propsToRestore.get(charUuid)));
    blueRock.writeCharacteristic(characteristic, callback);
  }
}
