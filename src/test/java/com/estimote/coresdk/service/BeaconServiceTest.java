/*
 * Drives BeaconService the way a client app would, through BeaconServiceClient, on a Bluetooth
 * adapter shadow that filters scans. setUp starts the local cloud, points the SDK at it,
 * initializes the SDK with the seeded app credentials, turns analytics off and binds the service.
 * Each test sends request codes, advertises beacons built from raw frames, lets simulated time
 * pass and then checks the replies filed under each response code. tearDown stops every advertised
 * beacon, destroys the service and stops the cloud. Instrumenting the SDK clock package lets the
 * service's timestamps follow the simulated time that the expiration and period checks depend on.
 */
package com.estimote.coresdk.service;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.service.BeaconServiceClient.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standins.ble.BleBeacon;
import standins.ble.ShadowFilteringBluetoothAdapter;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static com.estimote.coresdk.service.BeaconServiceMessenger.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * BeaconService bound and driven by its message codes as a client app would, on a phone whose
 * Bluetooth chip filters scans in hardware, hearing beacon stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFilteringBluetoothAdapter.class, instrumentedPackages = BeaconServiceClient.SDK_CLOCK)
public class BeaconServiceTest {

    /**
     * The UUID that the tests' regions match; UUID_B marks a beacon that must be left out of
     * ranging.
     */
    private static final UUID UUID_A = UUID.fromString("8492E75F-4FD6-469D-B132-043FE94921D8");
    private static final UUID UUID_B = UUID.fromString("D0D3FA86-CA76-45EC-9BD9-6AF4AC37A58F");
    /**
     * One device id shared by the location beacon's telemetry, location and connectable frames, so
     * all three results compare against the same DeviceId.
     */
    private static final String DEVICE = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
    /**
     * The mirror's device id, given to BleBeacon.mirror and compared as a DeviceId.
     */
    private static final String MIRROR = "1f1e2d3c4b5a69788796a5b4c3d2e1f1";

    /**
     * Every beacon advertise() starts is kept here, so tearDown can stop them all.
     */
    private final List<BleBeacon> beacons = new ArrayList<>();
    private CloudStandIn cloud;
    private BeaconServiceClient client;

    @Before
    public void setUp() {
        // The cloud is started and the SDK pointed at it before the SDK is initialized and the
        // service bound, since bind() creates the service.
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        client = new BeaconServiceClient();
        EstimoteSDK.initialize(client.context, Seed.APP_ID, Seed.APP_TOKEN);
        EstimoteSDK.enableMonitoringAnalytics(false);
        EstimoteSDK.enableRangingAnalytics(false);
        client.bind();
    }

    @After
    public void tearDown() {
        for (BleBeacon beacon : beacons) beacon.stopAdvertising();
        // Also called by stopsScanningOnItsThreadWhenDestroyed; the second call returns at once
        // because the client drops its controller after the first.
        client.unbindAndDestroy();
        cloud.stop();
    }

    @Test
    public void rangesBeaconAndMirrorRegionsEachCycleStrongestFirst() {
        // Region "a" matches UUID_A with major 1 and any minor, so the beacon with major 2 and the
        // UUID_B beacon are left out.
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("a", UUID_A, 1, null));
        client.send(MSG_START_MIRROR_RANGING, REGION_KEY, new MirrorRegion("mirror", DeviceId.fromString(MIRROR)));
        advertise("D0:00:00:00:00:01", -70, BleBeacon.iBeacon(UUID_A, 1, 1, -59));
        advertise("D0:00:00:00:00:02", -50, BleBeacon.iBeacon(UUID_A, 1, 2, -59));
        advertise("D0:00:00:00:00:03", -40, BleBeacon.iBeacon(UUID_A, 2, 1, -59));
        advertise("D0:00:00:00:00:04", -45, BleBeacon.iBeacon(UUID_B, 1, 1, -59));
        advertise("D0:00:00:00:00:05", -65, BleBeacon.mirror(MIRROR, 4));

        // Two seconds of simulated time produce two replies of each ranging kind.
        client.passTime(2000);

