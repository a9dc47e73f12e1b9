// Stand-in for Google Play services location: only the members the messaging SDK calls. See GeofencingClient.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Reads the transition that GeofencingClient put in the intent it fired. */
public final class GeofencingEvent {

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(GeofencingClient.EXTRA_ERROR, -1);
        transition = intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(GeofencingClient.EXTRA_REQUEST_IDS);
        if (ids != null)
            for (String id : ids)
                triggeringGeofences.add(new CircularFence(id, transition, 0, 0, 0));
        triggeringLocation = intent.getParcelableExtra(GeofencingClient.EXTRA_LOCATION);
    }

    /** Null when the intent was not fired by GeofencingClient. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(GeofencingClient.EXTRA_TRANSITION) || intent.hasExtra(GeofencingClient.EXTRA_ERROR)))
            return null;
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
