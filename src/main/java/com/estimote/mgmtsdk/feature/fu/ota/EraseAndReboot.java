/*
 * Connects to a beacon, writes a one-byte command to its OTA command characteristic and treats the
 * disconnect that follows as success. start() authenticates; onConnected builds an OtaService from
 * the GATT services of the BlueRock object taken out of the connection, then sends the command.
 * Errors from authentication or the write, and a disconnect before the command is sent, go through
 * notifyFailure, which closes the connection and reports only the first failure.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.characteristic.OtaService;

class EraseAndReboot {

  private final RestartCallback      callback;
  private final BeaconConnection     connection;

  /**
   * Reset by start; once set, a later onDisconnected reports no success, and further failures are
   * ignored.
   */
  private boolean                    didNotifyFailure;
  private boolean                    didSendRestartCommand;

  public EraseAndReboot(Context context, MacAddress macAddress, RestartCallback callback) {
    this.callback = callback;
    didSendRestartCommand = false;

    // The connection is only set up here; nothing talks to the beacon until start calls
    // authenticate.
    connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      // Nothing to do here; the work starts in onConnected.
      @Override
      public void onAuthorized(BeaconInfo beaconInfo) { }

      @Override
      public void onConnected(BeaconInfo beaconInfo) {
        OtaService otaService = new OtaService();

        // The services must be processed before sendRestartCommand, which looks up the command
        // characteristic in otaService.
        BlueRock blueRock = Hacks.extractBlueRockFromConnection(connection);
        otaService.processGattServices(blueRock.services);

        sendRestartCommand(blueRock, otaService);
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException exception) {
        notifyFailure(exception.getMessage());
      }

      // A disconnect counts as success once the restart command has been marked sent, even if the
      // write has not been confirmed yet, unless a failure has already been reported.
      @Override
      public void onDisconnected() {
        if (didSendRestartCommand && !didNotifyFailure) {
          callback.onSuccess();
        } else {
          // A disconnect before the command was sent, or after a reported failure, ends as a
          // failure; notifyFailure ignores the repeat in the second case.
          notifyFailure("Unexpected disconnect while sending restart command");
        }
      }
    });
  }

  /**
   * The annotation tells lint that this method uses API 18 Bluetooth LE classes; it adds no check
   * at run time.
   */
  @TargetApi(18)
  private void sendRestartCommand(BlueRock blueRock, OtaService otaService) {
    BluetoothGattCharacteristic characteristic = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
    characteristic.setValue(new byte[] { (byte) 1 });  // restart command

    didSendRestartCommand = true;
    blueRock.writeCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {

      @Override
      public void onSuccess(BluetoothGattCharacteristic data) {
        // no op, expect onDisconnected callback
      }

      @Override
      public void onFailure(GattError error, int code) {
        // A failed write closes the connection; the disconnect that may follow then goes to
        // notifyFailure, which ignores it.
        notifyFailure("Failed to send restart command");
      }
    });
  }

  public void start() {
    L.v("Erase and reboot device");

    // Cleared on each start, so this instance can report a new failure on a later run.
    didNotifyFailure = false;

    // Applied to the connection before authenticate begins the connection.
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  private void notifyFailure(String message) {
    if (!didNotifyFailure) {
      didNotifyFailure = true;
      // The connection is closed before the caller hears of the failure.
      connection.close();
      callback.onFailure(new EstimoteException(message));
    }
  }

  public interface RestartCallback {
    void onSuccess();
    void onFailure(EstimoteException exception);
  }
}
