/*
 * Exercises the Estimote beacon SDK under Robolectric, one JUnit test per area: cloud calls,
 * firmware, bulk update, mesh, NFC, scanning, analytics, device settings, the other connection
 * protocols and connection refusals, each result printed as a "[group] job: result" line. The
 * SDK's callbacks are turned into blocking steps. cloudCall waits on a CloudResult, meshCall and
 * the read and write helpers wait through Host.runUntil or DeviceRun.Result.await, and
 * BeaconService replies are collected by a BeaconServiceClient. Each test starts its own
 * CloudStandIn server or DeviceRun, makes its calls in a fixed order, and stops what it started at
 * its end. describe, failureOr and codeName only shape what is printed.
 */
package beacons;

import android.app.Application;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.api.EstimoteCloud;
import com.estimote.coresdk.cloud.google.ProximityBeaconCloud;
import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.FirmwareErrorReport;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshKey;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.cloud.model.User;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.service.BeaconServiceClient;
import com.estimote.coresdk.service.BeaconServiceMessenger;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping;
import com.estimote.mgmtsdk.feature.bulk_updater.BulkUpdater;
import com.estimote.mgmtsdk.feature.bulk_updater.BulkUpdaterBuilder;
import com.estimote.mgmtsdk.feature.fu.FirmwareRun;
import com.estimote.mgmtsdk.feature.mesh.Mesh;
import com.estimote.mgmtsdk.feature.mesh.MeshManager;
import com.estimote.mgmtsdk.feature.mesh.MeshManagerFactory;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;
import com.estimote.mgmtsdk.feature.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.mgmtsdk.feature.nfc.internal.EstimoteNdefUriRecord;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.NotifiableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.ReadableDeviceSetting;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.SettingsReader;
import com.estimote.mgmtsdk.feature.settings.StorageManager;
import com.estimote.mgmtsdk.feature.settings.api.Gpio;
import com.estimote.mgmtsdk.feature.settings.api.Settings;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okio.ByteString;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standins.ble.BleBeacon;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;
import standins.device.CharacteristicDevice;
import standins.device.Host;
import standins.device.NearableDevice;
import standins.device.PacketDevice;

import static com.estimote.coresdk.service.BeaconServiceMessenger.*;

