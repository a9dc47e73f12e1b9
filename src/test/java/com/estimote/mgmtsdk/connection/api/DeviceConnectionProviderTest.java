/*
 * Drives DeviceConnectionProvider end to end under a DeviceRun rule, which signs the SDK in
 * against the CloudStandIn and binds the connection service. Each test gets a PacketDevice with
 * the seeded device id and key. A device is first found by scanning its advertisement and then
 * connected. The tests then check what passed between the connection, the device and the cloud.
 * The SDK answers asynchronously, so the tests wait with Host.runUntil until a condition holds.
 */
package com.estimote.mgmtsdk.connection.api;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.common.exceptions.NotConnectedException;
import com.estimote.mgmtsdk.common.exceptions.NotOwnerException;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.coresdk.recognition.packets.DeviceType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionProviderTest {

    @Rule
    public final DeviceRun run = new DeviceRun();
    private PacketDevice device;

    @Before
    public void setUp() {
        // The seeded id and auth key make this the device the signed-in account owns, so a full
        // connection can pass the cloud checks.
        device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
    }


    @Test
    public void connectAuthenticatesThroughTheCloudAndReportsTheDevicesSettingsTheCloudLacks() {
        ConfigurableDevice found = DeviceRun.scan(device);
        assertEquals(DeviceType.LOCATION_BEACON, found.type);

        DeviceConnection connection = run.provider.getConnection(found);
        // DeviceRun.connect returns null on success, otherwise the failure, so assertNull means
        // the connect went through.
        assertNull(DeviceRun.connect(connection));

        assertTrue(connection.isConnected());
        // A 204 on verify_challenge_response shows that during connect the cloud accepted the
        // device's answer to the authentication challenge.
        assertEquals(204, run.cloud.requests("POST", "/v1/devices/" + Seed.DEVICE_ID + "/auth/verify_challenge_response").get(0).status);
        // The seed record has no Eddystone-URL advertiser: the device's own goes to the cloud.
        Host.runUntil(() -> run.cloud.device(Seed.DEVICE_ID).toString().contains("\"url\":\"https://example.com\""));
    }

    @Test
    public void syncSettingsPutsTheValuesTheCloudHoldsPendingOnTheDevice() {
        DeviceConnection connection = run.connected(device);
        Device pending = new Device();
        pending.identifier = DeviceId.fromString(Seed.DEVICE_ID);
        pending.pendingSettings = new Device.Settings();
        // Writes major 401 into the pending settings through the same CloudSettingsMapping entry
        // the sync reads; posted.get() waits until the cloud holds the value before syncSettings
        // starts.
        CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_MAJOR).write(pending.pendingSettings, 401);
        CloudResult<Device> posted = new CloudResult<>();
        InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(pending, posted);
        posted.get();

        // A one-element array lets the anonymous callback set a flag the test can read; onError
        // turns any sync failure into a test failure.
        final boolean[] synced = {false};
        connection.syncSettings(new DeviceConnection.SyncSettingsCallback() {
            @Override
            public void onSuccess() {
                synced[0] = true;
            }

            @Override
            public void onError(DeviceConnectionException e) {
                throw new AssertionError(e);
            }
        });
        Host.runUntil(() -> synced[0]);

        // The device otherwise reads 400 (see the reconnect test), so 401 shows it took the value
        // the cloud held pending.
        assertEquals(Integer.valueOf(401), device.get(SettingId.IBEACON_MAJOR));
        // What the device now runs goes back to the cloud, which holds it pending no more.
        Host.runUntil(() -> !run.cloud.device(Seed.DEVICE_ID).has("pending_settings"));
    }

    @Test
    public void readsTheSignalStrengthOfTheLink() {
        DeviceConnection connection = run.connected(device);
        // The device reports -71 as the link's signal strength, and readRssi must hand back
        // exactly that value.
        device.rssi(-71);

        DeviceRun.Result<Integer> rssi = new DeviceRun.Result<>();
        connection.readRssi(rssi);

        assertEquals(Integer.valueOf(-71), rssi.get());
    }

    @Test
    public void closeDropsTheLinkAndReconnectBringsItBack() {
        DeviceConnection connection = run.connected(device);

        connection.close();
        // close is asynchronous: isConnected turns false only once the link has dropped, so the
        // test waits for it before checking the device.
        Host.runUntil(() -> !connection.isConnected());
        assertFalse(device.isConnected());
        DeviceRun.Result<Integer> closed = new DeviceRun.Result<>();
        // After close, both a setting read and readRssi answer with NotConnectedException instead
        // of staying unanswered; await returns on the first answer of either kind.
        connection.settings.beacon.major().get(closed);
        assertTrue(closed.await().failure instanceof NotConnectedException);
        DeviceRun.Result<Integer> rssi = new DeviceRun.Result<>();
        connection.readRssi(rssi);
        assertTrue(rssi.await().failure instanceof NotConnectedException);

        // reconnect reuses the same DeviceConnection object, and afterwards reads work again and
        // return the device's major of 400.
        connection.reconnect();
        Host.runUntil(connection::isConnected);
        assertTrue(device.isConnected());
        assertEquals(Integer.valueOf(400), DeviceRun.read(connection.settings.beacon.major()));
    }

    @Test
    public void storageReadAndFullConnectionsOfOneDeviceStayApart() {
        // Another account's device: only a connection that skips the cloud may reach it.
        PacketDevice other = new PacketDevice(Seed.OTHER_DEVICE_ID, "D0:1F:1E:2D:3C:4C", "fedcba9876543210fedcba9876543210");
        ConfigurableDevice found = DeviceRun.scan(other);

        // Both connections come from the same scan result: the storage-read connection succeeds,
        // while getConnection is refused with NotOwnerException.
        assertNull(DeviceRun.connect(run.provider.getConnectionForStorageRead(found)));
        assertTrue(DeviceRun.connect(run.provider.getConnection(found)) instanceof NotOwnerException);
    }
}
