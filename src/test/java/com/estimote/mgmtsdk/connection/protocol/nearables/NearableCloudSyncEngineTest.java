/*
 * Checks that a nearable connection syncs settings both ways with the cloud's nearable record. At
 * connect, the cloud's values go onto the sticker. When the cloud has no values, the sticker's own
 * go up to it. A batch edit reaches both. Tests connect through the helper below, which builds the
 * ConfigurableDevice by hand instead of scanning.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.NearableDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A nearable's settings between the sticker and its cloud record.
 */
@RunWith(RobolectricTestRunner.class)
public class NearableCloudSyncEngineTest {

    private static final String MAC = "E0:1F:2E:3D:4C:5B";
    @Rule
    public final DeviceRun run = new DeviceRun();



    /** The app makes a nearable's ConfigurableDevice itself, from its identifier and address. */
    private DeviceConnection connect(NearableDevice sticker) {
        DeviceConnection connection = run.provider.getConnection(
                new ConfigurableDevice(DeviceType.NEARABLE, sticker.deviceId, sticker.macAddress, "", ""));
        // The helper fails the test unless the connect succeeds, so each test starts with a live
        // connection.
        assertNull(DeviceRun.connect(connection));
        return connection;
    }

    @Test
    public void connectingPutsTheCloudsValuesOnTheSticker() {
        NearableDevice sticker = new NearableDevice(Seed.NEARABLE_ID, MAC);
        // 1000 differs from the seeded record's interval, so reading 1500 after connect shows the
        // cloud's value replaced the sticker's.
        sticker.set(SettingId.NEARABLE_INTERVAL, 1000);

        connect(sticker);

        assertEquals(Integer.valueOf(1500), sticker.get(SettingId.NEARABLE_INTERVAL));
    }

    @Test
    public void aStickerTheCloudHasNoValuesForConnectsAndReportsItsOwn() {
        // An id outside the seed, registered for the owner, so its cloud record starts without a
        // major.
        NearableDevice sticker = new NearableDevice("3f2e3d4c5b6a7980", MAC).registerIn(run.cloud, Seed.OWNER_EMAIL);

        connect(sticker);

        // The upload runs asynchronously, so the test waits until the record gains a major and
        // then checks that it carries the sticker's 300.
        Host.runUntil(() -> run.cloud.nearable("3f2e3d4c5b6a7980").has("major"));
        assertEquals(300, run.cloud.nearable("3f2e3d4c5b6a7980").get("major").getAsInt());
    }

    @Test
    public void aBatchEditGoesToTheCloudAndTheSticker() {
        NearableDevice sticker = new NearableDevice(Seed.NEARABLE_ID, MAC);
        DeviceConnection connection = connect(sticker);

        DeviceRun.Result<Object> committed = new DeviceRun.Result<>();
        // commit writes the edit and answers the callback; get() fails the test if that answer is
        // an error.
        connection.edit().set(connection.settings.estimote.nearable.advertisingInterval(), 2000).commit(committed);
        committed.get();

        assertEquals(Integer.valueOf(2000), sticker.get(SettingId.NEARABLE_INTERVAL));
        // The cloud copy may lag behind the sticker write, so the test waits until the record's
        // settings.interval reads 2000.
        Host.runUntil(() -> run.cloud.nearable(Seed.NEARABLE_ID).getAsJsonObject("settings").get("interval").getAsInt() == 2000);
    }
}
