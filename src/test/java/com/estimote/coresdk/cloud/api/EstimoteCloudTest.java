/*
 * Runs the public EstimoteCloud API against the cloud that CloudStandIn starts and fills with the
 * Seed records. The tests cover looking up one beacon three ways, looking up a nearable, updating
 * a device's settings, and the error codes for refusals and for an unreachable server. Before each
 * test, setUp starts a new cloud, points the SDK at it and initializes the SDK with the seeded app
 * credentials. Each call's answer is read through a CloudResult, which runs the main looper until
 * the callback has fired.
 */
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.UUID;

import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EstimoteCloudTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() {
        // Each test gets its own CloudStandIn, with the seeded records in their starting state.
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
        // InternalEstimoteCloud is a shared singleton. Logging out keeps a login left by another
        // test from changing what the cloud returns, since InternalEstimoteCloudTest shows that a
        // logged-in user sees different beacons than the app alone.
        InternalEstimoteCloud.getInstance().logout();
    }

    @After
    public void tearDown() {
        // Stopping the cloud here pairs with the start in setUp, so the next test starts its own
        // cloud.
        cloud.stop();
    }

    @Test
    public void fetchesOneBeaconByMacDeviceIdAndUuidMajorMinor() {
        CloudResult<BeaconInfo> byMac = new CloudResult<>();
        CloudResult<BeaconInfo> byId = new CloudResult<>();
        CloudResult<BeaconInfo> byUuid = new CloudResult<>();
        // All three lookups are sent before any result is read, so they are in flight together.
        // Their callbacks only run when get() idles the main looper.
        EstimoteCloud.getInstance().fetchBeaconDetails(MacAddress.fromString(Seed.BEACON_MAC), byMac);
        EstimoteCloud.getInstance().fetchBeaconDetails(DeviceId.fromString(Seed.BEACON_ID), byId);
        // UUID.fromString parses either case, so lowercasing still gives the UUID asserted below.
        EstimoteCloud.getInstance().fetchBeaconDetails(UUID.fromString(Seed.BEACON_UUID.toLowerCase()),
                Seed.BEACON_MAJOR, Seed.BEACON_MINOR, byUuid);

        // Each lookup key must lead to the same seeded beacon.
        for (CloudResult<BeaconInfo> result : java.util.Arrays.asList(byMac, byId, byUuid)) {
            BeaconInfo beacon = result.get();
            assertEquals(MacAddress.fromString(Seed.BEACON_MAC), beacon.macAddress);
            assertEquals(UUID.fromString(Seed.BEACON_UUID), beacon.uuid);
            // major and minor are boxed, so the cast makes assertEquals compare ints rather than
            // an Integer against an int.
            assertEquals(Seed.BEACON_MAJOR, (int) beacon.major);
            assertEquals(Seed.BEACON_MINOR, (int) beacon.minor);
        }
    }

    @Test
    public void fetchesNearableDetails() {
        CloudResult<NearableInfo> result = new CloudResult<>();
        EstimoteCloud.getInstance().fetchNearableDetails(Seed.NEARABLE_ID, result);

        NearableInfo nearable = result.get();
        assertEquals(Seed.NEARABLE_ID, nearable.identifier);
        assertEquals(NearableType.BIKE, nearable.type);
    }

    @Test
    public void updatedSettingsWaitAsPendingSettingsOfTheDevice() {
        Device.BeaconAdvertiser advertiser = new Device.BeaconAdvertiser();
        advertiser.index = 1;
        advertiser.major = 402;
        Device.Settings settings = new Device.Settings();
        settings.advertisers = new Device.Advertisers();
        // The settings hold a single iBeacon advertiser, index 1, with major 402.
        settings.advertisers.iBeacon = Collections.singletonList(advertiser);

        CloudResult<Device> updated = new CloudResult<>();
        EstimoteCloud.getInstance().updateDeviceSettings(DeviceId.fromString(Seed.DEVICE_ID), settings, updated);
        // The reply to the update already carries 402, but only in pendingSettings.
        assertEquals(402, (int) updated.get().pendingSettings.advertisers.iBeacon.get(0).major);

        CloudResult<Device> fetched = new CloudResult<>();
        EstimoteCloud.getInstance().fetchDeviceDetails(DeviceId.fromString(Seed.DEVICE_ID), fetched);
        Device device = fetched.get();
        assertEquals(DeviceId.fromString(Seed.DEVICE_ID), device.identifier);
        assertEquals(402, (int) device.pendingSettings.advertisers.iBeacon.get(0).major);
        // A fresh fetch shows the seeded major 400 still in the applied settings. The update has
        // only been queued as pending.
        assertEquals(400, (int) device.settings.advertisers.iBeacon.get(0).major);
    }

    @Test
    public void refusalsAndNetworkFailuresComeAsCloudExceptions() throws Exception {
        CloudResult<BeaconInfo> unknown = new CloudResult<>();
        // This MAC is not in the seed, so the cloud answers 404.
        EstimoteCloud.getInstance().fetchBeaconDetails(MacAddress.fromString("aabbccddeeff"), unknown);
        assertEquals(404, unknown.failure().errorCode);

        CloudResult<Device> notOwner = new CloudResult<>();
        EstimoteCloud.getInstance().fetchDeviceDetails(DeviceId.fromString(Seed.OTHER_DEVICE_ID), notOwner);
        // This device belongs to another owner, so the answer is 403 rather than 404.
        assertEquals(403, notOwner.failure().errorCode);

        // Initializing again with a wrong token changes the credentials for every later call in
        // this test.
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, "wrong-token");
        CloudResult<NearableInfo> badToken = new CloudResult<>();
        EstimoteCloud.getInstance().fetchNearableDetails(Seed.NEARABLE_ID, badToken);
        EstimoteCloudException unauthorized = badToken.failure();
        assertEquals(401, unauthorized.errorCode);
        // The body is passed as the assertion message, so a failure shows what the server actually
        // said.
        assertTrue(unauthorized.body, unauthorized.body.contains("Unauthorized"));

        int closedPort;
        // Binding to port 0 gets a free port. The socket closes when the try block ends, so
        // nothing is expected to listen there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String endpoint = System.getProperty(InternalEstimoteCloud.ENDPOINT_PROPERTY);
        // A new EstimoteCloud takes its endpoint from this property. The finally block restores
        // the old value so that other code keeps the endpoint pointSdkHere set.
        System.setProperty(InternalEstimoteCloud.ENDPOINT_PROPERTY, "http://127.0.0.1:" + closedPort);
        EstimoteCloud offline;
        try {
            offline = new EstimoteCloud(RuntimeEnvironment.getApplication());
        } finally {
            System.setProperty(InternalEstimoteCloud.ENDPOINT_PROPERTY, endpoint);
        }
        CloudResult<BeaconInfo> noNetwork = new CloudResult<>();
        offline.fetchBeaconDetails(MacAddress.fromString(Seed.BEACON_MAC), noNetwork);
        // No HTTP status comes back when the connection fails, so the error code is -1.
        assertEquals(-1, noNetwork.failure().errorCode);
    }
}
