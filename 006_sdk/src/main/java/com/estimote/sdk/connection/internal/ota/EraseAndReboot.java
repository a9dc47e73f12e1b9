/*
 * Connects and authenticates to a beacon, then writes one command byte to the OTA command
 * characteristic and treats the resulting disconnect as success. The connection callback drives
 * the sequence: onConnected pulls the BlueRock handler out of the connection, maps its GATT
 * services into an OtaService and sends the command. A disconnect before the command is issued, an
 * authentication error or a failed write ends in a single onFailure call.
 */
package com.estimote.sdk.connection.internal.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.connection.BeaconConnection;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.OtaService;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.utils.L;

/** Gives commands to erase application and reboot the device. */
public class EraseAndReboot {
  private final BeaconConnection connection;
  private final RestartCallback callback;
  private boolean didNotifyFailure;
  private boolean didSendRestartCommand;

  public EraseAndReboot(Context context, MacAddress macAddress, RestartCallback callback) {
    this.callback = callback;
    this.didSendRestartCommand = false;

    connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      @Override
      public void onConnected(BeaconInfo beaconInfo) {
        OtaService otaService = new OtaService();
        BlueRock blueRock = Hacks.extractBlueRockFromConnection(connection);
        otaService.processGattServices(blueRock.services);
        sendRestartCommand(blueRock, otaService);
      }

      @Override
      public void onDisconnected() {
        // The flag is set before the write is issued. A disconnect that follows the command, as
        // when the device reboots, therefore reports success even if the write callback never ran.
        if (didSendRestartCommand) {
          callback.onSuccess();
        } else {
          notifyFailure("Unexpected disconnect while sending restart command");
        }
      }

      @Override
      public void onAuthorized(BeaconInfo beaconInfo) {
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException e) {
        notifyFailure(e.getMessage());
      }

    });
  }

  private void sendRestartCommand(BlueRock blueRock, OtaService otaService) {
    BluetoothGattCharacteristic command = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
    command.setValue(new byte[]{0x01});

    didSendRestartCommand = true;
    blueRock.writeCharacteristic(command, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
      }

      @Override
      public void onFailure() {
        notifyFailure("Failed to send restart command");
      }
    });
  }

  public void start() {
    L.v("Erase and reboot device");

    // Reset so that a later start() on the same instance can report a failure again.
    didNotifyFailure = false;

    // Must run before authenticate() so the connection does not save beacon settings to the cloud
    // once it is connected.
    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  /**
   * Closes the connection before reporting. The flag keeps later errors, including a disconnect
   * this close may cause, from producing a second onFailure.
   */
  private void notifyFailure(String message) {
    if (!didNotifyFailure) {
      didNotifyFailure = true;
      connection.close();
      callback.onFailure(new EstimoteException(message));
    }
  }

  public interface RestartCallback {
    public void onSuccess();
    public void onFailure(EstimoteException exception);
  }
}
