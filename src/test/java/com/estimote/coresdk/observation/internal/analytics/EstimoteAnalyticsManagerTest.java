package com.estimote.coresdk.observation.internal.analytics;

import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.service.BeaconServiceClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standins.ble.BleBeacon;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static com.estimote.coresdk.service.BeaconServiceMessenger.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Analytics of the running BeaconService: the events of the owned beacons it monitors and ranges,
 * stored in SQLite and posted to the cloud (stand-in) a hundred at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = BeaconServiceClient.SDK_CLOCK)
public class EstimoteAnalyticsManagerTest {

    /**
     * The UUID comes from Seed, so the cloud lists this beacon as owned.
     */
    private static final UUID OWNED_UUID = UUID.fromString(Seed.BEACON_UUID);

    private final CloudStandIn cloud = CloudStandIn.start();
    private final BeaconServiceClient client = new BeaconServiceClient();

    @After
    public void tearDown() {
        // Unbinding and stopping the server here keeps state from leaking into later tests.
        client.unbindAndDestroy();
        cloud.stop();
    }

    @Test
    public void storesOwnedBeaconsEventsAndPostsThemAHundredAtATime() {
        // This runs before initialize and bind, so the SDK's requests go to cloud from the start.
        cloud.pointSdkHere();
        EstimoteSDK.initialize(client.context, Seed.APP_ID, Seed.APP_TOKEN);
        // Monitoring analytics alone: the service creates the manager, which keeps monitoring events.
        EstimoteSDK.enableRangingAnalytics(false);
        client.bind();
        SqliteEventRepository events = new SqliteEventRepository(client.context);

        // With a 5000 ms expiration, the exit comes 5 s after the last sighting. The 60000 ms wait
        // is only an upper bound.
        client.send(MSG_SET_REGION_EXIT_EXPIRATION, REGION_EXIT_EXPIRATION, 5000L);
        client.send(MSG_START_BEACON_MONITORING, REGION_KEY, new BeaconRegion("kitchen", OWNED_UUID, Seed.BEACON_MAJOR, Seed.BEACON_MINOR));
        BleBeacon kitchen = new BleBeacon("D0:A1:B2:C3:D4:E5", -60, BleBeacon.iBeacon(OWNED_UUID, Seed.BEACON_MAJOR, Seed.BEACON_MINOR, -59));
        kitchen.startAdvertising(100);
        // The first sighting fetches the owned beacons (the events before the answer are dropped).
        client.passTimeUntil(10000, () -> !client.replies(MSG_RESPONSE_BEACON_ENTER).isEmpty()
                && !cloud.requests("GET", "/v1/beacons").isEmpty());
        kitchen.stopAdvertising();
        client.passTimeUntil(60000, () -> !client.replies(MSG_RESPONSE_BEACON_EXIT).isEmpty());
        // Only the EXIT is stored, because the ENTER happened before the owned list arrived.
        List<Event> stored = events.findOldest(10);
        assertEquals(1, stored.size());
        assertEquals(EventType.EXIT, stored.get(0).eventType);
        // Regions are stored as uuid:major:minor.
        assertEquals(OWNED_UUID + ":100:1", stored.get(0).region);

        // Ranging analytics too: an event per cycle for the owned beacon, none for another's.
        EstimoteSDK.enableRangingAnalytics(true);
        client.send(MSG_START_BEACON_RANGING, REGION_KEY, new BeaconRegion("any", null, null, null));
        kitchen.startAdvertising(100);
        // This beacon shares the UUID but has major 200 and minor 2, so it is not owned and must
        // produce no events.
        new BleBeacon("E1:F2:A3:B4:C5:D6", -60, BleBeacon.iBeacon(OWNED_UUID, 200, 2, -59)).startAdvertising(100);
        client.passTimeUntil(20000, () -> events.size() >= 10);
        Set<EventType> types = EnumSet.noneOf(EventType.class);
        for (Event event : events.findOldest(10)) {
            // Every event must belong to the owned beacon. One for 200:2 would fail here.
            assertTrue(event.region, event.region.endsWith(":100:1"));
            types.add(event.eventType);
        }
        // Exit, enter again, and the ranged beacon's proximity each cycle.
        assertEquals(EnumSet.of(EventType.EXIT, EventType.ENTER, EventType.NEAR), types);

        client.passTimeUntil(200000, () -> !cloud.requests("POST", "/v1/analytics/track").isEmpty());
        // The first post carries exactly 100 events, even though more than that are stored by
        // then.
        assertEquals(100, cloud.requests("POST", "/v1/analytics/track").get(0).json().getAsJsonArray().size());
        // The stored count drops below 100 after the post, so posted events must be removed from
        // storage.
        client.passTimeUntil(10000, () -> events.size() < 100);
    }
}
