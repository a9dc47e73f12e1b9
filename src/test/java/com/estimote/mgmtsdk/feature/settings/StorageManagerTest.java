/*
 * Writing and reading a device's storage map over two connections from one scan result. The owner
 * connection writes three values and is closed, and the test waits until it is disconnected. A
 * connection from getConnectionForStorageRead then reads the map back. The values must come back
 * equal.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Rule
    public final DeviceRun run = new DeviceRun();



    @Test
    public void whatTheOwnerStoresOnTheDeviceAStorageReadConnectionReadsBack() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        // The scan result feeds both connections, so the reader reaches the same device the owner
        // wrote to.
        ConfigurableDevice found = DeviceRun.scan(device);
        DeviceConnection owner = run.provider.getConnection(found);
        // A null result is how a successful connect shows in these tests.
        assertNull(DeviceRun.connect(owner));
        // Longer than one storage chunk of the device, so it is written and read in parts.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("room", "Kitchen, by the window facing the garden");
        values.put("installed", "2017-03-01");
        values.put("note", "keep away from the fridge door");

        // A one-element array lets the anonymous callback set the flag the wait reads.
        final boolean[] written = {false};
        owner.settings.storage.writeStorage(values, new StorageManager.WriteCallback() {
            @Override
            public void onSuccess() {
                written[0] = true;
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                throw new AssertionError(exception);
            }
        });
        Host.runUntil(() -> written[0]);
        // The owner connection is closed, and the test waits until it reports disconnected, before
        // the reader connection is opened.
        owner.close();
        Host.runUntil(() -> !owner.isConnected());

        // The second connection comes from getConnectionForStorageRead, not getConnection.
        DeviceConnection reader = run.provider.getConnectionForStorageRead(found);
        assertNull(DeviceRun.connect(reader));
        final Map<String, String> read = new LinkedHashMap<>();
        reader.settings.storage.readStorage(new StorageManager.ReadCallback() {
            @Override
            public void onSuccess(Map<String, String> stored) {
                read.putAll(stored);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                throw new AssertionError(exception);
            }
        });
        // The wait ends on any entry arriving, so an empty stored map would keep it waiting.
        Host.runUntil(() -> !read.isEmpty());

        // Map equality ignores order, so only keys and values must match.
        assertEquals(values, read);
    }
}
