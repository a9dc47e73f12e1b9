/*
 * Reconnects to a beacon by MAC address and writes stored values back to seven characteristics,
 * closing the connection once every write succeeds. start() authenticates, onConnected runs
 * restoreProperties, and that method takes the low-level BlueRock and EstimoteService out of the
 * connection and queues seven writes that share one callback. When the shared count reaches zero
 * it sets didSendCloseCommand and closes, so the onDisconnected that follows reports success. An
 * authentication error, a failed write or any disconnect before that goes through notifyFailure,
 * which reports once and closes the connection.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
class RestoreBeaconProperties {

  private final BeaconConnection connection;
  private final Callback callback;

  /**
   * Keyed by characteristic UUID; each value must have the type its converter expects, because
   * writeLowLevel casts it without a check.
   */
  private final HashMap<UUID, Object> propsToRestore;

  /**
   * Set just before the close in the success path, so onDisconnected can tell a requested close
   * from a dropped link.
   */
  private boolean didSendCloseCommand;
  /**
   * Makes notifyFailure report once, so an error that comes after the first one, such as a
   * disconnect caused by closing, does not call onFailure again.
   */
  private boolean didNotifyFailure;

  public RestoreBeaconProperties(Context context, MacAddress address, HashMap<UUID, Object> propsToRestore, Callback callback) {
    this.callback = callback;
    this.didSendCloseCommand = false;
    this.didNotifyFailure = false;
    this.propsToRestore = propsToRestore;
    this.connection = new BeaconConnection(context, address, new BeaconConnection.ConnectionCallback() {
      // Nothing happens here; the writes wait for onConnected.
      @Override
      public void onAuthorized(BeaconInfo beaconInfo) {

      }

      @Override
      public void onConnected(BeaconInfo beaconInfo) {
        restoreProperties();
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException e) {
        notifyFailure(e.getMessage());
      }

      @Override
      public void onDisconnected() {
        // A disconnect counts as success only after all seven writes have completed and this class
        // closed the link itself.
        if (didSendCloseCommand) {
          callback.onSuccess();
        } else {
          notifyFailure("Unexpected disconnect while restoring beacon settings");
        }
      }
    });
  }

  public void start() {
    // The connection is adjusted before authenticate() starts the connect flow that leads to
    // onConnected.
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(this.connection);
    this.connection.authenticate();
  }

  private void restoreProperties() {
    BlueRock.OperationCallback catchAllCallback = new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {

      // One pending write per characteristic restored below.
      AtomicInteger counter = new AtomicInteger(7);
      boolean didSendError = false;

      @Override
      public void onSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // Each success counts down from 7 (6, 5 … 0), and only the seventh success closes the
        // connection.
        if (counter.decrementAndGet() == 0) {
          didSendCloseCommand = true;
          connection.close();
        }
      }

      @Override
      public void onFailure(GattError gattError, int i) {
        // Only the first failed write is passed on from this callback, even if several writes
        // fail.
        if (!didSendError) {
          didSendError = true;
          notifyFailure("Could not restore property");
        }
      }
    };

    // The writes go straight through BlueRock on the underlying connection instead of through
    // BeaconConnection's own settings API.
    BeaconNoCloudConnection noCloudConnection = Hacks.extractNoCloudConnection(connection);

    BlueRock blueRock = noCloudConnection.blueRock;
    EstimoteService estimoteService = noCloudConnection.estimoteService;


    writeLowLevel(blueRock, estimoteService, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);

    writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_NORMAL_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.UUID_MOTION_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);

    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, BeaconPropertyConverters.EDDYSTONE_NAMESPACE, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, catchAllCallback);
    writeLowLevel(blueRock, estimoteService, EstimoteUuid.EDDYSTONE_URL_CHAR, BeaconPropertyConverters.EDDYSTONE_URL, catchAllCallback);
  }

  private void notifyFailure(String message) {
    if (!didNotifyFailure) {
      didNotifyFailure = true;
      this.connection.close();
      this.callback.onFailure(new EstimoteException(message));
    }
  }


  /**
   * Takes the characteristic's current cached value and the stored value, has the converter build
   * the new bytes from both, then queues the write, whose result arrives on opCallback.
   * estimoteService must hold a characteristic for charUUID.
   */
  private <T> void writeLowLevel(BlueRock blueRock, EstimoteService estimoteService, UUID charUUID, DeviceProperty.Converter<T> converter, BlueRock.OperationCallback opCallback) {
    BluetoothGattCharacteristic characteristic = estimoteService.getCharacteristic(charUUID);
    characteristic.setValue(converter.toBytes(characteristic.getValue(), (T) propsToRestore.get(charUUID)));
    blueRock.writeCharacteristic(characteristic, opCallback);
  }

  /**
   * Receives the outcome of a restore run started by start().
   */
  public interface Callback {
    void onSuccess();

    void onFailure(EstimoteException e);
  }
}
