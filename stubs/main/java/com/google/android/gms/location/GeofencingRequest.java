// Stand-in for Google Play services location: only the members the messaging SDK calls. See GeofencingClient.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The fences to add and whether the device already inside one gets an enter transition at once. */
public final class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    int getInitialTrigger() {
        return initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty())
                throw new IllegalArgumentException("No geofences added");
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
