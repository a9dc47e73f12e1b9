// Stand-in for Google Play services location (the Play services app that does the work on a device
// is not on these machines): only the members the messaging SDK calls. See GeofencingClient.
package com.google.android.gms.location;

/** A circular region that the device's location enters or leaves. */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** A mask of GEOFENCE_TRANSITION_ENTER and GEOFENCE_TRANSITION_EXIT. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Fences here never expire; the value is accepted as given. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /** Transitions are reported on the location fix that crosses the circle; accepted as given. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Geofence build() {
            // Play services also refuses a builder whose expiration duration was never set; this
            // stub builds it.
            if (requestId == null || transitionTypes == 0 || radius <= 0)
                throw new IllegalArgumentException("A geofence needs a request id, transition types and a radius");
            return new CircularFence(requestId, transitionTypes, latitude, longitude, radius);
        }
    }
}

/** What Geofence.Builder builds: the circle and the transitions it reports. */
final class CircularFence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;

    CircularFence(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(android.location.Location location) {
        float[] distance = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }
}
