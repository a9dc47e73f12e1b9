/*
 * Writes a firmware image to a beacon over Bluetooth in small chunks, then commands the beacon to
 * restart into the new application. The constructor splits the hex text into chunks. start()
 * authenticates, and onConnected passes the BlueRock handler to startFlush, which subscribes to
 * OTA_RESPONSE and writes the first chunks. Each response notification confirms one chunk, reports
 * progress and releases the next write, so at most MAX_CONCURRENT_WRITES chunks are ever
 * unconfirmed. After the last confirmation it writes the reboot command; the disconnect that
 * follows counts as success.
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
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.ArrayList;
import java.util.List;

public class FlushFirmware {

  /**
   * Size of the initial burst of chunk writes. After that, each confirmation sends one more chunk,
   * keeping this many in flight.
   */
  private static final int MAX_CONCURRENT_WRITES = 10;

  /** Callback for {@link FlushFirmware}. */
  public interface FlushCallback {
    public void onSuccess();
    /**
     * Receives a fraction from 0 to 1, not a percentage: confirmed chunks divided by total chunks.
     * For example, 5 of 25 gives 0.2.
     */
    public void onProgress(float percent);
    public void onUnexpectedDisconnect();
    public void onFailure(EstimoteException exception);
  }

  private final BeaconConnection connection;
  private final FlushCallback callback;
  private final List<String> hexChunks;

  private OtaService otaService;
  private BlueRock blueRock;

  private boolean didRestartBeacon = false;
  private boolean didNotifyFailure;
  private int chunksSent;
  private int chunksConfirmed;

  /**
   * Creates OTA firmware flusher.
   *
   * @param context Android context
   * @param macAddress MAC address of the beacon
   * @param firmwareHex firmware contents in ascii hex format, colon separated
   * @param callback callback for flushing progress
   */
  public FlushFirmware(Context context, MacAddress macAddress, String firmwareHex, FlushCallback callback) {
    this.hexChunks = prepareHex(firmwareHex);
    this.callback = callback;

    this.connection = new BeaconConnection(context, macAddress, new BeaconConnection.ConnectionCallback() {
      @Override
      public void onConnected(BeaconInfo beaconInfo) {
        startFlush(Hacks.extractBlueRockFromConnection(connection));
      }

      @Override
      public void onDisconnected() {
        L.d("Disconnected");
        if (didRestartBeacon) {
          callback.onSuccess();
        } else {
          callback.onUnexpectedDisconnect();
        }
      }

      @Override
      public void onAuthorized(BeaconInfo beaconInfo) {
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException e) {
        notifyFailure("Could not authenticate to beacon");
      }
    });
  }

  public void start() {
    L.v("Starting to flush firmware");

    didNotifyFailure = false;

    Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
    connection.authenticate();
  }

  /**
   * Send the firmware to the beacon.
   */
  private void startFlush(final BlueRock blueRock) {
    L.v("Authenticated to beacon, starting flushing");

    this.blueRock = blueRock;
    this.otaService = new OtaService();
    this.otaService.processGattServices(blueRock.services);

    blueRock.notifyCharacteristic(otaService.getCharacteristic(EstimoteUuid.OTA_RESPONSE), new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // Locks the same monitor as the synchronized writeNextChunk, so the notification thread
        // and a chunk write never update the counters at the same time.
        synchronized (FlushFirmware.this) {
          chunksConfirmed += 1;
          callback.onProgress(chunksConfirmed / (float) hexChunks.size());

          L.v("Got OTA_RESPONSE notification: " + ByteString.of(characteristic.getValue()).hex() +
              " (confirmed chunks=" + chunksConfirmed + ")");
          // The first two bytes, read as an unsigned 16-bit little-endian value, are an error
          // code, where 0 lets the flush continue. Progress is reported before this check, so a
          // rejected chunk still counts toward it.
          Integer error = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
          if (error == 0) {
            // Example with 25 chunks: confirmations 1 to 15 trigger writes of chunks 10 to 24,
            // confirmations 16 to 24 find nothing left to send, and the 25th confirmation stops
            // notifications and reboots.
            if (chunksConfirmed == hexChunks.size()) {
              L.d("All chunks sent, rebooting device");
              blueRock.disableAllNotifications(otaService.getCharacteristic(EstimoteUuid.OTA_RESPONSE));
              rebootAndRunApp();
            } else {
              writeNextChunk();
            }
          } else {
            notifyFailure("Error while sending firmware");
          }
        }
      }

      @Override
      public void onFailure() {
        notifyFailure("Notify OTA_RESPONSE failed");
      }
    });

    // Counters are reset before the first write of this flush. With fewer chunks than
    // MAX_CONCURRENT_WRITES, the extra calls to writeNextChunk do nothing.
    chunksSent = 0;
    chunksConfirmed = 0;
    for (int i = 0; i < MAX_CONCURRENT_WRITES; ++i) {
      writeNextChunk();
    }
  }

  private synchronized void writeNextChunk() {
    if (chunksSent < hexChunks.size()) {
      String chunk = hexChunks.get(chunksSent);
      chunksSent += 1;

      BluetoothGattCharacteristic data = otaService.getCharacteristic(EstimoteUuid.OTA_DATA);
      // Chunks go out as write-without-response. Pacing comes from the OTA_RESPONSE notifications
      // rather than from write acknowledgements, so onSuccess below has nothing to do.
      data.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      data.setValue(ByteString.decodeHex(chunk).toByteArray());
      blueRock.writeCharacteristic(data, new BlueRock.OperationCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onFailure() {
          notifyFailure("Writing chunk failed");
        }
      });
    }
  }

  /**
   * Reboot the device and run the app part of the firmware.
   */
  private void rebootAndRunApp() {
    BluetoothGattCharacteristic command = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
    command.setValue(new byte[]{0x03});

    // Set before the write so the disconnect caused by the reboot is reported as success.
    // onFailure resets it so a failed write is not.
    didRestartBeacon = true;
    blueRock.writeCharacteristic(command, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        L.d("Restarted beacon after firmware update, waiting for disconnect");
        didRestartBeacon = true;
      }

      @Override public void onFailure() {
        didRestartBeacon = false;
        notifyFailure("Error while resetting beacon");
      }
    });
  }

  private void notifyFailure(String message) {
    if (!didNotifyFailure) {
      connection.close();
      didNotifyFailure = true;
      callback.onFailure(new EstimoteException(message));
    }
  }

  private List<String> prepareHex(String firmwareHex) {
    // Example: ":0A1B\r\n:FFFF" becomes ":0A1B:FFFF", which splits into "", "0A1B" and "FFFF", and
    // the empty leading piece is dropped. Any piece longer than 40 characters keeps only its first
    // 40, that is, at most 20 bytes.
    String firmwareAsString = firmwareHex.replaceAll("\\r\\n|\\r|\\n", ""); // remove line breaks
    String[] split = firmwareAsString.split(":");
    List<String> chunks = new ArrayList<>();
    for (String line : split) {
      if (line.length() > 40) {
        line = line.substring(0, 40);
      }
      if (!line.isEmpty()) {
        chunks.add(line);
      }
    }
    return chunks;
  }
}
