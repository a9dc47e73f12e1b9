/*
 * Drives ObservationModule through onFound and onScanCycleCompleted with a hand-advanced clock and
 * records what it reports. The Messenger fake turns each range, enter, exit and Eddystone callback
 * into a line in sent, and the Analytics fake turns each event into a line in events, both through
 * describe, so each test compares plain string lists. Packets enter through found, which stamps
 * them with the clock's time, and moving clock.now forward between cycles is how the tests let
 * sightings go stale. setUp initializes EstimoteSDK and builds a fresh module for every test.
 */
package com.estimote.coresdk.observation.internal.module;

import android.os.IBinder;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneTelemetry;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The observation module as the scanning stack builds it, fed recognized packets and scan cycles;
 * what it sends goes to a messenger that writes it down, as the service's would send it on.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationModuleTest {

    private static final UUID UUID_A = UUID.fromString("8492E75F-4FD6-469D-B132-043FE94921D8");
    private static final UUID UUID_B = UUID.fromString("D0D3FA86-CA76-45EC-9BD9-6AF4AC37A58F");
    /**
     * Matched by the monitored mirror region, while the other mirror in the mirror test carries a
     * different id.
     */
    private static final DeviceId MIRROR_ID = DeviceId.fromString("0f1e2d3c4b5a69788796a5b4c3d2e1f0");

    /**
     * Lines such as "range major [A:100:2, A:100:1]" written by the Messenger fake, in call order.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Lines such as "ENTER A:1:1" written by the Analytics fake, in call order.
     */
    private final List<String> events = new ArrayList<>();
    private final Clock clock = new Clock();
    private ObservationModule module;

    @Before
    public void setUp() {
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "app", "token");
        // The factory wires the fakes in, so every callback and analytics event the module
        // produces lands in sent or events.
        module = new ObservationModuleFactory().create(new Analytics(), new Messenger(), clock);
    }

    @Test
    public void rangesEachRegionsBeaconsStrongestFirstEveryCycle() {
        // Three filters: UUID and major only, UUID with major and minor, and a null-field region
        // that matches any beacon.
        module.setRanging(new BeaconRegion("major", UUID_A, 100, null));
        module.setRanging(new BeaconRegion("minor", UUID_A, 100, 2));
        module.setRanging(new BeaconRegion("any", null, null, null));
        assertTrue(module.isRanging());

        found(beacon(UUID_A, 100, 1, -70));
        found(beacon(UUID_A, 100, 2, -50));
        found(beacon(UUID_A, 200, 1, -60));
        found(beacon(UUID_B, 100, 1, -80));
        // Ranging results are sent per region at the end of a cycle, each list ordered by signal
        // strength: -50, -60, -70, -80 for the wildcard region.
        module.onScanCycleCompleted();

        // B:100:1 fails the UUID of the first two regions, and A:200:1 fails their major 100, so
        // only the wildcard region lists all four.
        assertEquals(List.of(
                "range major [A:100:2, A:100:1]",
                "range minor [A:100:2]",
                "range any [A:100:2, A:200:1, A:100:1, B:100:1]"), sent);

        sent.clear();
        module.removeRanging("minor");
        module.removeRanging("any");
        // After 21 s with no new sighting, the remaining region's beacons have dropped out, so it
        // reports an empty list rather than nothing.
        clock.now += 21_000;
        module.onScanCycleCompleted();
        assertEquals(List.of("range major []"), sent);
    }

    @Test
    public void entersOnFirstSightingAndExitsOnceUnseenForTheExitExpiration() {
        // Matches UUID_A with any major and minor 1, so the minor-2 beacon found next never
        // counts.
        module.setMonitoring(new BeaconRegion("region", UUID_A, null, 1));
        module.setRegionExitExpiration(5_000);

        found(beacon(UUID_A, 300, 2, -60));
        // The first matching sighting sends enter at once, with just that beacon. The repeat at
        // -61 adds no second enter.
        found(beacon(UUID_A, 300, 1, -60));
        found(beacon(UUID_A, 300, 1, -61));
        clock.now += 4_000;
        // A second matching beacon 4000 ms later joins the region but causes no new enter, since
        // the region is already entered.
        found(beacon(UUID_A, 400, 1, -62));
        module.onScanCycleCompleted();
        assertTrue(module.isInsideAnyRegion());
        clock.now += 5_000;
        module.onScanCycleCompleted();
        // By now A:300:1 has gone 10000 ms and A:400:1 6000 ms without a sighting, both over the
        // 5000 ms expiration, so a single exit lists both beacons.
        clock.now += 1_000;
        module.onScanCycleCompleted();
        // A further cycle after the exit sends nothing more.
        module.onScanCycleCompleted();
        // A sighting after the exit re-enters the region from onFound alone, with no scan cycle
        // needed.
        found(beacon(UUID_A, 500, 1, -63));

        assertEquals(List.of(
                "enter region [A:300:1]",
                "exit region [A:300:1, A:400:1]",
                "enter region [A:500:1]"), sent);

        sent.clear();
        module.removeMonitoring("region");
        // Once monitoring is removed, even 60 s of silence produces no exit.
        clock.now += 60_000;
        module.onScanCycleCompleted();
        assertEquals(List.of(), sent);
    }

    @Test
    public void rangesAndMonitorsMirrorRegions() {
        // A null device id ranges every mirror, and the monitored region matches only MIRROR_ID.
        module.setRanging(new MirrorRegion("all mirrors", null));
        module.setMonitoring(new MirrorRegion("one mirror", MIRROR_ID));
        Mirror other = new Mirror(DeviceId.fromString("00000000000000000000000000000001"), MacAddress.fromString("000000000001"), -40, 4);
        Mirror mirror = new Mirror(MIRROR_ID, MacAddress.fromString("0f1e2d3c4b5a"), -70, 4);

        found(other);
        found(mirror);
        module.onScanCycleCompleted();
        clock.now += 21_000;
        module.onScanCycleCompleted();

        // Enter comes first because onFound sends it, while ranging waits for the cycle. The range
        // list puts the -40 mirror before the -70 one, and 21 s later the range list is empty and
        // the monitored mirror exits.
        assertEquals(List.of(
                "enter one mirror [" + MIRROR_ID + "]",
                "range all mirrors [00000000000000000000000000000001, " + MIRROR_ID + "]",
                "range all mirrors []",
                "exit one mirror [" + MIRROR_ID + "]"), sent);
    }

    @Test
    public void handsEnterExitAndProximityToAnalyticsOnlyWhileItsFlagIsOn() {
        module.setMonitoring(new BeaconRegion("monitored", UUID_A, null, null));
        module.setRanging(new BeaconRegion("ranged", UUID_A, null, null));

        // Measured power -59 dBm at 1 m: -49 is about 0.3 m away, -59 is 1 m, -80 about 11 m.
        found(beacon(UUID_A, 1, 1, -49));
        found(beacon(UUID_A, 1, 2, -59));
        found(beacon(UUID_A, 1, 3, -80));
        // The first cycle records one proximity event per ranged beacon: IMMEDIATE, NEAR and FAR
        // for -49, -59 and -80.
        module.onScanCycleCompleted();
        EstimoteSDK.enableRangingAnalytics(false);
        // With ranging analytics off, this cycle adds no proximity events.
        module.onScanCycleCompleted();
        EstimoteSDK.enableMonitoringAnalytics(false);
        clock.now += 21_000;
        // The exit that the 21 s gap causes is not recorded, because monitoring analytics are off
        // here.
        module.onScanCycleCompleted();
        EstimoteSDK.enableMonitoringAnalytics(true);
        // With the flag back on, the re-entry is recorded as a second ENTER.
        found(beacon(UUID_A, 1, 1, -49));

        assertEquals(List.of(
                "ENTER A:1:1",
                "IMMEDIATE A:1:1", "NEAR A:1:2", "FAR A:1:3",
                "ENTER A:1:1"), events);
    }

    @Test
    public void mergesEddystoneTelemetryIntoTheSameBeaconsOtherFrames() {
        // Observing EDDYSTONE_GENERAL takes in UID, URL and telemetry frames alike.
        module.setObserving(PacketType.EDDYSTONE_GENERAL);
        MacAddress mac = MacAddress.fromString("aabbccddeeff");
        EddystoneTelemetry telemetry = new EddystoneTelemetry(3000, 21.5, 7, 1000);

        found(new Eddystone(mac, -20, -70, "edd1ebeac04e5defa017", "0bdb87539b67", null, null, null, null));
        found(new Eddystone(mac, -20, -60, null, null, "https://example.com", null, null, null));
        // All three frames share one MAC, so this telemetry frame is merged into the other two
        // rather than reported on its own.
        found(new Eddystone(mac, 0, -65, null, null, null, 1234L, telemetry, null));
        module.onScanCycleCompleted();

        // Two entries, each carrying the telemetry, listed as the URL frame at -60 dBm before the
        // UID frame at -70 dBm.
        assertEquals(List.of("eddystone [https://example.com " + telemetry + ", 0bdb87539b67 " + telemetry + "]"), sent);
    }

    private void found(com.estimote.coresdk.recognition.packets.Packet packet) {
        // Stamps each packet with the clock's elapsed time, so advancing clock.now ages every
        // earlier sighting.
        module.onFound(packet, clock.getElapsedRealtime());
    }

    private static Beacon beacon(UUID uuid, int major, int minor, int rssi) {
        // Packs major and minor into the MAC, so each pair gets its own address. For example,
        // major 100 and minor 2 give "000000640002". Measured power is fixed at -59.
        return new Beacon(uuid, MacAddress.fromString(String.format("0000%04x%04x", major, minor)), major, minor, -59, rssi);
    }

    /**
     * Labels beacons "A" or "B" by UUID, so any UUID other than UUID_A shows as B. Mirrors are
     * shown by device id and Eddystones by URL, or by instance when there is no URL, plus their
     * telemetry. Other packet types are left out.
     */
    private static String describe(Collection<?> packets) {
        List<String> names = new ArrayList<>();
        for (Object packet : packets) {
            if (packet instanceof Beacon) {
                Beacon b = (Beacon) packet;
                names.add((b.getProximityUUID().equals(UUID_A) ? "A" : "B") + ":" + b.getMajor() + ":" + b.getMinor());
            } else if (packet instanceof Mirror) {
                names.add(((Mirror) packet).deviceId.toString());
            } else if (packet instanceof Eddystone) {
                Eddystone e = (Eddystone) packet;
                names.add((e.url != null ? e.url : e.instance) + " " + e.telemetry);
            }
        }
        return names.toString();
    }

    /**
     * Returns the same hand-set value for epoch time and elapsed realtime, starting at 1_000_000
     * ms, and tests move it forward by adding to now.
     */
    private static class Clock extends SystemTime {
        long now = 1_000_000;

        @Override
        public long getCurrentEpochTime() {
            return now;
        }

        @Override
        public long getElapsedRealtime() {
            return now;
        }
    }

    private class Analytics implements AnalyticsManager {
        @Override
        public void generateEvent(Beacon beacon, EventType type) {
            // describe of a one-beacon list gives "[A:1:1]", and removing the brackets leaves
            // "ENTER A:1:1".
            events.add(type.name() + " " + describe(List.of(beacon)).replaceAll("[\\[\\]]", ""));
        }

        @Override
        public void generateEvent(Beacon beacon, Proximity proximity) {
            events.add(proximity + " " + describe(List.of(beacon)).replaceAll("[\\[\\]]", ""));
        }

        @Override
        public void generateEvents(Collection<Beacon> beacons, EventType type) {
            // Batch events go through generateEvent, so they show up as one line per beacon, the
            // same as single events.
            for (Beacon beacon : beacons) {
                generateEvent(beacon, type);
            }
        }

        @Override
        public void fetchOwnedDevicesIfEnabled(CloudCallback<Void> callback) {
        }

        @Override
        public EventType eventTypeForProximity(Proximity proximity) {
            return null;
        }
    }

    /**
     * Only the range, enter, exit and Eddystone callbacks are recorded, so calls to the other
     * methods leave sent unchanged.
     */
    private class Messenger implements BeaconServiceMessenger {
        @Override
        public void invokeRangingCallbacks(BeaconRegion region, List<Beacon> packets) {
            sent.add("range " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeRangingCallbacks(MirrorRegion region, List<Mirror> packets) {
            sent.add("range " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeEnterRegionCallbacks(BeaconRegion region, List<Beacon> packets) {
            sent.add("enter " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeEnterRegionCallbacks(MirrorRegion region, List<Mirror> packets) {
            sent.add("enter " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeExitRegionCallbacks(BeaconRegion region, List<Beacon> packets) {
            sent.add("exit " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeExitRegionCallbacks(MirrorRegion region, List<Mirror> packets) {
            sent.add("exit " + region.getIdentifier() + " " + describe(packets));
        }

        @Override
        public void invokeEddystoneCallbacks(List<Eddystone> packets) {
            sent.add("eddystone " + describe(packets));
        }

        @Override
        public void invokeNearableCallbacks(List<Nearable> packets) {
        }

        @Override
        public void invokeTelemetryCallbacks(List<EstimoteTelemetry> packets) {
        }

        @Override
        public void invokeLocationCallbacks(List<EstimoteLocation> packets) {
        }

        @Override
        public void invokeConfigurableDevicesCallbacks(List<ConfigurableDevice> packets) {
        }

        @Override
        public void invokeMirrorCallbacks(List<Mirror> packets) {
        }

        @Override
        public void sendScanStarted() {
        }

        @Override
        public void sendScanStopped() {
        }

        @Override
        public void sendError(Integer errorId) {
        }

        @Override
        public IBinder getBinder() {
            return null;
        }
    }
}
