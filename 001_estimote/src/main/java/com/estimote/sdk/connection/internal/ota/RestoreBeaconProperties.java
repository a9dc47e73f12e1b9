/*
 * Reconnects to a beacon, writes back a saved set of seven characteristic values (major, minor,
 * two proximity UUIDs, and the Eddystone namespace, instance and URL), then closes the link and
 * reports the outcome once. start() authenticates, and the connection callback's onConnected
 * triggers restoreProperties. That method takes the underlying BlueRock and EstimoteService and
 * issues the writes with one shared counting callback. When all seven succeed, the connection is
 * closed with didSendCloseCommand set, so the disconnect that follows reports success. Any other
 * disconnect, an authentication error or a failed write goes through notifyFailure instead.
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

    public interface Callback {
        void onSuccess();
        void onFailure(EstimoteException e);
    }

    private final Callback callback;
    private final BeaconConnection connection;
    /**
     * Values keyed by characteristic UUID; each of the seven UUIDs written in restoreProperties is
     * looked up here, and each value must have the type its converter expects because
     * writeLowLevel casts it unchecked.
     */
    private final HashMap<UUID, Object> propsToRestore;
    /**
     * Set just before the deliberate close, so onDisconnected can tell a finished restore from a
     * dropped link.
     */
    private boolean didSendCloseCommand;
    /**
     * Guards notifyFailure so the caller gets at most one onFailure, even when several failure
     * paths fire.
     */
    private boolean didNotifyFailure;

    public RestoreBeaconProperties(Context context, MacAddress deviceAddress, HashMap<UUID, Object> propsToRestore, Callback callback) {
        this.callback = callback;
        this.didSendCloseCommand = false;
        this.didNotifyFailure = false;
        this.propsToRestore = propsToRestore;
        this.connection = new BeaconConnection(context, deviceAddress, new BeaconConnection.ConnectionCallback() {

            @Override
            public void onAuthorized(BeaconInfo beaconInfo) {
                // do nothing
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
                if (didSendCloseCommand) {
                    callback.onSuccess();
                } else {
                    notifyFailure("Unexpected disconnect while restoring beacon settings");
                }
            }
        });
    }

    /**
     * Call once to begin; everything after authenticate() continues asynchronously in the
     * connection callbacks above, and the Hacks call runs before authenticate().
     */
    public void start() {
        Hacks.disableSavingBeaconSettingsToCloudAfterConnect(connection);
        connection.authenticate();
    }

    private void restoreProperties() {
        final BlueRock.OperationCallback<BluetoothGattCharacteristic> catchAllCallback = new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {

            // We expect the following 7 writes to succeed before closing the connection.
            private AtomicInteger counter = new AtomicInteger(7);
            private boolean didSendError = false;

            @Override
            public void onSuccess(BluetoothGattCharacteristic c) {
                // Each write's success decrements the shared counter, 7 → 6 → … → 0, and only the
                // seventh success closes the link; the starting count must match the number of
                // writeLowLevel calls below.
                if (counter.decrementAndGet() == 0) {
                    didSendCloseCommand = true;
                    // This connection is the outer BeaconConnection field, not the local declared
                    // later in the method, because that local is not yet in scope inside this
                    // anonymous class.
                    connection.close(); // success!
                }
            }

            @Override
            public void onFailure(GattError gatt, int status) {
                if (!didSendError) {
                    didSendError = true;
                    // Only the first failed write is reported.
                    notifyFailure("Could not restore property");
                }
            }


        };
        // The writes go through the lower-level BlueRock and EstimoteService taken from the
        // wrapped connection rather than through BeaconConnection itself.
        final BeaconNoCloudConnection connection = Hacks.extractNoCloudConnection(this.connection);
        final BlueRock blueRock = connection.blueRock;
        final EstimoteService service = connection.estimoteService;

        // All seven writes are issued one after another without waiting; their completion is
        // tracked only through catchAllCallback.
        writeLowLevel(blueRock, service, EstimoteUuid.MAJOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.MINOR_CHAR, BeaconPropertyConverters.MAJOR_MINOR, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.UUID_NORMAL_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.UUID_MOTION_CHAR, BeaconPropertyConverters.UUID_CONVERTER, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR, BeaconPropertyConverters.EDDYSTONE_NAMESPACE, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR, BeaconPropertyConverters.EDDYSTONE_INSTANCE, catchAllCallback);
        writeLowLevel(blueRock, service, EstimoteUuid.EDDYSTONE_URL_CHAR, BeaconPropertyConverters.EDDYSTONE_URL, catchAllCallback);
    }

    /**
     * didNotifyFailure is set before close(), so a disconnect reported as a result of this close
     * cannot produce a second failure callback.
     */
    private void notifyFailure(String message) {
        if (!didNotifyFailure) {
            didNotifyFailure = true;
            connection.close();
            callback.onFailure(new EstimoteException(message));
        }
    }

    /**
     * Passes the characteristic's current bytes together with the saved value to the converter,
     * sets the returned bytes on the characteristic and writes it; the saved value is cast to T
     * unchecked, so a wrong type in propsToRestore surfaces only at conversion.
     */
    private <T> void writeLowLevel(BlueRock blueRock, EstimoteService service, UUID uuid,
                                   DeviceProperty.Converter<T> converter, BlueRock.OperationCallback callback) {
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(converter.toBytes(characteristic.getValue(), (T)propsToRestore.get(uuid)));
        blueRock.writeCharacteristic(characteristic, callback);
    }

}
