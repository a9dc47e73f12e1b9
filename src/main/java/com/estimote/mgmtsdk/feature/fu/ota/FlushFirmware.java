/*
 * Streams a firmware image, given as HEX text, to a beacon over GATT and then restarts it. The
 * constructor splits the text into chunks and sets up a BeaconConnection. start() authenticates,
 * and onConnected passes the underlying BlueRock to startFlush, which enables OTA_RESPONSE
 * notifications and writes a first batch of chunks. Each notification with a zero code confirms
 * one chunk and triggers the next write, until the last confirmation leads to the restart command.
 * The disconnect that follows is reported as success, and failures close the connection and reach
 * the callback at most once per start().
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import okio.ByteString;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.api.BeaconConnection;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.characteristic.OtaService;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
class FlushFirmware {

    /**
     * Size of the send window. startFlush writes this many chunks up front, and each confirmed
     * chunk releases exactly one more write, so at most 10 chunks are written but unconfirmed at
     * any time.
     */
    private static final int MAX_CONCURRENT_WRITES = 10;

    private final FlushCallback callback;
    private final List<String> hexChunks;

    private final BeaconConnection connection;
    private BlueRock blueRock;
    private OtaService otaService;

    /**
     * Index of the next chunk to write. It and chunksConfirmed are read and changed under this
     * object's monitor, in writeNextChunk and in the notification handler.
     */
    private int chunksSent;
    private int chunksConfirmed;
    /**
     * Read by onDisconnected to choose between onSuccess and onUnexpectedDisconnect.
     */
    private boolean didRestartBeacon = false;
    /**
     * Guards notifyFailure so that several failing operations produce one onFailure and one
     * close().
     */
    private boolean didNotifyFailure;

    public FlushFirmware(Context context,
                         MacAddress address,
                         String firmwareHex,
                         FlushCallback callback) {
        hexChunks = prepareHex(firmwareHex);
        this.callback = callback;

        connection = new BeaconConnection(context, address, new BeaconConnection.ConnectionCallback() {
            @Override
            public void onAuthorized(BeaconInfo beaconInfo) {
            }
            @Override
            public void onConnected(BeaconInfo beaconInfo) {
                // The BlueRock comes from a private field of the connection, read by reflection.
                startFlush(Hacks.extractBlueRockFromConnection(connection));
            }
            @Override
            public void onAuthenticationError(EstimoteDeviceException e) {
                notifyFailure("Could not authenticate to beacon");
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
        });
    }

    public void start() {
        L.v("Starting to flush firmware");
        // Reset so that a new run can report a failure again.
        didNotifyFailure = false;
        // Set before authenticate() so that the flag is already in place when the connection
        // completes.
        Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
        connection.authenticate();
    }

    private void startFlush(BlueRock blueRock) {
        L.v("Authenticated to beacon, starting flushing");
        this.blueRock = blueRock;
        this.otaService = new OtaService();
        // Maps the discovered services so that getCharacteristic can resolve OTA_RESPONSE,
        // OTA_DATA and OTA_COMMAND.
        otaService.processGattServices(blueRock.services);

        blueRock.notifyCharacteristic(
                otaService.getCharacteristic(EstimoteUuid.OTA_RESPONSE),
                new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                    @Override
                    public void onSuccess(BluetoothGattCharacteristic characteristic) {
                        // Same monitor as the synchronized writeNextChunk, so the confirm count
                        // and the next write happen atomically.
                        synchronized (FlushFirmware.this) {
                            chunksConfirmed++;
                            // Progress is confirmed chunks over all chunks: with 200 chunks, 50
                            // notifications give 0.25, and the last one gives 1.0.
                            callback.onProgress((float) chunksConfirmed / hexChunks.size());
                            L.v("Got OTA_RESPONSE notification: " +
                                    ByteString.of(characteristic.getValue()).hex() +
                                    " (confirmed chunks=" + chunksConfirmed + ")");

                            // Any nonzero value aborts the flash.
                            int errorCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                            if (errorCode == 0) {
                                // Completion counts confirmations, not writes. With 3 chunks, all
                                // three are written at once, and the third notification triggers
                                // the reboot.
                                if (chunksConfirmed == hexChunks.size()) {
                                    L.d("All chunks sent, rebooting device");
                                    // Notifications are turned off before the restart command, so
                                    // no late notification adds to the count.
                                    blueRock.disableAllNotifications(
                                            otaService.getCharacteristic(EstimoteUuid.OTA_RESPONSE));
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
                    public void onFailure(GattError gattError, int status) {
                        notifyFailure("Notify OTA_RESPONSE failed");
                    }
                });

        // Counters are reset after notifications are requested and before any chunk is written.
        chunksSent = 0;
        chunksConfirmed = 0;
        // With fewer than 10 chunks, the extra calls do nothing because of the bounds check in
        // writeNextChunk.
        for (int i = 0; i < MAX_CONCURRENT_WRITES; i++) {
            writeNextChunk();
        }
    }

    private synchronized void writeNextChunk() {
        // Once every chunk has been written, further calls from confirmations are no-ops.
        if (chunksSent < hexChunks.size()) {
            String chunkHex = hexChunks.get(chunksSent);
            chunksSent++;
            BluetoothGattCharacteristic otaDataCharacteristic = otaService.getCharacteristic(EstimoteUuid.OTA_DATA);
            // No-response write, so the write callback's onSuccess does nothing. Delivery is
            // confirmed only by an OTA_RESPONSE notification.
            otaDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // A 40-character hex chunk decodes to 20 bytes.
            otaDataCharacteristic.setValue(ByteString.decodeHex(chunkHex).toByteArray());
            blueRock.writeCharacteristic(
                    otaDataCharacteristic,
                    new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
                        @Override
                        public void onSuccess(BluetoothGattCharacteristic characteristic) {}
                        @Override
                        public void onFailure(GattError gattError, int status) {
                            notifyFailure("Writing chunk failed");
                        }
                    });
        }
    }

    private void rebootAndRunApp() {
        BluetoothGattCharacteristic otaCommand = otaService.getCharacteristic(EstimoteUuid.OTA_COMMAND);
        // Command 0x03 is sent after the last chunk. didRestartBeacon is set before the write,
        // since the beacon may reboot and drop the link before the write is confirmed, and it
        // makes the next disconnect count as success.
        otaCommand.setValue(new byte[] { 0x03 });
        didRestartBeacon = true;
        blueRock.writeCharacteristic(otaCommand, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {
                L.d("Restarted beacon after firmware update, waiting for disconnect");
                didRestartBeacon = true;
            }
            @Override
            public void onFailure(GattError gattError, int status) {
                didRestartBeacon = false;
                notifyFailure("Error while resetting beacon");
            }
        });
    }

    private void notifyFailure(String message) {
        // Only the first failure closes the connection and is reported. Later ones are dropped
        // until start() resets the flag.
        if (!didNotifyFailure) {
            connection.close();
            didNotifyFailure = true;
            callback.onFailure(new EstimoteException(message));
        }
    }

    /**
     * Returns HEX representation of the firmware as strings, one per Intel HEX record,
     * each at most 20 bytes (40 hex characters) long.
     */
    private List<String> prepareHex(String hex) {
        // cleanup EOL
        String firmwareAsString = hex.replaceAll("\\r\\n|\\r|\\n", "");

        // separate chunks
        String[] hexChunksForFile = firmwareAsString.split(":");

        // convert to list
        List<String> chunksList = new ArrayList<String>();
        // Example: ":0A00\r\n:0B11" becomes ":0A00:0B11" and then splits into "", "0A00" and
        // "0B11".
        for (String line : hexChunksForFile) {
            // a chunk may carry at most 20 bytes, longer records are truncated
            if (line.length() > 40) {
                line = line.substring(0, 40);
            }
            // Drops the empty element that comes before the leading colon, and any empty record.
            if (!line.isEmpty()) {
                chunksList.add(line);
            }
        }
        return chunksList;
    }

    /**
     * onProgress fires once per confirmed chunk. onSuccess and onUnexpectedDisconnect come from
     * the disconnect, and onFailure comes from notifyFailure.
     */
    public interface FlushCallback {
        void onSuccess();
        void onProgress(float progress);
        void onUnexpectedDisconnect();
        void onFailure(EstimoteException e);
    }

}
