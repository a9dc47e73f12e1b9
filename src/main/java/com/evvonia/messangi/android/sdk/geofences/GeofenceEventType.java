/*
 * Names the geofence enter and exit events, each with an extra-info variant.
 */
package com.evvonia.messangi.android.sdk.geofences;

public enum GeofenceEventType {

    GEOFENCE_ENTER,
    GEOFENCE_ENTER_EXTRA_INFO,
    GEOFENCE_EXIT,
    GEOFENCE_EXIT_EXTRA_INFO
}
