// Stand-in for Google Play services location. On a device the Play services app keeps the fences and
// watches the location; these machines have no such app. This client does that work in the process:
// it keeps the fences that are added and removed (process-wide, like the service) and follows the
// device's location as the platform LocationManager reports it (every provider, through the passive
// one). A fix that enters or leaves a fence's circle fires the PendingIntent the fence was added with;
// GeofencingEvent.fromIntent reads the transition, the fences and the location back from it.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    static final String EXTRA_ERROR = "standin.geofencing.error";
    static final String EXTRA_TRANSITION = "standin.geofencing.transition";
    static final String EXTRA_REQUEST_IDS = "standin.geofencing.request_ids";
    static final String EXTRA_LOCATION = "standin.geofencing.location";

    /** A fence as added: its circle, where it should report, and whether the device is inside. */
    private static final class Registration {
        final CircularFence fence;
        final PendingIntent pendingIntent;
        final boolean enterIfInside;
        Boolean inside;

        Registration(CircularFence fence, PendingIntent pendingIntent, boolean enterIfInside) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.enterIfInside = enterIfInside;
        }
    }

    private static final Map<String, Registration> fences = new LinkedHashMap<>();
    private static Context appContext;
    private static LocationListener follower;
    private static Location lastFix;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is needed to add geofences"));
        synchronized (fences) {
            if (appContext != context) {
                // A new application (a new process on a device): what was registered before is gone.
                fences.clear();
                lastFix = null;
                follower = null;
                appContext = context;
            }
            boolean enterIfInside = (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0;
            for (Geofence geofence : request.getGeofences()) {
                CircularFence fence = (CircularFence) geofence;
                fences.remove(fence.requestId);
                fences.put(fence.requestId, new Registration(fence, pendingIntent, enterIfInside));
            }
            follow();
        }
        if (lastFix != null)
            onLocation(lastFix);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (fences) {
            if (appContext == context)
                for (String id : requestIds)
                    fences.remove(id);
        }
        return Tasks.forResult(null);
    }

    private void follow() {
        if (follower != null)
            return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        follower = GeofencingClient::onLocation;
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, follower, Looper.getMainLooper());
    }

    /** Works out the transitions this fix makes and fires one intent per PendingIntent and transition. */
    private static void onLocation(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        Context context;
        synchronized (fences) {
            context = appContext;
            lastFix = location;
            for (Iterator<Registration> it = fences.values().iterator(); it.hasNext(); ) {
                Registration r = it.next();
                boolean inside = r.fence.contains(location);
                Boolean before = r.inside;
                r.inside = inside;
                if (before == null ? inside && r.enterIfInside : before != inside) {
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if ((r.fence.transitionTypes & transition) != 0)
                        (inside ? entered : exited).computeIfAbsent(r.pendingIntent, k -> new ArrayList<>()).add(r.fence.requestId);
                }
            }
        }
        fire(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        fire(context, exited, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void fire(Context context, Map<PendingIntent, ArrayList<String>> byIntent, int transition, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> e : byIntent.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(EXTRA_REQUEST_IDS, e.getValue())
                    .putExtra(EXTRA_LOCATION, new Location(location));
            try {
                e.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException ignored) {
                // The app cancelled it: nothing listens any more.
            }
        }
    }
}