        List<Reply> ranged = client.replies(MSG_RESPONSE_BEACON_RANGING);
        assertEquals(2, ranged.size());
        Reply last = ranged.get(1);
        assertEquals("a", last.<BeaconRegion>region().getIdentifier());
        // Of the two matching beacons, 1:2 at -50 dBm comes before 1:1 at -70 dBm.
        assertEquals("[1:2, 1:1]", keys(last.<Beacon>list(RANGING_RESULT_KEY)));
        List<Reply> mirrors = client.replies(MSG_RESPONSE_MIRROR_RANGING);
        assertEquals(2, mirrors.size());
        assertEquals(DeviceId.fromString(MIRROR), mirrors.get(1).<Mirror>list(RANGING_RESULT_KEY).get(0).deviceId);

        // Stopping "a" ends only the beacon replies; the mirror replies go on, from 2 to 4 in the
        // next 2 s.
        client.send(MSG_STOP_RANGING, REGION_ID_KEY, "a");
        client.passTime(2000);
        assertEquals(2, client.replies(MSG_RESPONSE_BEACON_RANGING).size());
        assertEquals(4, client.replies(MSG_RESPONSE_MIRROR_RANGING).size());
    }

    @Test
    public void monitorsBeaconRegionEnterOnceAndExitAfterTheExpiration() {
        // Sent as a Long, which the client puts with putLong; the service then leaves a region 5 s
        // after its last sighting.
        client.send(MSG_SET_REGION_EXIT_EXPIRATION, REGION_EXIT_EXPIRATION, 5000L);
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("a", UUID_A, null, null));
        BleBeacon beacon = advertise("D0:00:00:00:00:01", -60, BleBeacon.iBeacon(UUID_A, 1, 1, -59));

        // Forty-five seconds of cycles with the beacon in range still give a single enter and no
        // exit.
        client.passTime(45000);
        List<Reply> entered = client.replies(MSG_RESPONSE_BEACON_ENTER);
        assertEquals(1, entered.size());
        assertEquals("a", entered.get(0).<BeaconRegion>region().getIdentifier());
        assertEquals(1, entered.get(0).<Beacon>list(MONITORING_RESULT_KEY).get(0).getMinor());
        assertTrue(client.replies(MSG_RESPONSE_BEACON_EXIT).isEmpty());

        // Out of range: the region is left at the first scan cycle 5 s after the last sighting.
        beacon.stopAdvertising();
        // Waits up to 60 s of simulated time, so the test does not depend on how many cycles the
        // exit takes.
        client.passTimeUntil(60000, () -> !client.replies(MSG_RESPONSE_BEACON_EXIT).isEmpty());
        assertEquals("a", client.replies(MSG_RESPONSE_BEACON_EXIT).get(0).<BeaconRegion>region().getIdentifier());

        client.send(MSG_STOP_MONITORING, REGION_ID_KEY, "a");
        // After the stop code, the beacon returning for a full minute brings no second enter.
        beacon.startAdvertising(100);
        client.passTime(60000);
        assertEquals(1, client.replies(MSG_RESPONSE_BEACON_ENTER).size());
    }

    @Test
    public void monitorsMirrorRegionUntilItsStopCode() {
        client.send(MSG_SET_REGION_EXIT_EXPIRATION, REGION_EXIT_EXPIRATION, 5000L);
        // A null device id, under which the advertised mirror still enters the region.
        client.send(MSG_START_MIRROR_MONITORING, REGION_KEY, new MirrorRegion("mirror", null));
        BleBeacon mirror = advertise("D0:00:00:00:00:05", -65, BleBeacon.mirror(MIRROR, 4));
        client.passTime(1000);
        assertEquals(1, client.replies(MSG_RESPONSE_MIRROR_ENTER).size());

        mirror.stopAdvertising();
        client.passTimeUntil(60000, () -> !client.replies(MSG_RESPONSE_MIRROR_EXIT).isEmpty());
        mirror.startAdvertising(100);
        // A second enter after the exit shows monitoring goes on across leaving and coming back.
        client.passTimeUntil(60000, () -> client.replies(MSG_RESPONSE_MIRROR_ENTER).size() == 2);

        client.send(MSG_STOP_MIRROR_MONITORING, REGION_ID_KEY, "mirror");
        mirror.stopAdvertising();
        // After its stop code, the mirror going silent for a minute brings no second exit.
        client.passTime(60000);
        assertEquals(1, client.replies(MSG_RESPONSE_MIRROR_EXIT).size());
    }

    @Test
    public void observesEachPacketKindThroughItsHardwareFilter() {
        // Six separate start codes, one per packet kind, each with no extras.
        for (int start : new int[]{MSG_START_EDDYSTONE_SCANNING, MSG_START_NEARABLE_SCANNING, MSG_START_TELEMETRY_SCANNING,
                MSG_START_CONFIGURABLE_DEVICES_SCANNING, MSG_START_LOCATION_SCANNING, MSG_START_MIRROR_SCANNING}) {
            client.send(start);
        }
        // A zero namespace, and an instance whose six bytes read back as the hex string
        // "000000000007", two digits per byte.
        advertise("D0:00:00:00:00:01", -60, BleBeacon.eddystoneUid(new byte[10], new byte[]{0, 0, 0, 0, 0, 7}, -20));
        advertise("D0:00:00:00:00:02", -61, BleBeacon.nearable(Seed.NEARABLE_ID));
        // A location beacon sends its telemetry, location and connectable frames in turn.
        byte[][] telemetry = BleBeacon.estimoteTelemetry(DEVICE);
        advertise("D0:00:00:00:00:03", -62, telemetry[0], telemetry[1], telemetry[2],
                BleBeacon.estimoteLocation(DEVICE, -12), BleBeacon.connectableLocationBeacon(DEVICE));
        advertise("D0:00:00:00:00:05", -64, BleBeacon.mirror(MIRROR, 4));

        // Waits for the first nearable reply; passTimeUntil also sleeps real time each step for
        // answers from the cloud. The extra second lets the other kinds' latest replies arrive as
        // well.
        client.passTimeUntil(10000, () -> !latest(MSG_RESPONSE_NEARABLE_SCAN).isEmpty());
        client.passTime(1000);

        assertEquals("000000000007", this.<Eddystone>latest(MSG_RESPONSE_EDDYSTONE_SCAN).get(0).instance);
        Nearable nearable = this.<Nearable>latest(MSG_RESPONSE_NEARABLE_SCAN).get(0);
        assertEquals(Seed.NEARABLE_ID, nearable.identifier);
        // The nearable's identifier comes from the cloud seed.
        assertEquals(NearableType.BIKE, nearable.type);
        assertEquals(DeviceId.fromString(DEVICE), this.<EstimoteTelemetry>latest(MSG_RESPONSE_TELEMETRY_SCAN).get(0).deviceId);
        assertEquals(DeviceId.fromString(DEVICE), this.<EstimoteLocation>latest(MSG_RESPONSE_LOCATIONS_SCAN).get(0).id);
        assertEquals(DeviceId.fromString(DEVICE), this.<ConfigurableDevice>latest(MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN).get(0).deviceId);
        assertEquals(DeviceId.fromString(MIRROR), this.<Mirror>latest(MSG_RESPONSE_MIRROR_SCAN).get(0).deviceId);
        // Each kind was let through by a hardware filter, and the telemetry went on to the cloud.
        assertFalse(client.scans().get(0).scanFilters().isEmpty());
        assertFalse(cloud.requests("POST", "/v1/telemetry").isEmpty());
    }

    /**
     * Checks that ending one request does not drop the filter another request still needs.
     */
    @Test
    public void hardwareFiltersKeepLettingThroughWhatIsStillWanted() {
        client.send(MSG_SET_REGION_EXIT_EXPIRATION, REGION_EXIT_EXPIRATION, 5000L);
        client.send(MSG_START_EDDYSTONE_SCANNING);
        client.send(MSG_START_CONFIGURABLE_DEVICES_SCANNING);
        BeaconRegion lobby = new BeaconRegion("lobby", UUID_A, null, null);
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, lobby);
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, lobby);
        advertise("D0:00:00:00:00:01", -60, BleBeacon.iBeacon(UUID_A, 1, 1, -59));
        advertise("D0:00:00:00:00:03", -62, BleBeacon.connectableLocationBeacon(DEVICE));
        // Two seconds are enough for the region enter and a configurable-device result.
        client.passTime(2000);
        assertEquals(1, client.replies(MSG_RESPONSE_BEACON_ENTER).size());
        assertEquals(DeviceId.fromString(DEVICE), this.<ConfigurableDevice>latest(MSG_RESPONSE_CONFIGURABLE_DEVICES_SCAN).get(0).deviceId);

        // Ranging stops; the region is still monitored under the same id, and its beacon still heard.
        client.send(MSG_STOP_RANGING, REGION_ID_KEY, "lobby");
        // Twenty seconds is four times the 5 s expiration, so an exit would have been reported had
        // the monitored beacon gone unheard.
        client.passTime(20000);
        assertTrue(client.replies(MSG_RESPONSE_BEACON_EXIT).isEmpty());
    }

    @Test
    public void scansForTheSetPeriodsLowLatencyInForegroundBalancedInBackground() {
        client.send(MSG_SET_FOREGROUND_SCAN_PERIOD, SCAN_PERIOD_KEY, new ScanPeriodData(2000, 1000));
        client.send(MSG_SET_BACKGROUND_SCAN_PERIOD, SCAN_PERIOD_KEY, new ScanPeriodData(7000, 3000));
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("a", UUID_A, null, null));
        // Ranging alone is a foreground request and starts a low-latency scan.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, client.scans().get(0).scanSettings().getScanMode());
        client.passTime(9000);
        // Each foreground cycle is 2000 + 1000 = 3000 ms, so 9000 ms gives 3 ranging replies.
        assertEquals(3, client.replies(MSG_RESPONSE_BEACON_RANGING).size());

        // Monitoring alone scans in the background: 7 s on, 3 s off, woken by the system alarm.
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("m", UUID_A, null, null));
        client.send(MSG_STOP_RANGING, REGION_ID_KEY, "a");
        // With only monitoring left, the running scan uses balanced mode.
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, client.scans().get(0).scanSettings().getScanMode());
        client.passTime(7000);
        // After the 7 s background scan the scanner is stopped for the 3 s wait. The due system
        // alarm, fired by passTime, starts it again.
        assertTrue(client.scans().isEmpty());
        client.passTime(3000);
        assertEquals(1, client.scans().size());

        // Ranging again during a background wait: scanning resumes in the foreground.
        client.passTime(7000);
        assertTrue(client.scans().isEmpty());
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("a", UUID_A, null, null));
        client.passTime(2000);
        // The new ranging request switches back to a low-latency scan within 2 s, without waiting
        // for the background alarm.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, client.scans().get(0).scanSettings().getScanMode());
    }

    @Test
    public void reportsScanStatusAndScannerErrorsToTheirListeners() {
        client.send(MSG_REGISTER_SCAN_STATUS_LISTENER);
        client.send(MSG_REGISTER_ERROR_LISTENER);
        client.send(MSG_START_EDDYSTONE_SCANNING);
        client.send(MSG_STOP_EDDYSTONE_SCANNING);
        // codes() lists every reply, so this also proves that nothing else, such as a scan result,
        // was sent.
        assertEquals(List.of(MSG_SCAN_STARTED, MSG_SCAN_STOPPED), client.codes());

        client.send(MSG_START_NEARABLE_SCANNING);
        client.send(MSG_REGISTER_SCAN_STATUS_LISTENER);
        // Registering again while the nearable scan runs sends one more SCAN_STARTED right away.
        assertEquals(List.of(MSG_SCAN_STARTED, MSG_SCAN_STOPPED, MSG_SCAN_STARTED, MSG_SCAN_STARTED), client.codes());

        client.failScans(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        List<Reply> errors = client.replies(MSG_RESPONSE_ERROR);
        // The internal failure is reported exactly once, as the failure to start low-energy
        // scanning.
        assertEquals(1, errors.size());
        assertEquals(BeaconService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING, errors.get(0).data.getInt(ERROR_ID_KEY));
    }

    @Test
    public void pausesWhileBluetoothIsOffAndReportsAnUnstableScanner() {
        client.send(MSG_REGISTER_SCAN_STATUS_LISTENER);
        client.send(MSG_REGISTER_ERROR_LISTENER);
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("a", UUID_A, null, null));
        advertise("D0:00:00:00:00:01", -60, BleBeacon.iBeacon(UUID_A, 1, 1, -59));
        client.passTime(2000);
        assertEquals(2, client.replies(MSG_RESPONSE_BEACON_RANGING).size());

        client.bluetooth(false);
        client.passTime(3000);
        // No ranging replies arrive while Bluetooth is off, and the client's switch-off has ended
        // the running scans.
        assertEquals(2, client.replies(MSG_RESPONSE_BEACON_RANGING).size());
        assertTrue(client.scans().isEmpty());
        client.bluetooth(true);
        client.passTime(2000);
        // Two more cycles in the 2 s after Bluetooth is back make four replies in all.
        assertEquals(4, client.replies(MSG_RESPONSE_BEACON_RANGING).size());
        // Only the status codes are compared, since ranging replies lie between them in the reply
        // list.
        assertEquals(List.of(MSG_SCAN_STARTED, MSG_SCAN_STOPPED, MSG_SCAN_STARTED), statusCodes());

        // Switched off again within 10 s of each start, more than three times running.
        for (int i = 0; i < 4; i++) {
            // Each round scans for 1 s before the switch-off, well inside 10 s of its start.
            client.passTime(1000);
            client.bluetooth(false);
            client.bluetooth(true);
        }
        List<Reply> errors = client.replies(MSG_RESPONSE_ERROR);
        // Four rounds give one unstable-scanner error, not one per round past the third.
        assertEquals(1, errors.size());
        assertEquals(BeaconService.ERROR_BLUETOOTH_SCANNER_UNSTABLE, errors.get(0).data.getInt(ERROR_ID_KEY));
    }

    @Test
    public void stopsScanningOnItsThreadWhenDestroyed() {
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("a", UUID_A, null, null));
        assertEquals(1, client.scans().size());

        // Returns only after the service thread has ended or 10 s have passed, so the checks below
        // see the state after shutdown.
        client.unbindAndDestroy();
        assertTrue(client.scans().isEmpty());
        // Destroying the service also leaves no alarm set.
        assertTrue(client.alarms().isEmpty());
    }

    /**
     * Starts a beacon at this address and signal strength, cycling through the given frames, and
     * records it for tearDown.
     */
    private BleBeacon advertise(String mac, int rssi, byte[]... frames) {
        BleBeacon beacon = new BleBeacon(mac, rssi, frames);
        beacon.startAdvertising(100);
        beacons.add(beacon);
        return beacon;
    }

    private <T extends android.os.Parcelable> List<T> latest(int what) {
        List<Reply> replies = client.replies(what);
        // An empty list when no reply with this code exists yet, so passTimeUntil conditions can
        // be checked before the first reply. Scan replies carry their list under
        // RANGING_RESULT_KEY.
        return replies.isEmpty() ? new ArrayList<T>() : replies.get(replies.size() - 1).<T>list(RANGING_RESULT_KEY);
    }

    private List<Integer> statusCodes() {
        List<Integer> codes = new ArrayList<>();
        for (int code : client.codes()) if (code == MSG_SCAN_STARTED || code == MSG_SCAN_STOPPED) codes.add(code);
        return codes;
    }

    private static String keys(List<Beacon> beacons) {
        List<String> keys = new ArrayList<>();
        // Formats each beacon as major:minor, so two beacons read "[1:2, 1:1]" in reply order.
        for (Beacon beacon : beacons) keys.add(beacon.getMajor() + ":" + beacon.getMinor());
        return keys.toString();
    }
}
