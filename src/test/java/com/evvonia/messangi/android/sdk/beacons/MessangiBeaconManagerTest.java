/*
 * Runs the beacon path with a simulated Bluetooth scanner and the library's BeaconService. After
 * joining ws-news and syncing one beacon region, a simulated iBeacon advertising major 1 and minor
 * 2 makes the server record an ENTER and then an EXIT. An update push moves the region to minor 3,
 * after which only a beacon with the new minor enters.
 */
package com.evvonia.messangi.android.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static standins.messaging.Host.await;
import static standins.messaging.Host.passTimeUntil;

import com.evvonia.messangi.android.sdk.MessagingTestBase;
import com.evvonia.messangi.android.sdk.Workspace;

import java.util.UUID;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import standins.ble.BleBeacon;
import standins.messaging.Host;

public class MessangiBeaconManagerTest extends MessagingTestBase {

    @Test
    public void enteringAndLeavingARegionReachTheServerAndAnUpdateMovesIt() throws Exception {
        ServiceController<BeaconService> scanning = Host.bluetoothAndBeaconService(context);
        Workspace news = join("ws-news");
        MessangiBeaconManager beacons = MessangiBeaconManager.getInstance(news);
        scanning.create();
        assertEquals(1, await(beacons.synchronize()).size());
        assertEquals("lobby", beacons.getBeacons().get(0).getRegionId());

        // Built from a MAC address and an RSSI of -60, then an iBeacon frame of UUID, major 1,
        // minor 2 and measured power -59.
        BleBeacon lobby = new BleBeacon("00:11:22:33:44:55", -60,
                BleBeacon.iBeacon(UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), 1, 2, -59));
        lobby.startAdvertising(200);
        // passTimeUntil advances time up to the given number of ms and throws AssertionError if
        // the condition never holds, which the assertThrows below relies on.
        passTimeUntil(15000, () -> !server.regionEvents.isEmpty());
        assertEquals("BEACON ENTER lobby at -1.0,-1.0 (ws-news)", server.regionEvents.get(0));
        lobby.stopAdvertising();
        // The exit is given a longer limit than the entry.
        passTimeUntil(30000, () -> server.regionEvents.size() == 2);
        assertEquals("BEACON EXIT lobby at -1.0,-1.0 (ws-news)", server.regionEvents.get(1));

        // An update moves the region to minor 3: a beacon there enters, one at the old values doesn't.
        push("ws-news", "UPDT_BEACON", "lobby:2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:1:3:004c:near:ENTER-EXIT:Lobby");
        passTimeUntil(5000, () -> "3".equals(beacons.getBeacons().get(0).getMinor()));
        lobby.startAdvertising(200);
        // Must time out: minor 2 no longer matches the updated region, so no third event may
        // arrive within 15000 ms.
        assertThrows(AssertionError.class, () -> passTimeUntil(15000, () -> server.regionEvents.size() > 2));
        lobby.stopAdvertising();
        // A second beacon with a different MAC, advertising the same UUID and major with minor 3.
        BleBeacon moved = new BleBeacon("00:11:22:33:44:56", -60,
                BleBeacon.iBeacon(UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"), 1, 3, -59));
        moved.startAdvertising(200);
        passTimeUntil(15000, () -> server.regionEvents.size() == 3);
        assertEquals("BEACON ENTER lobby at -1.0,-1.0 (ws-news)", server.regionEvents.get(2));
        moved.stopAdvertising();
    }
}
