/*
 * Drives BlueRock against the Robolectric shadow of the platform GATT client and checks what
 * reaches its callbacks. Every connection, error and disconnect event, and each operation's
 * outcome, is appended as a string to one shared list. Each test can therefore assert the whole
 * ordered history at once. Connections go through the connect helper, which opens the link, adds
 * the test's service to what discovery will find and then reports the link up. gattOf always takes
 * the most recently created GATT client, so after a reconnect the test talks to the new one.
 */
package com.estimote.coresdk.connection.bluerock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.estimote.coresdk.cloud.internal.ApiUtils;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueRockTest {

    /**
     * The address that notifyConnection and notifyDisconnection report; it is the same MAC given
     * to BlueRockDevice in setUp, written with colons.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Shared by the connection callback and every recorder, filled in arrival order; JUnit builds
     * a new test object for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private BlueRockDevice device;
    private BlueRock blueRock;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        device = new BlueRockDevice(context, MacAddress.fromString("aabbccddee01"));
        // onConnected records the service count, so "connected 1" means discovery returned the one
        // service the test added.
        blueRock = new BlueRock(context, device, new BlueRock.ConnectionCallback() {
            @Override
            public void onConnected(List<BluetoothGattService> services) {
                events.add("connected " + services.size());
            }

            @Override
            public void onConnectionError(GattError errorCode, String errorMsg) {
                events.add("error " + errorCode);
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
    }

    @Test
    public void writesQueuedCharacteristicsAndReportsRefusedWriteAsItsGattError() {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);

        // Issued before any connection exists. The expected history starts with "before connect
        // failed DISCONNECTED -2", ahead of the connected event, which is why that event sits at
        // index 1.
        blueRock.writeCharacteristic(characteristic, recorder("before connect"));
        ShadowBluetoothGatt gatt = connect(service);
        assertEquals("connected 1", events.get(1));

        characteristic.setValue(new byte[]{1, 2});
        // A plain write must leave WRITE_TYPE_DEFAULT on the characteristic, and the shadow must
        // have seen the bytes set just before.
        blueRock.writeCharacteristic(characteristic, recorder("write"));
        assertArrayEquals(new byte[]{1, 2}, gatt.getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());

        characteristic.setValue(new byte[]{3});
        // The no-response variant switches the characteristic's write type to
        // WRITE_TYPE_NO_RESPONSE; neither this write nor the previous one needs the test to fire
        // onCharacteristicWrite itself to report ok.
        blueRock.writeCharacteristicNoResponse(characteristic, recorder("no response"));
        assertArrayEquals(new byte[]{3}, gatt.getLatestWrittenBytes());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());

        // The device refuses the next write: the platform reports its status, not success.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        blueRock.writeCharacteristic(characteristic, recorder("refused"));
        // The test delivers the completion itself with GATT_WRITE_NOT_PERMITTED, whose platform
        // value is 3; the recorder must see WRITE_NOT_PERMITTED together with that raw status.
        gatt.getGattCallback().onCharacteristicWrite(null, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);

        assertEquals("[before connect failed DISCONNECTED -2, connected 1, write ok, no response ok, "
                + "refused failed WRITE_NOT_PERMITTED 3]", events.toString());
    }

    @Test
    public void reportsGattErrorAtOnceWhenRecoveryIsSwitchedOffByItsFlag() {
        // The flag is stored in the shared preferences before connect(); commit() writes
        // synchronously.
        ApiUtils.getSharedPreferences(context).edit().putBoolean("DISABLE_BT_RECOVERY", true).commit();
        blueRock.connect();

        // A disconnect with status 133 arrives before any connection. With recovery off, the test
        // expects exactly one event, the error reported as GATT_ERROR, with no disconnected event
        // after it.
        gattOf().getGattCallback().onConnectionStateChange(null, 133, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals("[error GATT_ERROR]", events.toString());
    }

    @Test
    public void runsOperationsAgainAfterTheLinkDropsWithOneInFlight() {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt gatt = connect(service);
        // The device never answers this write before the link drops.
        gatt.setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        // No completion is ever delivered for this write, so it is still in flight when the link
        // drops on the next line.
        blueRock.writeCharacteristic(characteristic, recorder("lost"));
        gatt.notifyDisconnection(ADDRESS);

        // Reconnecting opens a second GATT client. The expected history has no "lost" entry at
        // all, and the write after reconnect must report ok, so the dropped operation neither
        // reports nor blocks later ones.
        connect(service);
        characteristic.setValue(new byte[]{4});
        blueRock.writeCharacteristic(characteristic, recorder("after reconnect"));

        assertEquals("[connected 1, disconnected, connected 1, after reconnect ok]", events.toString());
    }

    @Test
    public void aDescriptorWriteThatCannotStartDoesNotHoldUpTheQueue() {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        connect(service);
        // Its characteristic belongs to no service, so the platform refuses to start the write.
        BluetoothGattCharacteristic unlisted = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        unlisted.addDescriptor(new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
        // This call yields no event at all; the check is that the following write still runs and
        // reports ok.
        blueRock.notifyCharacteristic(unlisted, recorder("notify"));

        characteristic.setValue(new byte[]{5});
        blueRock.writeCharacteristic(characteristic, recorder("next"));

        assertEquals("[connected 1, next ok]", events.toString());
    }

    /**
     * Each call starts a new connection. The service is added before notifyConnection, so it is
     * discoverable by the time the link is reported up.
     */
    private ShadowBluetoothGatt connect(BluetoothGattService service) {
        blueRock.connect();
        ShadowBluetoothGatt gatt = gattOf();
        gatt.addDiscoverableService(service);
        gatt.notifyConnection(ADDRESS);
        return gatt;
    }

    private ShadowBluetoothGatt gattOf() {
        // The shadow keeps every GATT client opened for this device; the last one belongs to the
        // latest connect(), and earlier ones belong to dropped links.
        List<BluetoothGatt> gatts = shadowOf(device.bluetoothDevice).getBluetoothGatts();
        return shadowOf(gatts.get(gatts.size() - 1));
    }

    /**
     * Records "name ok", or "name failed" followed by the mapped error and the raw GATT status, in
     * the shared list.
     */
    private BlueRock.OperationCallback<BluetoothGattCharacteristic> recorder(final String name) {
        return new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic result) {
                events.add(name + " ok");
            }

            @Override
            public void onFailure(GattError errorCode, int gattStatus) {
                events.add(name + " failed " + errorCode + " " + gattStatus);
            }
        };
    }
}