/**
 * The beacon SDK's jobs from EstimoteSDK.initialize on, run under Robolectric against the
 * stand-ins in stubs/test/java/standins, each printing what comes back. One method per job group.
 * Run: mvn -B test -Dtest=BeaconSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSdkExample {

    /**
     * Built by the SDK's own InternalEstimoteCloud.createCommonGsonAdapter. The JSON printed by
     * cloudCall and the settings parsed by ibeaconMajor therefore use the same adapters as the
     * SDK's cloud layer.
     */
    private static final Gson GSON = InternalEstimoteCloud.createCommonGsonAdapter();

    /**
     * Plain string concatenation, so a null result prints as "null". Every line the tests print
     * goes through here.
     */
    private static void print(String group, String job, Object result) {
        System.out.println("[" + group + "] " + job + ": " + result);
    }

    /** Runs one cloud call and prints its answer (as the JSON it was read from) or its refusal. */
    private <T> T cloudCall(String job, Consumer<CloudCallback<T>> call) {
        // The CloudResult is both the callback handed to the SDK and the holder this method waits
        // on.
        CloudResult<T> result = new CloudResult<>();
        // The lambda starts the SDK request with the CloudResult as its callback. Nothing is
        // awaited until get below.
        call.accept(result);
        try {
            // get returns the answer, or null for calls whose answer type is Void, which then
            // print as "done". A refusal comes out of get as an AssertionError, which the catch
            // below turns into the cloud's error code and body.
            T value = result.get();
            print("cloud", job, value == null ? "done" : GSON.toJson(value));
            return value;
        } catch (AssertionError failed) {
            EstimoteCloudException e = result.failure();
            print("cloud", job, "refused, " + e.errorCode + " " + e.body);
            // Returns null on refusal. Callers that keep the value, such as the challenge exchange
            // and mesh creation, read its fields later, so those later steps need this call to
            // have succeeded.
            return null;
        }
    }

    /** The cloud calls: EstimoteCloud, InternalEstimoteCloud and ProximityBeaconCloud against the cloud stand-in. */
    @Test
    public void cloud() {
        // The server comes first, then pointSdkHere, then EstimoteSDK.initialize. Every cloud call
        // below therefore goes to the base URL printed next.
        Application context = RuntimeEnvironment.getApplication();
        CloudStandIn stand = CloudStandIn.start();
        stand.pointSdkHere();
        EstimoteSDK.initialize(context, Seed.APP_ID, Seed.APP_TOKEN);
        print("cloud", "stand-in", stand.baseUrl());

        // The MAC-keyed calls use beacon and the DeviceId-keyed calls use device. Both are parsed
        // once from Seed and reused throughout.
        final MacAddress beacon = MacAddress.fromString(Seed.BEACON_MAC);
        final DeviceId device = DeviceId.fromString(Seed.DEVICE_ID);
        final EstimoteCloud cloud = EstimoteCloud.getInstance();
        // The same beacon's details are fetched three ways: by MAC, by DeviceId and by proximity
        // UUID, major and minor.
        this.<BeaconInfo>cloudCall("EstimoteCloud.fetchBeaconDetails(MAC)", cb -> cloud.fetchBeaconDetails(beacon, cb));
        this.<BeaconInfo>cloudCall("EstimoteCloud.fetchBeaconDetails(DeviceId)",
                cb -> cloud.fetchBeaconDetails(DeviceId.fromString(Seed.BEACON_ID), cb));
        this.<BeaconInfo>cloudCall("EstimoteCloud.fetchBeaconDetails(UUID, major, minor)",
                cb -> cloud.fetchBeaconDetails(UUID.fromString(Seed.BEACON_UUID), Seed.BEACON_MAJOR, Seed.BEACON_MINOR, cb));
        this.<NearableInfo>cloudCall("EstimoteCloud.fetchNearableDetails", cb -> cloud.fetchNearableDetails(Seed.NEARABLE_ID, cb));
        this.<Device>cloudCall("EstimoteCloud.fetchDeviceDetails", cb -> cloud.fetchDeviceDetails(device, cb));
        // ibeaconMajor turns 402 into cloud-format settings. updateDeviceSettings sends them for
        // the seeded device.
        final Device.Settings settings = ibeaconMajor(402);
        this.<Device>cloudCall("EstimoteCloud.updateDeviceSettings", cb -> cloud.updateDeviceSettings(device, settings, cb));
        // A device registered under another account. The printed line shows how the cloud answers
        // for a device this app's account does not hold.
        this.<Device>cloudCall("EstimoteCloud.fetchDeviceDetails(another account's device)",
                cb -> cloud.fetchDeviceDetails(DeviceId.fromString(Seed.OTHER_DEVICE_ID), cb));

        final InternalEstimoteCloud internal = InternalEstimoteCloud.getInstance();
        // The login comes before the account-bound InternalEstimoteCloud calls. isLoggedIn and
        // currentlyLoggedInUser then read the state that login left behind.
        this.<User>cloudCall("InternalEstimoteCloud.login", cb -> internal.login(Seed.OWNER_EMAIL, Seed.OWNER_PASSWORD, cb));
        print("cloud", "InternalEstimoteCloud.isLoggedIn", internal.isLoggedIn());
        print("cloud", "InternalEstimoteCloud.currentlyLoggedInUser", internal.currentlyLoggedInUser());
        this.<Void>cloudCall("InternalEstimoteCloud.remindPassword",
                cb -> internal.remindPassword(new User(Seed.OWNER_EMAIL, false), cb));

        this.<List<BeaconInfo>>cloudCall("InternalEstimoteCloud.getBeacons", internal::getBeacons);
        // The BeaconInfo carries only a name, so the update sent for the beacon's MAC names it and
        // nothing else.
        this.<BeaconInfo>cloudCall("InternalEstimoteCloud.updateBeacon",
                cb -> internal.updateBeacon(beacon, new BeaconInfo.Builder().setName("Pantry").build(), cb));
        this.<BeaconSecurity>cloudCall("InternalEstimoteCloud.setBeaconSecurity", cb -> internal.setBeaconSecurity(beacon, true, cb));
        this.<BeaconExpectedLifetime>cloudCall("InternalEstimoteCloud.getBeaconBatteryLife", cb -> internal.getBeaconBatteryLife(beacon, cb));
        // Two MACs go in one request, and one list of public infos comes back.
        this.<List<BeaconPublicInfo>>cloudCall("InternalEstimoteCloud.getBeaconsColor",
                cb -> internal.getBeaconsColor(Arrays.asList(Seed.BEACON_MAC, Seed.OTHER_BEACON_MAC), cb));
        this.<Void>cloudCall("InternalEstimoteCloud.claimBeacon", cb -> internal.claimBeacon(beacon, Seed.OWNER_EMAIL, cb));
        // Resolves the same UUID, major and minor that fetchBeaconDetails used above, this time
        // through resolveSecureUuid.
        this.<BeaconInfo>cloudCall("InternalEstimoteCloud.resolveSecureUuid",
                cb -> internal.resolveSecureUuid(UUID.fromString(Seed.BEACON_UUID), Seed.BEACON_MAJOR, Seed.BEACON_MINOR, cb));

        this.<List<NearableInfo>>cloudCall("InternalEstimoteCloud.getNearables", internal::getNearables);
        this.<NearableInfo>cloudCall("InternalEstimoteCloud.fetchNearableDetails", cb -> internal.fetchNearableDetails(Seed.NEARABLE_ID, cb));
        // A NearableInfo with only its name field set is what syncNearable sends for the seeded
        // nearable.
        final NearableInfo renamed = new NearableInfo();
        renamed.name = "Bicycle";
        this.<NearableInfo>cloudCall("InternalEstimoteCloud.syncNearable",
                cb -> internal.syncNearable(DeviceId.fromString(Seed.NEARABLE_ID), renamed, cb));

        this.<List<Device>>cloudCall("InternalEstimoteCloud.getDevices", internal::getDevices);
        // Asks for the owned device and the other account's device together, so the answer shows
        // what a mixed list returns.
        this.<List<Device>>cloudCall("InternalEstimoteCloud.getDevicesWithIds",
                cb -> internal.getDevicesWithIds(Arrays.asList(device, DeviceId.fromString(Seed.OTHER_DEVICE_ID)), cb));
        // The same major-402 change as updateDeviceSettings above, this time wrapped in a Device
        // with its identifier and sent through synchronizeDeviceSettings.
        final Device applied = new Device();
        applied.identifier = device;
        applied.settings = ibeaconMajor(402);
        this.<Device>cloudCall("InternalEstimoteCloud.synchronizeDeviceSettings", cb -> internal.synchronizeDeviceSettings(applied, cb));
        this.<Device>cloudCall("InternalEstimoteCloud.getDeviceSettings", cb -> internal.getDeviceSettings(device, cb));
        // No type witness here. T is inferred from the method reference's callback type, and the
        // value is only printed.
        cloudCall("InternalEstimoteCloud.getAllDeviceIdsThatNeedsUpdate", internal::getAllDeviceIdsThatNeedsUpdate);

        // Firmware is looked up two ways: v2 by DeviceId and v1 by MAC.
        this.<DeviceFirmware>cloudCall("InternalEstimoteCloud.getFirmwareV2", cb -> internal.getFirmwareV2(device, cb));
        this.<List<Firmware>>cloudCall("InternalEstimoteCloud.getFirmwareV1", cb -> internal.getFirmwareV1(beacon, cb));
        this.<Void>cloudCall("InternalEstimoteCloud.sendEvents", cb -> internal.sendEvents(device,
                Collections.singletonList(new FirmwareErrorReport("watchdog reset", "a1b2c3", "d4e5f6")), cb));

        // getBeaconAuthorization takes the beacon and a hex string. confirmNewAuthKey runs without
        // a callback, so nothing is printed for it.
        this.<BeaconAuthorization>cloudCall("InternalEstimoteCloud.getBeaconAuthorization", cb -> internal.getBeaconAuthorization(beacon, "0102030405060708", cb));
        internal.confirmNewAuthKey(beacon);
        // The test plays the device's part in the challenge exchange. It sends a challenge,
        // receives the cloud's challenge, computes the device's answer locally with
        // CloudStandIn.challengeResponse from the seeded auth key, and returns the answer
        // hex-encoded to verifyChallengeResponse.
        final ChallengeResponse exchanged = this.<ChallengeResponse>cloudCall("InternalEstimoteCloud.exchangeChallenges",
                cb -> internal.exchangeChallenges(device, "0a0b0c0d0e0f1011", cb));
        final byte[] deviceAnswer = CloudStandIn.challengeResponse(ByteString.decodeHex(Seed.DEVICE_AUTH_KEY).toByteArray(),
                ByteString.decodeHex(exchanged.cloudChallenge).toByteArray());
        this.<Void>cloudCall("InternalEstimoteCloud.verifyChallengeResponse",
                cb -> internal.verifyChallengeResponse(device, ByteString.of(deviceAnswer).hex(), cb));

        // The created MeshInfo is kept so that its own meshIdentifier is the one deleted at the
        // end. The fetch, remove and add calls in between address Seed.MESH_ID instead.
        final MeshInfo mesh = this.<MeshInfo>cloudCall("InternalEstimoteCloud.createMeshNetwork",
                cb -> internal.createMeshNetwork(Collections.singletonList(device), "Lobby", null, MeshType.STANDARD, cb));
        cloudCall("InternalEstimoteCloud.fetchAllMeshNetworks", internal::fetchAllMeshNetworks);
        this.<MeshInfo>cloudCall("InternalEstimoteCloud.fetchMeshNetworkWithId", cb -> internal.fetchMeshNetworkWithId(Seed.MESH_ID, cb));
        this.<MeshResponse>cloudCall("InternalEstimoteCloud.removeDevicesFromMesh",
                cb -> internal.removeDevicesFromMesh(Collections.singletonList(device), Seed.MESH_ID, cb));
        this.<MeshResponse>cloudCall("InternalEstimoteCloud.addDevicesToMesh",
                cb -> internal.addDevicesToMesh(Collections.singletonList(device), Seed.MESH_ID, cb));
        this.<MeshKey>cloudCall("InternalEstimoteCloud.encryptMeshKey", cb -> internal.encryptMeshKey(device, "5eed", cb));
        this.<MeshInfo>cloudCall("InternalEstimoteCloud.deleteMeshNetwork",
                cb -> internal.deleteMeshNetwork(String.valueOf(mesh.meshIdentifier), cb));

        // A Telemetry carrying only an identifier and a temperature of 21.5.
        Telemetry telemetry = new Telemetry();
        telemetry.identifier = device;
        telemetry.temperature = 21.5f;
        // updateTelemetry takes no callback. idleUntil therefore waits until the server has logged
        // a POST to /v1/telemetry, and the first such request's body is printed as the outcome.
        internal.updateTelemetry(Collections.singletonList(telemetry));
        CloudResult.idleUntil(() -> !stand.requests("POST", "/v1/telemetry").isEmpty());
        print("cloud", "InternalEstimoteCloud.updateTelemetry", "cloud got " + stand.requests("POST", "/v1/telemetry").get(0).body);
        // An ENTER event whose region is the UUID, major and minor joined with colons, stamped
        // with the current time.
        final Event event = new Event();
        event.eventType = EventType.ENTER;
        event.region = Seed.BEACON_UUID + ":" + Seed.BEACON_MAJOR + ":" + Seed.BEACON_MINOR;
        event.timestamp = System.currentTimeMillis();
        this.<Void>cloudCall("InternalEstimoteCloud.postAnalyticsEvents",
                cb -> internal.postAnalyticsEvents(Collections.singletonList(event), cb));

        // The Google API key is set before ProximityBeaconCloud is used.
        EstimoteSDK.setGoogleApiKey(Seed.GOOGLE_API_KEY);
        // A one-element array lets the anonymous callback store its answer, since the local
        // variable it captures must stay effectively final.
        final Beacons[] observed = new Beacons[1];
        // The EID frame is built from the beacon's MAC and the seeded EID bytes, decoded from
        // base64.
        ProximityBeaconCloud.getInstance().getForObserved(new EddystoneEIDFrame(beacon, -20, -70, ByteString.decodeBase64(Seed.EID)),
                new Callback<Beacons>() {
                    @Override
                    public void success(Beacons beacons, Response response) {
                        observed[0] = beacons;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        print("cloud", "ProximityBeaconCloud.getForObserved", "refused, " + error.getMessage());
                    }
                });
        // Waits until success has stored an answer. The failure path prints at once and stores
        // nothing.
        CloudResult.idleUntil(() -> observed[0] != null);
        // Beacons is printed with ProximityBeaconCloud's own Gson adapter rather than GSON.
        print("cloud", "ProximityBeaconCloud.getForObserved", ProximityBeaconCloud.createCommonGsonAdapter().toJson(observed[0]));

        // After logout, isLoggedIn is read again to show the login state has been cleared.
        internal.logout();
        print("cloud", "InternalEstimoteCloud.logout, isLoggedIn", internal.isLoggedIn());
        // Lists every request the server answered during this test, as a record of what the SDK
        // sent.
        print("cloud", "requests the stand-in answered", stand.requests());
        stand.stop();
    }

    /**
     * Firmware: a packet device checked and updated (cloud firmware v2, the package downloaded
     * and split, bootloader and application uploaded by the DFU service); a characteristic device
     * updated over the air (cloud firmware v1, reboot, hex download, erase and flush of bootloader
     * and application, its properties restored); a nearable, which answers unsupported.
     */
    @Test
    public void firmware() {
        // The DeviceRun supplies the cloud, the connection provider and the context used below. It
        // is stopped at the end of the test.
        DeviceRun run = new DeviceRun().start();
        PacketDevice packet = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        // The bootloader version is set on the device before it connects, so the connection sees
        // 4.0.0.
        packet.set(SettingId.BOOTLOADER_VERSION, new Version(4, 0, 0));
        // connected returns a connection that is already connected, unlike getConnection, which
        // returns one that still has to be connected.
        DeviceConnection connection = run.connected(packet);
        print("firmware", "packet device: connect", "connected, running " + packet.firmware());
        // The check comes before the update. isConnected afterwards shows whether the same
        // connection is still up once the update has run.
        print("firmware", "packet device: checkForFirmwareUpdate", FirmwareRun.check(connection));
        print("firmware", "packet device: updateDevice", FirmwareRun.update(connection));
        print("firmware", "packet device: connected after the update", connection.isConnected());

        // A characteristic-protocol device with a bootloader and firmware version and an iBeacon
        // major of 123. It is registered in run.cloud under the owner's email so the cloud knows
        // it. Its major is printed before and after the update so the two lines can be compared.
        CharacteristicDevice proximity = new CharacteristicDevice("D0:11:22:33:44:66", "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf").bootloader("B1.4");
        proximity.firmware("A3.1.2");
        proximity.set(SettingId.IBEACON_MAJOR, 123).registerIn(run.cloud, Seed.OWNER_EMAIL);
        DeviceConnection beacon = run.connected(proximity);
        print("firmware", "characteristic device: connect", "connected, running " + proximity.firmware() + ", major " + proximity.get(SettingId.IBEACON_MAJOR));
        print("firmware", "characteristic device: checkForFirmwareUpdate", FirmwareRun.check(beacon));
        print("firmware", "characteristic device: updateDevice", FirmwareRun.update(beacon));
        print("firmware", "characteristic device: now running", proximity.firmware() + ", major " + proximity.get(SettingId.IBEACON_MAJOR));

        // A nearable is not found by scanning here. Its ConfigurableDevice is built by hand from
        // the id and MAC, with empty strings for the remaining two fields.
        NearableDevice sticker = new NearableDevice(Seed.NEARABLE_ID, "E0:1F:2E:3D:4C:5B");
        DeviceConnection nearable = run.provider.getConnection(
                new ConfigurableDevice(DeviceType.NEARABLE, sticker.deviceId, sticker.macAddress, "", ""));
        // The connect outcome is printed through failureOr. The check and update below run
        // whatever that outcome was.
        print("firmware", "nearable: connect", failureOr(DeviceRun.connect(nearable), "connected"));
        print("firmware", "nearable: checkForFirmwareUpdate", FirmwareRun.check(nearable));
        print("firmware", "nearable: updateDevice", FirmwareRun.update(nearable));
        run.stop();
    }

    /** Bulk update: owned devices the scanning service finds get their pending settings, custom settings and firmware. */
    @Test
    public void bulkUpdate() {
        DeviceRun run = new DeviceRun().start();
        // Registers a device under the owner's account. Its JSON gives firmware 4.12.0, turns on
        // automatic firmware update and leaves a pending major of 777 for the iBeacon advertiser
        // at index 1.
        String id = "2f1e2d3c4b5a69788796a5b4c3d2e1f2";
        run.cloud.addDevice(Seed.OWNER_EMAIL, Seed.DEVICE_AUTH_KEY, "{\"identifier\": \"" + id + "\", \"hardware_revision\": \"F3.3\","
                + " \"status_report\": {\"firmware_version\": \"4.12.0\"},"
                + " \"settings\": {\"general\": {\"automatic_firmware_update_enabled\": true}},"
                + " \"pending_settings\": {\"advertisers\": {\"ibeacon\": [{\"index\": 1, \"major\": 777}]}}}");
        PacketDevice owned = new PacketDevice(id, "D0:0F:1E:2D:3C:11", Seed.DEVICE_AUTH_KEY);
        // Advertises alongside the owned device with the other account's id and its own key, so
        // the scan also reports a device the owner's account does not hold.
        PacketDevice othersDevice = new PacketDevice(Seed.OTHER_DEVICE_ID, "D0:0F:1E:2D:3C:22", "fedcba9876543210fedcba9876543210");
        // A minor for every device updated (a setting taken from a connection the app has).
        Map<DeviceSetting, Object> custom = Collections.<DeviceSetting, Object>singletonMap(
                run.provider.getConnection(DeviceRun.scan(owned)).settings.beacon.minor(), 55);
        final BulkUpdater bulkUpdater = new BulkUpdaterBuilder(run.context).withFirmwareUpdate().withCustomSettings(custom)
                .withRetryCount(1).withTimeout(0).withCloudFetchInterval(1, TimeUnit.MINUTES).build();
        final boolean[] finished = {false};
        // The callback is registered before scanning starts, so it is in place when the first
        // found list is handed on.
        bulkUpdater.start(new BulkUpdater.BulkUpdaterCallback() {
            @Override
            public void onDeviceStatusChange(ConfigurableDevice device, BulkUpdater.Status status, String message) {
                print("bulk update", "onDeviceStatusChange", device.deviceId + " " + status);
                // finished tracks only the latest status reported for any device. A later status
                // that is neither SUCCEED nor FAILED sets it back to false.
                finished[0] = status == BulkUpdater.Status.SUCCEED || status == BulkUpdater.Status.FAILED;
            }

            @Override
            public void onFinished() {
                print("bulk update", "onFinished", "");
            }

            @Override
            public void onError(EstimoteException exception) {
                print("bulk update", "onError", exception);
            }
        });
        // The app scans for configurable devices with the scanning service and hands each result on.
        final BeaconServiceClient scanner = new BeaconServiceClient().bind();
        scanner.send(BeaconServiceMessenger.MSG_START_CONFIGURABLE_DEVICES_SCANNING);
        BleBeacon ownedRadio = owned.beacon();
        BleBeacon othersRadio = othersDevice.beacon();
        ownedRadio.startAdvertising(100);
        othersRadio.startAdvertising(100);
        // handedOn counts the scan replies already forwarded. Each reply is passed to
        // onDevicesFound once, across all rounds of runUntil.
        final int[] handedOn = {0};
        Host.runUntil(() -> {
            List<BeaconServiceClient.Reply> scans = scanner.replies(BeaconServiceMessenger.MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN);
            for (; handedOn[0] < scans.size(); handedOn[0]++) {
                List<ConfigurableDevice> found = scans.get(handedOn[0]).list(BeaconServiceMessenger.RANGING_RESULT_KEY);
                // Only the first scan reply's list is printed. Later replies are handed on
                // silently.
                if (handedOn[0] == 0) {
                    print("bulk update", "scanning service found", found);
                }
                bulkUpdater.onDevicesFound(found);
            }
            // Each round lets the scanning service settle and runs any services started meanwhile,
            // so the updater's work moves forward between checks.
            scanner.idle();
            FirmwareRun.runStartedServices();
            return finished[0];
        });
        // Reads the two values from the device's own store: the major pending in the cloud (777)
        // and the minor from the custom map (55).
        print("bulk update", "iBeacon major (pending in the cloud) and minor (custom) on the device now",
                owned.get(SettingId.IBEACON_MAJOR) + ", " + owned.get(SettingId.IBEACON_MINOR));
        // Teardown runs in reverse order: radios off, scanning stopped, the service unbound, the
        // updater stopped and destroyed, then the run.
        ownedRadio.stopAdvertising();
        othersRadio.stopAdvertising();
        scanner.send(BeaconServiceMessenger.MSG_STOP_CONFIGURABLE_DEVICES_SCANNING);
        scanner.unbindAndDestroy();
        bulkUpdater.stop();
        bulkUpdater.destroy();
        run.stop();
    }

    /** Mesh: MeshManager's meshes in the cloud; a connected device joins and leaves one. */
    @Test
    public void mesh() {
        DeviceRun run = new DeviceRun().start();
        final MeshManager manager = new MeshManagerFactory().get();
        // A mesh is created with no devices, the name Lobby and null. It is kept for its id and
        // for the add and remove calls.
        final Mesh created = this.<Mesh>meshCall("MeshManager.createMesh",
                cb -> manager.createMesh(Collections.<DeviceId>emptyList(), "Lobby", null, cb));
        this.<List<Mesh>>meshCall("MeshManager.fetchMeshList", manager::fetchMeshList);

        final PacketDevice packet = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        final DeviceConnection connection = run.connected(packet);
        print("mesh", "packet device: connect", "connected");
        // addDevice needs both the device id and a live connection. The MESH_NET_ID and
        // MESH_NET_KEY read next come straight from the device's store.
        this.<Boolean>meshCall("Mesh.addDevice", cb -> created.addDevice(packet.deviceId, connection, cb));
        print("mesh", "mesh id and key on the device", packet.get(SettingId.MESH_NET_ID) + " " + packet.get(SettingId.MESH_NET_KEY));
        this.<Mesh>meshCall("MeshManager.fetchMeshDetails", cb -> manager.fetchMeshDetails(created.getId(), cb));
        this.<Boolean>meshCall("Mesh.removeDevice", cb -> created.removeDevice(packet.deviceId, connection, cb));
        // After removeDevice, MESH_NET_ID is read from the device again so the two printed ids can
        // be compared.
        print("mesh", "mesh id on the device", packet.get(SettingId.MESH_NET_ID));

        this.<Boolean>meshCall("MeshManager.removeMesh", cb -> manager.removeMesh(created.getId(), cb));
        // Fetches the mesh that was just removed. The printed line shows whether meshCall reports
        // success or an error for it.
        this.<Mesh>meshCall("MeshManager.fetchMeshDetails(removed mesh)", cb -> manager.fetchMeshDetails(created.getId(), cb));
        run.stop();
    }

    /** NFC: the device's NFC message read, a URI and an application record written through Nfc.data() and read back. */
    @Test
    public void nfc() {
        DeviceRun run = new DeviceRun().start();
        PacketDevice packet = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.connected(packet);
        print("nfc", "packet device: connect", "connected");
        // DeviceRun.read blocks until the setting answers. describe turns the message into a list
        // of its records.
        print("nfc", "Nfc.data().get", describe(DeviceRun.read(connection.settings.nfc.data())));
        EstimoteNdefMessage message = new EstimoteNdefMessage(EstimoteNdefRecord.createUriRecord("https://example.com/hall"),
                EstimoteNdefRecord.createApplicationRecord("com.example.doors"));
        print("nfc", "Nfc.data().set", describe(DeviceRun.write(connection.settings.nfc.data(), message)));
        // The four raw registers are printed in hex, independent of the SDK's reading of them.
        print("nfc", "the device's NFC registers 0x00C0-0x00C3", ByteString.of(packet.register((short) 0x00C0)).hex() + " | "
                + ByteString.of(packet.register((short) 0x00C1)).hex() + " | " + ByteString.of(packet.register((short) 0x00C2)).hex()
                + " | " + ByteString.of(packet.register((short) 0x00C3)).hex());
        print("nfc", "Nfc.data().get", describe(DeviceRun.read(connection.settings.nfc.data())));
        // What the device now holds goes back to the cloud as the device's settings, and is no longer pending there.
        Host.runUntil(() -> !run.cloud.device(Seed.DEVICE_ID).has("pending_settings"));
        print("nfc", "the cloud's record", run.cloud.device(Seed.DEVICE_ID).getAsJsonObject("settings").getAsJsonObject("general").get("nfc_records"));
        run.stop();
    }

    /**
     * Scanning: SystemRequirementsChecker, EstimoteSDK.initialize, then BeaconService bound and
     * driven by its message codes as a client app would, hearing beacon stand-ins: ranging and
     * monitoring of beacon and mirror regions, each observed packet kind, scan periods, the
     * listeners, Bluetooth switched off and on.
     */
    @Test
    @Config(instrumentedPackages = BeaconServiceClient.SDK_CLOCK)
    public void scanning() {
        // The server starts before the client is created and the SDK initialized, so cloud lookups
        // made by the scanning service reach it.
        CloudStandIn stand = CloudStandIn.start();
        stand.pointSdkHere();
        BeaconServiceClient client = new BeaconServiceClient();
        // Prints whatever requirements the checker reports as missing, through its callback.
        SystemRequirementsChecker.check(client.context, requirements ->
                print("scanning", "SystemRequirementsChecker.check, missing", requirements));
        EstimoteSDK.initialize(client.context, Seed.APP_ID, Seed.APP_TOKEN);
        client.bind();
        // codes() lists the reply codes received so far. An empty list prints as "no replies yet".
        print("scanning", "BeaconService bound", client.codes().isEmpty() ? "no replies yet" : client.codes());

        UUID owned = UUID.fromString(Seed.BEACON_UUID);
        String location = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
        String mirror = "1f1e2d3c4b5a69788796a5b4c3d2e1f1";
        // Both listeners are registered before any scanning starts, so status and error replies
        // cover every start sent below.
        client.send(MSG_REGISTER_SCAN_STATUS_LISTENER);
        client.send(MSG_REGISTER_ERROR_LISTENER);
        // SCAN_PERIOD_KEY carries a ScanPeriodData. The exit expiration goes in as a long literal
        // under REGION_EXIT_EXPIRATION.
        client.send(MSG_SET_FOREGROUND_SCAN_PERIOD, SCAN_PERIOD_KEY, new ScanPeriodData(2000, 0));
        client.send(MSG_SET_REGION_EXIT_EXPIRATION, REGION_EXIT_EXPIRATION, 5000L);
        // The monitored region fixes both major and minor, while the ranged region leaves both
        // null and so covers any major and minor of the UUID. The mirror regions likewise differ:
        // one has a null id, the other a specific id.
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("kitchen", owned, Seed.BEACON_MAJOR, Seed.BEACON_MINOR));
        client.send(MSG_START_MIRROR_MONITORING, REGION_KEY, new MirrorRegion("any mirror", null));
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("all of ours", owned, null, null));
        client.send(MSG_START_MIRROR_RANGING, REGION_KEY, new MirrorRegion("this mirror", DeviceId.fromString(mirror)));
        // Each of these six start codes is sent with no payload.
        for (int start : new int[]{MSG_START_EDDYSTONE_SCANNING, MSG_START_NEARABLE_SCANNING, MSG_START_TELEMETRY_SCANNING,
                MSG_START_LOCATION_SCANNING, MSG_START_CONFIGURABLE_DEVICES_SCANNING, MSG_START_MIRROR_SCANNING}) {
            client.send(start);
        }

        // One advertiser sends the three telemetry frames, a location frame and a
        // connectable-location frame, all for the same location id.
        byte[][] telemetry = BleBeacon.estimoteTelemetry(location);
        // The kitchen beacon matches the monitored region exactly. The second iBeacon shares the
        // UUID but has major 200 and minor 2, so it falls only under the ranged region.
        BleBeacon kitchen = new BleBeacon("D0:A1:B2:C3:D4:E5", -58, BleBeacon.iBeacon(owned, Seed.BEACON_MAJOR, Seed.BEACON_MINOR, -59));
        List<BleBeacon> beacons = Arrays.asList(kitchen,
                new BleBeacon("E1:F2:A3:B4:C5:D6", -75, BleBeacon.iBeacon(owned, 200, 2, -59)),
                new BleBeacon("C0:00:00:00:00:01", -66, BleBeacon.eddystoneUid(
                        ByteString.decodeHex("edd1ebeac04e5defa017").toByteArray(), ByteString.decodeHex("0bdb87539b67").toByteArray(), -21)),
                new BleBeacon("C0:00:00:00:00:02", -70, BleBeacon.nearable(Seed.NEARABLE_ID)),
                new BleBeacon("C0:00:00:00:00:03", -62, telemetry[0], telemetry[1], telemetry[2],
                        BleBeacon.estimoteLocation(location, -12), BleBeacon.connectableLocationBeacon(location)),
                new BleBeacon("C0:00:00:00:00:04", -64, BleBeacon.mirror(mirror, 4)));
        for (BleBeacon beacon : beacons) {
            beacon.startAdvertising(200);
        }
        // Nearables come once the cloud (stand-in) has told their kind.
        client.passTimeUntil(20000, () -> client.replies(MSG_RESPONSE_NEARABLE_SCAN).stream()
                .anyMatch(reply -> !reply.list(RANGING_RESULT_KEY).isEmpty()));
        // After nearables appear, two more seconds of simulated time pass so the other scans
        // report too.
        client.passTime(2000);
        printReplies(client, "in range");

        // The replies are cleared, so the second printReplies shows only what followed the kitchen
        // beacon's stop.
        client.replies.clear();
        kitchen.stopAdvertising();
        // Waits up to 30 seconds of simulated time for a beacon-exit reply. The region exit
        // expiration was set to 5000 earlier.
        client.passTimeUntil(30000, () -> !client.replies(MSG_RESPONSE_BEACON_EXIT).isEmpty());
        // Bluetooth is switched off and back on, then two seconds pass before the replies are
        // printed.
        client.bluetooth(false);
        client.bluetooth(true);
        client.passTime(2000);
        printReplies(client, "the kitchen beacon out of range, Bluetooth off and on");

        for (BleBeacon beacon : beacons) {
            beacon.stopAdvertising();
        }
        client.unbindAndDestroy();
        stand.stop();
    }

    /**
     * Analytics: with EstimoteSDK.initialize's analytics on, the running BeaconService keeps the
     * enter, exit and proximity events of the owned beacon it monitors and ranges in SQLite
     * (SqliteEventRepository) and uploads them to the cloud (stand-in) a hundred at a time.
     */
    @Test
    @Config(instrumentedPackages = BeaconServiceClient.SDK_CLOCK)
    public void analytics() {
        CloudStandIn stand = CloudStandIn.start();
        stand.pointSdkHere();
        BeaconServiceClient client = new BeaconServiceClient();
        EstimoteSDK.initialize(client.context, Seed.APP_ID, Seed.APP_TOKEN);
        client.bind();
        UUID owned = UUID.fromString(Seed.BEACON_UUID);
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("kitchen", owned, Seed.BEACON_MAJOR, Seed.BEACON_MINOR));
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("all of ours", owned, null, null));
        BleBeacon kitchen = new BleBeacon("D0:A1:B2:C3:D4:E5", -58, BleBeacon.iBeacon(owned, Seed.BEACON_MAJOR, Seed.BEACON_MINOR, -59));
        kitchen.startAdvertising(100);
        // Waits up to 300 seconds of simulated time for the first POST to /v1/analytics/track.
        client.passTimeUntil(300000, () -> !stand.requests("POST", "/v1/analytics/track").isEmpty());
        Map<String, Integer> uploaded = new LinkedHashMap<>();
        // Counts the first upload's events by their "event" field. merge adds 1 per event, and
        // LinkedHashMap keeps first-seen order: three events with fields a, b, a give {a=2, b=1}.
        for (com.google.gson.JsonElement event : stand.requests("POST", "/v1/analytics/track").get(0).json().getAsJsonArray()) {
            uploaded.merge(event.getAsJsonObject().get("event").getAsString(), 1, Integer::sum);
        }
        print("analytics", "events the cloud received in the first upload, by kind", uploaded);
        kitchen.stopAdvertising();
        client.unbindAndDestroy();
        stand.stop();
    }

    /** Prints each kind of reply the service sent: its code's name and its latest content. */
    private static void printReplies(BeaconServiceClient client, String when) {
        // Keeps the latest reply for each code. A repeated put replaces the value but leaves the
        // code at its first position, so codes print in the order they first arrived.
        Map<Integer, BeaconServiceClient.Reply> latest = new LinkedHashMap<>();
        for (BeaconServiceClient.Reply reply : client.replies) {
            latest.put(reply.what, reply);
        }
        for (BeaconServiceClient.Reply reply : latest.values()) {
            StringBuilder content = new StringBuilder();
            for (String key : reply.data.keySet()) {
                // Joins the reply's data as key=value pairs separated by commas. An empty data set
                // prints as "-".
                content.append(content.length() == 0 ? "" : ", ").append(key).append('=').append(reply.data.get(key));
            }
            // The count beside the code's name is the number of replies with that code in
            // client.replies.
            print("scanning", when + ", " + codeName(reply.what) + " (" + client.replies(reply.what).size() + "x)",
                    content.length() == 0 ? "-" : content);
        }
    }

    private static String codeName(int what) {
        // Searches BeaconServiceMessenger's public fields for the first MSG_ name whose int value
        // equals what. If two codes shared a value, whichever getFields lists first would win.
        // With no match, the number itself is returned.
        for (java.lang.reflect.Field field : BeaconServiceMessenger.class.getFields()) {
            try {
                if (field.getName().startsWith("MSG_") && field.getInt(null) == what) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // IllegalAccessException is turned into an AssertionError, so an inaccessible
                // field stops the test rather than being skipped.
                throw new AssertionError(e);
            }
        }
        return String.valueOf(what);
    }

    /** Runs one mesh call and prints its answer or its error. */
    private <T> T meshCall(String job, Consumer<MeshManager.MeshCallback<T>> call) {
        // answer[0] holds the success value and answer[1] marks completion, either "done" or the
        // exception. A separate marker is needed because a successful value may itself be null.
        final Object[] answer = new Object[2];
        call.accept(new MeshManager.MeshCallback<T>() {
            @Override
            public void onSuccess(T value) {
                answer[0] = value;
                answer[1] = "done";
            }

            @Override
            public void onError(EstimoteException e) {
                answer[1] = e;
            }
        });
        // Both callback paths set answer[1], so the wait ends on success and on error alike.
        Host.runUntil(() -> answer[1] != null);
        print("mesh", job, answer[1] instanceof EstimoteException ? "error, " + answer[1] : describe(answer[0]));
        // The unchecked cast yields null when the call failed, because answer[0] is then never
        // set.
        @SuppressWarnings("unchecked")
        T value = (T) answer[0];
        return value;
    }

    /**
     * An NDEF message becomes its records as "uri …", "application …" or the record type. A Mesh
     * becomes its id, name and devices. Other values are returned unchanged.
     */
    private static Object describe(Object value) {
        if (value instanceof EstimoteNdefMessage) {
            List<String> records = new java.util.ArrayList<>();
            for (EstimoteNdefRecord record : ((EstimoteNdefMessage) value).getRecords()) {
                records.add(record instanceof EstimoteNdefUriRecord ? "uri " + ((EstimoteNdefUriRecord) record).getUriString()
                        : record instanceof EstimoteNdefApplicationRecord
                        ? "application " + ((EstimoteNdefApplicationRecord) record).getPackageName() : "" + record.getRecordType());
            }
            return "EstimoteNdefMessage" + records;
        }
        if (value instanceof Mesh) {
            Mesh mesh = (Mesh) value;
            return "Mesh{id=" + mesh.getId() + ", name=" + mesh.getName() + ", devices=" + mesh.getDevices() + "}";
        }
        if (value instanceof EstimoteNdefMessage) {
            List<Object> records = new java.util.ArrayList<>();
            for (EstimoteNdefRecord record : ((EstimoteNdefMessage) value).getRecords()) {
                records.add(record instanceof EstimoteNdefUriRecord ? ((EstimoteNdefUriRecord) record).getUriString() : record.getRecordType());
            }
            return "NDEF message " + records;
        }
        // Lists are described item by item, so a List of Mesh from fetchMeshList prints each
        // mesh's summary.
        if (value instanceof List) {
            List<Object> described = new java.util.ArrayList<>();
            for (Object item : (List<?>) value) {
                described.add(describe(item));
            }
            return described;
        }
        return value;
    }

    /**
     * Device connection and settings: a location beacon stand-in (packet protocol) found by the
     * scanning service and connected through DeviceConnectionProvider; settings of each group read
     * and written, a batch edit, SettingsReader, syncSettings, RSSI, a listener, storage, close and
     * reconnect.
     */
    @Test
    public void device() {
        DeviceRun run = new DeviceRun().start();
        PacketDevice beacon = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        // The device is found through the scanning service, as an app would find it, rather than
        // built by hand. The resulting ConfigurableDevice is reused for the storage-read
        // connection later.
        ConfigurableDevice found = DeviceRun.scan(beacon);
        print("device", "found by the scanning service", found);
        DeviceConnection connection = run.provider.getConnection(found);
        print("device", "connect (cloud verify, authentication, version, settings sync)", failureOr(DeviceRun.connect(connection), "connected"));
        Settings settings = connection.settings;

        // Each write below is followed by a read-back inside the write helper, so every write
        // prints two lines.
        read("deviceInfo.firmware", settings.deviceInfo.firmware());
        read("deviceInfo.hardware", settings.deviceInfo.hardware());
        write("deviceInfo.name (cloud)", settings.deviceInfo.name(), "Back door");
        read("beacon.proximityUUID", settings.beacon.proximityUUID());
        write("beacon.major", settings.beacon.major(), 401);
        read("eddystone.uid.namespace", settings.eddystone.uid.namespace());
        write("eddystone.url.url", settings.eddystone.url.url(), "https://example.com/d");
        read("estimote.telemetry.enable", settings.estimote.telemetry.enable());
        write("estimote.location.advertisingInterval", settings.estimote.location.advertisingInterval(), 750);
        write("gpio.config(GPIO_0)", settings.gpio.config(Gpio.Pin.GPIO_0), Gpio.PinConfig.OUTPUT);
        write("gpio.data(GPIO_0)", settings.gpio.data(Gpio.Pin.GPIO_0), true);
        read("gpio.data", settings.gpio.data());
        read("power.batteryPercentage", settings.power.batteryPercentage());
        read("power.batteryVoltage", settings.power.batteryVoltage());
        write("power.smartPowerMode", settings.power.smartPowerMode(), true);
        read("other.uptime", settings.other.uptime());
        write("other.shakeToConnect", settings.other.shakeToConnect(), true);
        write("nfc.data", settings.nfc.data(), new EstimoteNdefMessage(EstimoteNdefRecord.createUriRecord("https://example.com/nfc")));
        read("sensors.temperature", settings.sensors.temperature.temperature());
        read("sensors.ambientLight", settings.sensors.light.ambientLight());
        write("sensors.motion.enabled", settings.sensors.motion.enabled(), false);
        // Reads the values from the device's own store, to compare with what the SDK reported
        // writing.
        print("device", "the stand-in now holds major, URL, location interval, GPIO port", beacon.get(SettingId.IBEACON_MAJOR) + ", "
                + beacon.get(SettingId.EDDYSTONE_URL_DATA) + ", " + beacon.get(SettingId.LOCATION_ADVERTISING_INTERVAL) + ", "
                + beacon.get(SettingId.GPIO_PORT_DATA));

        DeviceRun.Result<Object> committed = new DeviceRun.Result<>();
        // Both sets go into one edit, and a single commit reports the result for the batch.
        connection.edit().set(settings.beacon.major(), 402).set(settings.beacon.minor(), 8).commit(committed);
        print("device", "edit().set(major 402, minor 8).commit", failureOr(committed.await().failure, "committed"));
        DeviceRun.Result<Map<Object, Object>> readBack = new DeviceRun.Result<>();
        // SettingsReader reads the three settings under the labels given, and the callback
        // receives them as one map.
        new SettingsReader(connection).get("major", settings.beacon.major()).get("minor", settings.beacon.minor())
                .get("name", settings.deviceInfo.name()).read(readBack);
        // await returns once the callback has fired, so readBack.failure and readBack.value are
        // settled by the time they are read.
        print("device", "SettingsReader", readBack.await().failure != null ? readBack.failure : readBack.value);

        // Builds a Device whose pending settings hold minor 9, written through
        // CloudSettingsMapping's entry for IBEACON_MINOR. Once the cloud holds them, syncSettings
        // brings them to the device, and the device's minor is printed.
        Device pending = new Device();
        pending.identifier = DeviceId.fromString(Seed.DEVICE_ID);
        pending.pendingSettings = new Device.Settings();
        CloudSettingsMapping.settingsMap.get(SettingId.IBEACON_MINOR).write(pending.pendingSettings, 9);
        this.<Device>cloudCall("InternalEstimoteCloud.synchronizeDeviceSettings (minor 9 pending)",
                cb -> InternalEstimoteCloud.getInstance().synchronizeDeviceSettings(pending, cb));
        // syncDone is set on both callback paths, so runUntil ends on error as well as on success.
        final DeviceConnectionException[] synced = {null};
        final boolean[] syncDone = {false};
        connection.syncSettings(new DeviceConnection.SyncSettingsCallback() {
            @Override
            public void onSuccess() {
                syncDone[0] = true;
            }

            @Override
            public void onError(DeviceConnectionException e) {
                synced[0] = e;
                syncDone[0] = true;
            }
        });
        Host.runUntil(() -> syncDone[0]);
        print("device", "syncSettings", failureOr(synced[0], "synced, the stand-in's minor is " + beacon.get(SettingId.IBEACON_MINOR)));

        // The RSSI is set on the device first. readRssi then reports it through the connection.
        beacon.rssi(-67);
        DeviceRun.Result<Integer> rssi = new DeviceRun.Result<>();
        connection.readRssi(rssi);
        print("device", "readRssi", rssi.await().failure != null ? rssi.failure : rssi.value);

        // The listener is registered, the port changes to 0x05, and the test waits until something
        // is heard. The listener is then removed, the port changes to 0x03, and one more second
        // passes, so heard shows whether the second change reached the listener.
        final NotifiableDeviceSetting<Byte> pins = settings.gpio.dataNotify();
        final List<Byte> heard = new java.util.ArrayList<>();
        SettingCallback<Byte> listener = new SettingCallback<Byte>() {
            @Override
            public void onSuccess(Byte value) {
                heard.add(value);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                print("device", "gpio.dataNotify listener", exception);
            }
        };
        pins.registerStateChangeListener(listener);
        beacon.change(SettingId.GPIO_PORT_DATA, (byte) 0x05);
        Host.runUntil(() -> !heard.isEmpty());
        pins.unregisterStateChangeListener(listener);
        beacon.change(SettingId.GPIO_PORT_DATA, (byte) 0x03);
        Host.runFor(1000);
        print("device", "gpio.dataNotify heard (port 05, then 03 after the listener's removal)", heard);

        // A LinkedHashMap of two string pairs is written with writeStorage. storageDone is set on
        // both callback paths.
        Map<String, String> stored = new LinkedHashMap<>();
        stored.put("room", "Hall");
        stored.put("installed", "2017-03-01");
        final DeviceConnectionException[] storageFailure = {null};
        final boolean[] storageDone = {false};
        settings.storage.writeStorage(stored, new StorageManager.WriteCallback() {
            @Override
            public void onSuccess() {
                storageDone[0] = true;
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                storageFailure[0] = exception;
                storageDone[0] = true;
            }
        });
        Host.runUntil(() -> storageDone[0]);
        print("device", "storage.writeStorage", failureOr(storageFailure[0], "the stand-in stores " + beacon.storage()));

        // The connection is closed and the test waits until it reports disconnected before opening
        // a storage-read connection to the same device.
        connection.close();
        Host.runUntil(() -> !connection.isConnected());
        print("device", "close, isConnected", connection.isConnected());
        DeviceConnection reader = run.provider.getConnectionForStorageRead(found);
        print("device", "getConnectionForStorageRead, connect", failureOr(DeviceRun.connect(reader), "connected"));
        // storage[0] receives either the read map or the exception, so the wait below ends on both
        // paths.
        final Object[] storage = {null};
        reader.settings.storage.readStorage(new StorageManager.ReadCallback() {
            @Override
            public void onSuccess(Map<String, String> values) {
                storage[0] = values;
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                storage[0] = exception;
            }
        });
        Host.runUntil(() -> storage[0] != null);
        print("device", "storage.readStorage", storage[0]);
        reader.close();
        Host.runUntil(() -> !reader.isConnected());
        // The reader is closed first, then the original connection is reconnected. Its settings
        // object is used again to read the major.
        connection.reconnect();
        Host.runUntil(connection::isConnected);
        print("device", "reconnect, isConnected", connection.isConnected());
        read("beacon.major after reconnecting", settings.beacon.major());
        print("device", "cloud record now", run.cloud.device(Seed.DEVICE_ID));
        run.stop();
    }

    /**
     * The other protocols: a proximity beacon whose settings are characteristics (authenticated
     * through the cloud) and a nearable (the app makes its ConfigurableDevice from its identifier).
     */
    @Test
    public void deviceProtocols() {
        DeviceRun run = new DeviceRun().start();
        // The device is registered under the owner's account in run.cloud, which authenticates
        // connections to it.
        CharacteristicDevice proximity = new CharacteristicDevice("D0:11:22:33:44:55", "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf")
                .registerIn(run.cloud, Seed.OWNER_EMAIL);
        ConfigurableDevice found = DeviceRun.scan(proximity);
        print("device", "found by the scanning service", found);
        DeviceConnection connection = run.provider.getConnection(found);
        print("device", "connect to the characteristic beacon", failureOr(DeviceRun.connect(connection), "connected"));
        read("beacon.major", connection.settings.beacon.major());
        write("beacon.major", connection.settings.beacon.major(), 120);
        read("sensors.temperature", connection.settings.sensors.temperature.temperature());

        // As in firmware(), the nearable's ConfigurableDevice is built by hand, with empty strings
        // for the last two fields.
        NearableDevice sticker = new NearableDevice(Seed.NEARABLE_ID, "E0:1F:2E:3D:4C:5B");
        DeviceConnection nearable = run.provider.getConnection(
                new ConfigurableDevice(DeviceType.NEARABLE, sticker.deviceId, sticker.macAddress, "", ""));
        print("device", "connect to the nearable", failureOr(DeviceRun.connect(nearable), "connected"));
        read("estimote.nearable.advertisingInterval (the cloud's, synced on connect)", nearable.settings.estimote.nearable.advertisingInterval());
        write("estimote.nearable.transmitPower", nearable.settings.estimote.nearable.transmitPower(), -12);
        run.stop();
    }

    /** How connecting fails: another account's device, a device answering under another key, one out of range. */
    @Test
    public void deviceRefusals() {
        DeviceRun run = new DeviceRun().start();
        // A device with the other account's id and its own key, scanned and connected in one line.
        PacketDevice others = new PacketDevice(Seed.OTHER_DEVICE_ID, "D0:1F:1E:2D:3C:4C", "fedcba9876543210fedcba9876543210");
        print("device", "connect to another account's device", failureOr(DeviceRun.connect(run.provider.getConnection(DeviceRun.scan(others))), "connected"));
        // The seeded device id, but a key other than Seed.DEVICE_AUTH_KEY.
        PacketDevice wrongKey = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", "00000000000000000000000000000000");
        print("device", "connect to a device answering under another key",
                failureOr(DeviceRun.connect(run.provider.getConnection(DeviceRun.scan(wrongKey))), "connected"));
        // The key is set back to the seeded one and the device is scanned while still in range. It
        // is then put out of range, so the connect uses a valid scan result for a device that can
        // no longer be reached.
        ConfigurableDevice away = DeviceRun.scan(wrongKey.authKey(Seed.DEVICE_AUTH_KEY));
        wrongKey.outOfRange();
        print("device", "connect to a device out of range", failureOr(DeviceRun.connect(run.provider.getConnection(away)), "connected"));
        run.stop();
    }

    /**
     * On failure, returns the exception's simple class name and message. Otherwise returns
     * success, which read passes as null only when a failure is present.
     */
    private static String failureOr(DeviceConnectionException failure, String success) {
        return failure != null ? failure.getClass().getSimpleName() + ": " + failure.getMessage() : success;
    }

    /**
     * Waits on a DeviceRun.Result used as the setting's callback, then prints either the failure
     * or the described value.
     */
    private static <T> void read(String setting, ReadableDeviceSetting<T> readable) {
        DeviceRun.Result<T> result = new DeviceRun.Result<>();
        readable.get(result);
        print("device", setting, result.await().failure != null ? failureOr(result.failure, null) : describe(result.value));
    }

    /**
     * Writes the value, prints the outcome, then reads the same setting back under the label "…
     * reads back".
     */
    private static <T> void write(String setting, DeviceSetting<T> writable, T value) {
        DeviceRun.Result<T> result = new DeviceRun.Result<>();
        writable.set(value, result);
        print("device", setting + " := " + describe(value), failureOr(result.await().failure, "written"));
        read(setting + " reads back", writable);
    }

    /** Settings that give the first iBeacon advertiser another major, in the cloud's JSON. */
    private static Device.Settings ibeaconMajor(int major) {
        // Builds the cloud's settings JSON around the given major, for example 402 gives
        // {"advertisers":{"ibeacon":[{"index":1,"major":402}]}}, and parses it with the shared
        // GSON.
        return GSON.fromJson("{\"advertisers\":{\"ibeacon\":[{\"index\":1,\"major\":" + major + "}]}}", Device.Settings.class);
    }
}
