package com.evvonia.messangi.android.sdk.geofences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standins.messaging.Host.await;
import static standins.messaging.Host.until;

import android.Manifest;
import android.content.Context;

import com.evvonia.messangi.android.sdk.MessagingTestBase;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

import standins.messaging.Host;

public class MessangiGeofenceManagerTest extends MessagingTestBase {

    @Test
    public void enteringAndLeavingAFenceReachTheServer() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Workspace news = join("ws-news");
        MessangiGeofenceManager fences = MessangiGeofenceManager.getInstances(news);
        // The sync must return exactly one fence, plaza, which the moves below enter and leave.
        assertEquals(1, await(fences.synchronize()).size());
        assertEquals("plaza", fences.getGeofences().get(0).getId());

        Host.moveTo(context, 10.5005, -66.9003);
        // runStartedServices runs the services that the move started and returns their count,
        // which must be exactly one for each move.
        assertEquals(1, Host.runStartedServices(context));
        until(() -> server.regionEvents.size() == 1);
        assertEquals("GEOFENCE ENTER plaza at 10.5005,-66.9003 (ws-news)", server.regionEvents.get(0));
        // 10.6 is 0.1 degree of latitude, about 11 km, from the first point, well outside the
        // fence.
        Host.moveTo(context, 10.6, -66.9);
        assertEquals(1, Host.runStartedServices(context));
        until(() -> server.regionEvents.size() == 2);
        assertEquals("GEOFENCE EXIT plaza at 10.6,-66.9 (ws-news)", server.regionEvents.get(1));
        until(() -> server.analyticsEvents.stream().anyMatch(e -> "GEOFENCE_EXIT".equals(e.get("eventtype"))));
        // The enter analytics event carries the fence id as extra info and the fence's name as
        // campaign name.
        Map<String, String> enter = server.analyticsEvents.stream().filter(e -> "GEOFENCE_ENTER".equals(e.get("eventtype"))).findFirst().get();
        assertEquals("plaza", enter.get("extrainfo"));
        assertEquals("Plaza", enter.get("campaign_name"));
    }

    @Test
    public void twoAddsBeforeEitherIsConfirmedAreBothKept() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GeofenceController fences = GeofenceController.getInstances();
        // The two adds are made back to back with no idle between them, so the second is issued
        // before the first has been processed.
        fences.addGeofence(new MessangiGeofence("a", "10.5", "-66.9", "100", "ENTER", "A", server.appPublicKey()), null);
        fences.addGeofence(new MessangiGeofence("b", "10.6", "-66.9", "100", "ENTER", "B", server.appPublicKey()), null);
        // A single idle must let both pending adds finish before storage is read.
        Host.idle();
        assertEquals(Set.of("a", "b"), context.getSharedPreferences("MonitoringGeofences", Context.MODE_PRIVATE).getAll().keySet());
    }
}
