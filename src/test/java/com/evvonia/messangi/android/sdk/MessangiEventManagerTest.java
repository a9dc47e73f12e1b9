package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.messaging.Host.until;

import android.Manifest;

import com.evvonia.messangi.android.sdk.beacons.MessangiBeaconManager;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.geofences.MessangiGeofenceManager;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;
import com.evvonia.messangi.android.sdk.notifications.MessangiNotificationManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standins.messaging.Host;

public class MessangiEventManagerTest extends MessagingTestBase {

    private Workspace news;

    @Before
    public void joinNews() throws Exception {
        // Permissions are granted before the join so the location-based pushes below can act.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        news = join("ws-news");
    }

    /**
     * Counts every ERROR analytics event so far; tests compare it against a snapshot rather than
     * zero, since earlier steps may already have logged some.
     */
    private long errors() {
        return server.analyticsEvents.stream().filter(e -> "ERROR".equals(e.get("eventtype"))).count();
    }

    @Test
    public void regionPushesAddUpdateAndDeleteOneFence() throws Exception {
        MessangiGeofenceManager fences = MessangiGeofenceManager.getInstances(news);
        // The fourth field is the radius, 100 here and 250 in the update push, which the until
        // checks as 250f.
        push("ws-news", "CRT_REGION", "gate:10.51:-66.91:100:ENTER:Gate");
        until(() -> fences.getGeofences().size() == 1);
        assertEquals("Gate", fences.getGeofences().get(0).getName());
        push("ws-news", "UPDT_REGION", "gate:10.51:-66.91:250:ENTER:Gate");
        until(() -> fences.getGeofences().get(0).getRadius() == 250f);
        push("ws-news", "DLT_REGION", "gate");
        until(() -> fences.getGeofences().isEmpty());

        // The snapshot is taken before the three bad pushes; the wait below ends once one more
        // ERROR event than this has arrived.
        long before = errors();
        push("ws-news", "DLT_REGION", "no-such-fence");
        push("ws-news", "CRT_REGION", "gate:10.51");   // too short: the workspace's fences are synced instead
        until(() -> fences.getGeofences().size() == 1 && "plaza".equals(fences.getGeofences().get(0).getId()));
        // ws-unknown is a workspace the device never joined.
        push("ws-unknown", "DLT_REGION", "gate");
        until(() -> errors() == before + 1);
    }

    @Test
    public void beaconPushesAddUpdateAndDeleteOneRegion() throws Exception {
        MessangiBeaconManager beacons = MessangiBeaconManager.getInstance(news);
        // The fourth field is the minor, 4 here and 5 after the update, which is what getMinor is
        // checked against.
        push("ws-news", "CRT_BEACON", "door:2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:3:4:004c:near:ENTER:Door");
        until(() -> beacons.getBeacons().size() == 1);
        assertEquals("4", beacons.getBeacons().get(0).getMinor());
        push("ws-news", "UPDT_BEACON", "door:2f234454-cf6d-4a0f-adf2-f4911ba9ffa6:3:5:004c:near:ENTER-EXIT:Door");
        until(() -> "5".equals(beacons.getBeacons().get(0).getMinor()));
        push("ws-news", "DLT_BEACON", "door");
        until(() -> beacons.getBeacons().isEmpty());

        // A delete naming a beacon that isn't stored must raise the ERROR count by one.
        long before = errors();
        push("ws-news", "DLT_BEACON", "no-such-beacon");
        until(() -> errors() == before + 1);
    }

    @Test
    public void messageTrackingAndLocationPushes() throws Exception {
        MessangiNotificationManager inbox = MessangiNotificationManager.getInstances(news);
        push("ws-news", "TXT_MSG", "new message");
        // This single push must leave two entries, so 2 is the baseline the geo-push checks use
        // below.
        until(() -> inbox.getNotifications().size() == 2);

        // The push helper already idled the looper, so the tracking preferences are read at once
        // without until.
        push("ws-news", "TRACK_USER", "device-7:true");
        Preferences prefs = Preferences.getInstance(context);
        assertTrue(prefs.getBoolean(Preferences.TRACKING_USER));
        assertEquals("device-7", prefs.getString(Preferences.TRACKING_ID));
        assertEquals("ws-news", prefs.getString(Preferences.TRACKING_WORKSPACE));

        // A geo-push is fetched only when the device is within its radius.
        assertNull(MessangiLocationManager.getInstance().getLastKnownLocation());
        // 10.60 is 0.1 degree of latitude, about 11 km, from the fence centre at 10.5, far outside
        // a radius of 300, so this geo-push must not be fetched.
        Host.moveTo(context, 10.60, -66.90);
        push("ws-news", "GEO_PUSH", "x:news-geo:10.5:-66.9:300");
        // GET_LOC makes the SDK report a TRACKING_USER event, and its latitude of 10.6 shows the
        // moved location was used.
        push("ws-news", "GET_LOC", "where are you");
        until(() -> server.analyticsEvents.stream().anyMatch(e -> "TRACKING_USER".equals(e.get("eventtype"))));
        Map<String, String> reply = server.analyticsEvents.stream().filter(e -> "TRACKING_USER".equals(e.get("eventtype"))).findFirst().get();
        assertEquals("10.6", reply.get("latitude"));
        // Still two: the out-of-range geo-push added nothing.
        assertEquals(2, inbox.getNotifications().size());

        // 10.501 is 0.001 degree, about 110 m, from 10.5, inside the radius, so this geo-push is
        // fetched and becomes the third notification.
        Host.moveTo(context, 10.501, -66.90);
        push("ws-news", "GEO_PUSH", "x:news-geo:10.5:-66.9:300");
        until(() -> inbox.getNotifications().size() == 3);
        List<MessangiNotification> all = inbox.getNotifications();
        assertTrue(all.stream().anyMatch(m -> m.getSubject().equals("Near the plaza")));
    }
}
