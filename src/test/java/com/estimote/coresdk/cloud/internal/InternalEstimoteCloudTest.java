/*
 * Runs InternalEstimoteCloud against the cloud CloudStandIn starts and fills with Seed records.
 * The tests cover login and logout, beacon, nearable, device and mesh calls, firmware, the
 * challenge exchange, telemetry and analytics, and how errors come back. setUp points the SDK at a
 * new cloud, initializes it with the seeded app credentials and logs out, so every test starts as
 * the app without a user. CloudResult turns each asynchronous callback into a blocking get() or
 * failure() by running the main looper. Several tests check the cloud's stored JSON or the
 * requests it recorded, not only the SDK's reply.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.DeviceSettingsErrors;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.cloud.model.User;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okio.ByteString;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InternalEstimoteCloudTest {

    /**
     * DEVICE and BEACON belong to the seeded owner. OTHER_DEVICE belongs to someone else, which
     * several tests use to get 403 or a dropped entry.
     */
    private static final DeviceId DEVICE = DeviceId.fromString(Seed.DEVICE_ID);
    private static final DeviceId OTHER_DEVICE = DeviceId.fromString(Seed.OTHER_DEVICE_ID);
    private static final MacAddress BEACON = MacAddress.fromString(Seed.BEACON_MAC);

    private CloudStandIn cloud;
    private InternalEstimoteCloud internalCloud;

    @Before
    public void setUp() {
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
        internalCloud = InternalEstimoteCloud.getInstance();
        // Clears any user that an earlier test left logged in on the shared singleton.
        internalCloud.logout();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void loginCookieActsForTheUserUntilLogout() {
        // Under the other app's credentials, the beacon list without a user differs from the
        // owner's list. That lets the test see whether the login cookie is sent.
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.OTHER_APP_ID, Seed.OTHER_APP_TOKEN);

        CloudResult<User> wrongPassword = new CloudResult<>();
        internalCloud.login(Seed.OWNER_EMAIL, "wrong", wrongPassword);
        assertEquals(401, wrongPassword.failure().errorCode);
        // A refused login must not leave the client counting as logged in.
        assertFalse(internalCloud.isLoggedIn());

        CloudResult<User> login = new CloudResult<>();
        internalCloud.login(Seed.OWNER_EMAIL, Seed.OWNER_PASSWORD, login);
        assertEquals(Seed.OWNER_EMAIL, login.get().email);
        assertTrue(internalCloud.isLoggedIn());
        assertEquals(Seed.OWNER_EMAIL, internalCloud.currentlyLoggedInUser().email);
        // While logged in, the list is the owner's, so the first beacon is BEACON_MAC.
        assertEquals(Seed.BEACON_MAC, beacons().get(0).macAddress.toHexString());

        internalCloud.logout();
        assertFalse(internalCloud.isLoggedIn());
        // After logout the calls go out as the other app again, and its beacon comes first.
        assertEquals(Seed.OTHER_BEACON_MAC, beacons().get(0).macAddress.toHexString());
    }

    @Test
    public void logoutForgetsTheStoredUser() {
        CloudResult<User> login = new CloudResult<>();
        internalCloud.login(Seed.OWNER_EMAIL, Seed.OWNER_PASSWORD, login);
        assertEquals(Seed.OWNER_EMAIL, login.get().email);

        internalCloud.logout();
        // logout also clears the stored user, not only the login state.
        assertNull(internalCloud.currentlyLoggedInUser());
    }

    @Test
    public void beaconUpdateSecurityColorLifetimeAndClaim() {
        CloudResult<BeaconInfo> updated = new CloudResult<>();
        // The update carries only a name.
        internalCloud.updateBeacon(BEACON, new BeaconInfo.Builder().setName("Pantry").build(), updated);
        assertEquals("Pantry", updated.get().name);
        assertEquals("Pantry", beacons().get(0).name);
        // The seeded major survives the name-only update, so fields left unset are not cleared.
        assertEquals(Seed.BEACON_MAJOR, (int) beacons().get(0).major);

        CloudResult<BeaconSecurity> security = new CloudResult<>();
        internalCloud.setBeaconSecurity(BEACON, true, security);
        assertEquals(Integer.valueOf(4097), security.get().realId);
        // The security flag is checked in the cloud's own stored beacon JSON, so the change was
        // really saved and not only echoed in the reply.
        assertTrue(cloud.beacon(Seed.BEACON_MAC).getAsJsonObject("settings").get("security").getAsBoolean());

        CloudResult<List<BeaconPublicInfo>> colors = new CloudResult<>();
        internalCloud.getBeaconsColor(Arrays.asList(Seed.BEACON_MAC, Seed.OTHER_BEACON_MAC), colors);
        assertEquals(Color.MINT_COCKTAIL, colors.get().get(0).color);
        // The colors come back in the same order as the MACs asked for.
        assertEquals(Color.BLUEBERRY_PIE, colors.get().get(1).color);

        CloudResult<BeaconExpectedLifetime> lifetime = new CloudResult<>();
        internalCloud.getBeaconBatteryLife(BEACON, lifetime);
        // Expected lifetimes are keyed by power mode, and this reads the basic-and-smart mode's
        // entry.
        assertEquals("3 years", lifetime.get().powerModes.get(BeaconExpectedLifetime.BASIC_AND_SMART_POWER_MODE).time);

        CloudResult<Void> claim = new CloudResult<>();
        internalCloud.claimBeacon(MacAddress.fromString(Seed.OTHER_BEACON_MAC), Seed.OWNER_EMAIL, claim);
        // Claiming the other owner's beacon is refused with 403.
        assertEquals(403, claim.failure().errorCode);
    }

    @Test
    public void nearablesListSyncAndOwnership() {
        CloudResult<List<NearableInfo>> nearables = new CloudResult<>();
        internalCloud.getNearables(nearables);
        assertEquals(1, nearables.get().size());
        NearableInfo nearable = nearables.get().get(0);
        // The voltage is a float, so it is compared within 0.001.
        assertEquals(3.0f, nearable.batteryLevel.voltage, 0.001f);

        NearableInfo renamed = new NearableInfo();
        renamed.name = "Bicycle";
        CloudResult<NearableInfo> synced = new CloudResult<>();
        // Only the name is set on the object sent.
        internalCloud.syncNearable(DeviceId.fromString(Seed.NEARABLE_ID), renamed, synced);
        assertEquals("Bicycle", synced.get().name);
        // The color that was not sent comes back as LEMON_TART from the cloud's record, so the
        // sync keeps fields it was not given.
        assertEquals(Color.LEMON_TART, synced.get().color);

        CloudResult<NearableInfo> notOwner = new CloudResult<>();
        internalCloud.fetchNearableDetails(Seed.OTHER_NEARABLE_ID, notOwner);
        // A nearable owned by someone else is refused with 403.
        assertEquals(403, notOwner.failure().errorCode);
    }

    @Test
    public void deviceSettingsWaitPendingUntilTheDeviceReportsThem() {
        CloudResult<List<Device>> owned = new CloudResult<>();
        internalCloud.getDevicesWithIds(Arrays.asList(DEVICE, OTHER_DEVICE), owned);
        // Two ids are asked for, but only the owned one comes back. The other is left out, and the
        // call does not fail.
        assertEquals(1, owned.get().size());
        assertEquals(DEVICE, owned.get().get(0).identifier);

        CloudResult<List<DeviceId>> toUpdate = new CloudResult<>();
        internalCloud.getAllDeviceIdsThatNeedsUpdate(toUpdate);
        // Only DEVICE, which is owned, is reported as needing an update.
        assertEquals(Collections.singletonList(DEVICE), toUpdate.get());

        Device pending = new Device();
        pending.identifier = DEVICE;
        pending.pendingSettings = ibeaconMajor(401);
        CloudResult<Device> requested = new CloudResult<>();
        // Sending pendingSettings asks for a change, and the reply shows 401 as pending.
        internalCloud.synchronizeDeviceSettings(pending, requested);
        assertEquals(401, (int) requested.get().pendingSettings.advertisers.iBeacon.get(0).major);

        Device applied = new Device();
        applied.identifier = DEVICE;
        applied.settings = ibeaconMajor(401);
        CloudResult<Device> reported = new CloudResult<>();
        // Sending the same values as settings reports them as applied on the device. The result is
        // read only to wait for success.
        internalCloud.synchronizeDeviceSettings(applied, reported);
        reported.get();

        CloudResult<Device> fetched = new CloudResult<>();
        internalCloud.getDeviceSettings(DEVICE, fetched);
        assertEquals(401, (int) fetched.get().settings.advertisers.iBeacon.get(0).major);
        // The interval of 300 was not in the report and still holds its seeded value.
        assertEquals(300, (int) fetched.get().settings.advertisers.iBeacon.get(0).interval);
        // Once the device reports the requested values, nothing is left pending.
        assertNull(fetched.get().pendingSettings);
    }

    @Test
    public void cloudErrorsCarryStatusAndServerMessage() throws Exception {
        Device invalid = new Device();
        invalid.identifier = DEVICE;
        // 70000 is above 65535, the largest value a 16-bit iBeacon major can hold, so the cloud
        // refuses it.
        invalid.pendingSettings = ibeaconMajor(70000);
        CloudResult<Device> refused = new CloudResult<>();
        internalCloud.synchronizeDeviceSettings(invalid, refused);
        EstimoteCloudException badRequest = refused.failure();
        assertEquals(400, badRequest.errorCode);
        // The 400 body is JSON in the form of DeviceSettingsErrors. It is read with the same Gson
        // setup the client itself uses.
        DeviceSettingsErrors errors = InternalEstimoteCloud.createCommonGsonAdapter()
                .fromJson(badRequest.body, DeviceSettingsErrors.class);
        assertEquals(DEVICE, errors.errors.get(0).deviceId);

        CloudResult<Device> unknown = new CloudResult<>();
        internalCloud.getDeviceSettings(DeviceId.fromString("00112233445566778899aabbccddeeff"), unknown);
        assertEquals(404, unknown.failure().errorCode);
        // Here the body is the server's plain-text message, passed on unchanged.
        assertEquals("Unknown device 00112233445566778899aabbccddeeff", unknown.failure().body);

        // An app id the cloud does not know makes the next call fail with 401.
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "no-such-app", Seed.APP_TOKEN);
        CloudResult<List<Device>> unauthorized = new CloudResult<>();
        internalCloud.getDevices(unauthorized);
        assertEquals(401, unauthorized.failure().errorCode);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CloudResult<List<Device>> noNetwork = new CloudResult<>();
        // This constructor takes the base URL directly. The free, closed port makes the connection
        // fail, and the error code for that is -1.
        new InternalEstimoteCloud(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + closedPort).getDevices(noNetwork);
        assertEquals(-1, noNetwork.failure().errorCode);
    }

    @Test
    public void firmwareForDevicesAndBeacons() {
        CloudResult<DeviceFirmware> newest = new CloudResult<>();
        internalCloud.getFirmwareV2(DEVICE, newest);
        assertEquals("4.13.2", newest.get().application);
        // The firmware file's URL is expected on the same base URL as the cloud.
        assertEquals(cloud.baseUrl() + "/files/F3.3-4.13.2.tar", newest.get().url);

        CloudResult<List<Firmware>> firmwares = new CloudResult<>();
        internalCloud.getFirmwareV1(BEACON, firmwares);
        assertEquals("A3.2.0", firmwares.get().get(0).software);
        assertEquals("D3.4", firmwares.get().get(0).hardware);
    }

    @Test
    public void challengesAreAnsweredWithTheDeviceKey() {
        // The device's key is the seeded hex string decoded to bytes.
        byte[] deviceKey = ByteString.decodeHex(Seed.DEVICE_AUTH_KEY).toByteArray();
        CloudResult<ChallengeResponse> exchanged = new CloudResult<>();
        // The app's challenge "0aff" stands for the bytes 0x0a, 0xff. The cloud must answer with
        // CloudStandIn.challengeResponse of the device key over those bytes, hex-encoded.
        internalCloud.exchangeChallenges(DEVICE, "0aff", exchanged);
        ChallengeResponse response = exchanged.get();
        assertEquals(hex(CloudStandIn.challengeResponse(deviceKey, new byte[]{0x0a, (byte) 0xff})), response.challengeResponse);

        CloudResult<Void> wrong = new CloudResult<>();
        internalCloud.verifyChallengeResponse(DEVICE, "00", wrong);
        // A wrong answer to the cloud's challenge is refused with 401.
        assertEquals(401, wrong.failure().errorCode);

        CloudResult<ChallengeResponse> again = new CloudResult<>();
        internalCloud.exchangeChallenges(DEVICE, "0aff", again);
        // The answer is computed over the cloud challenge from this latest exchange, using the
        // same key and function.
        byte[] cloudChallenge = ByteString.decodeHex(again.get().cloudChallenge).toByteArray();
        CloudResult<Void> verified = new CloudResult<>();
        internalCloud.verifyChallengeResponse(DEVICE, hex(CloudStandIn.challengeResponse(deviceKey, cloudChallenge)), verified);
        verified.get();

        CloudResult<BeaconAuthorization> authorization = new CloudResult<>();
        internalCloud.getBeaconAuthorization(BEACON, "0102", authorization);
        // Beacon authorization answers over "0102" (bytes 1, 2) using the beacon's own key instead
        // of the device key.
        assertEquals(hex(CloudStandIn.challengeResponse(ByteString.decodeHex(Seed.BEACON_AUTH_KEY).toByteArray(),
                new byte[]{1, 2})), authorization.get().challengeResponse);
        assertNull(authorization.get().newChallengeResponse);
    }

    @Test
    public void meshNetworksAndTheirDevices() {
        CloudResult<MeshInfo> created = new CloudResult<>();
        // Creates a mesh named "Lobby" holding only DEVICE.
        internalCloud.createMeshNetwork(Collections.singletonList(DEVICE), "Lobby", null, MeshType.STANDARD, created);
        MeshInfo mesh = created.get();
        assertEquals("Lobby", mesh.name);
        assertEquals(MeshType.STANDARD, mesh.meshType);
        assertEquals(Collections.singletonList(DEVICE), mesh.devices);
        JsonObject pendingMesh = cloud.device(Seed.DEVICE_ID).getAsJsonObject("pending_settings")
                .getAsJsonObject("advertisers").getAsJsonArray("mesh").get(0).getAsJsonObject();
        // Creating the mesh also queues the mesh's identifier in DEVICE's pending mesh advertiser
        // settings in the cloud.
        assertEquals((int) mesh.meshIdentifier, pendingMesh.get("mesh_identifier").getAsInt());

        CloudResult<List<MeshInfo>> all = new CloudResult<>();
        internalCloud.fetchAllMeshNetworks(all);
        // The seeded mesh plus the one created above.
        assertEquals(2, all.get().size());

        CloudResult<MeshResponse> added = new CloudResult<>();
        internalCloud.addDevicesToMesh(Collections.singletonList(OTHER_DEVICE), Seed.MESH_ID, added);
        assertTrue(added.get().successes.isEmpty());
        // Adding a device the user does not own does not fail the call. It comes back as one error
        // in the MeshResponse, with no successes.
        assertEquals(1, added.get().errors.size());

        CloudResult<MeshResponse> removed = new CloudResult<>();
        internalCloud.removeDevicesFromMesh(Collections.singletonList(DEVICE), Seed.MESH_ID, removed);
        assertEquals(Collections.singletonList(DEVICE), removed.get().successes);
        CloudResult<MeshInfo> afterRemoval = new CloudResult<>();
        internalCloud.fetchMeshNetworkWithId(Seed.MESH_ID, afterRemoval);
        // Once DEVICE is removed, the seeded mesh is left with no devices.
        assertTrue(afterRemoval.get().devices.isEmpty());

        CloudResult<MeshInfo> deleted = new CloudResult<>();
        // deleteMeshNetwork takes the id as a String, while fetchMeshNetworkWithId takes the
        // number.
        internalCloud.deleteMeshNetwork(String.valueOf(mesh.meshIdentifier), deleted);
        deleted.get();
        CloudResult<MeshInfo> gone = new CloudResult<>();
        internalCloud.fetchMeshNetworkWithId(mesh.meshIdentifier, gone);
        // A mesh that has been deleted can no longer be fetched, and the fetch fails with 404.
        assertEquals(404, gone.failure().errorCode);
    }

    @Test
    public void telemetryAndAnalyticsReachTheCloud() {
        Telemetry telemetry = new Telemetry();
        telemetry.identifier = DEVICE;
        telemetry.temperature = 21.5f;
        // updateTelemetry takes no callback, so the test waits until the cloud has recorded the
        // POST.
        internalCloud.updateTelemetry(Collections.singletonList(telemetry));
        CloudResult.idleUntil(() -> !cloud.requests("POST", "/v1/telemetry").isEmpty());
        // The request body is a JSON array, and this reads the first entry.
        JsonObject sent = cloud.requests("POST", "/v1/telemetry").get(0).json().getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(Seed.DEVICE_ID, sent.get("identifier").getAsString());
        // The temperature is compared within 0.001, since 21.5f passes through float and JSON.
        assertEquals(21.5, sent.get("temperature").getAsDouble(), 0.001);

        Event event = new Event();
        event.eventType = EventType.ENTER;
        event.region = Seed.BEACON_UUID + ":100:1";
        CloudResult<Void> posted = new CloudResult<>();
        internalCloud.postAnalyticsEvents(Collections.singletonList(event), posted);
        // The result is read only to wait until the POST is done, before the recorded request is
        // checked.
        posted.get();
        JsonObject tracked = cloud.requests("POST", "/v1/analytics/track").get(0).json().getAsJsonArray().get(0).getAsJsonObject();
        // EventType.ENTER goes out as the lowercase string "enter".
        assertEquals("enter", tracked.get("event").getAsString());
    }

    @Test
    public void datesReadOnSeveralThreadsAtOnceStayWhole() throws Exception {
        Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        // The Date is written once, and the same JSON is parsed 2000 times.
        String json = gson.toJson(new Date(1500000000123L));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Date>> dates = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // The 2000 parses share one Gson instance across 8 threads, so its date handling is
            // used concurrently.
            dates.add(pool.submit(() -> gson.fromJson(json, Date.class)));
        }
        for (Future<Date> date : dates) {
            // Every parse must give back the exact millisecond value. A parse that threw fails the
            // test here, because Future.get rethrows the error.
            assertEquals(1500000000123L, date.get().getTime());
        }
        pool.shutdown();
    }

    /**
     * Blocks until the beacon list arrives, as the app or as the logged-in user, whichever is
     * current.
     */
    private List<BeaconInfo> beacons() {
        CloudResult<List<BeaconInfo>> beacons = new CloudResult<>();
        internalCloud.getBeacons(beacons);
        return beacons.get();
    }

    /**
     * Builds settings holding one iBeacon advertiser at index 1 with the given major, as a pending
     * or applied value for the tests above.
     */
    private static Device.Settings ibeaconMajor(int major) {
        Device.BeaconAdvertiser advertiser = new Device.BeaconAdvertiser();
        advertiser.index = 1;
        advertiser.major = major;
        Device.Settings settings = new Device.Settings();
        settings.advertisers = new Device.Advertisers();
        settings.advertisers.iBeacon = Collections.singletonList(advertiser);
        return settings;
    }

    /**
     * Encodes the bytes as lowercase hex, the form used by the challenge fields compared above.
     */
    private static String hex(byte[] bytes) {
        return ByteString.of(bytes).hex();
    }
}
