// Stand-in for Google Play services location: only the members the messaging SDK calls. See GeofencingClient.
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    /** Location is off, or the app may not read it: fences are not followed. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        return statusCode == GEOFENCE_NOT_AVAILABLE ? "GEOFENCE_NOT_AVAILABLE" : "unknown status code: " + statusCode;
    }
}
