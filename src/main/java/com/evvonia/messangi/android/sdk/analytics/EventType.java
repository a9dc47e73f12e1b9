/*
 * Names the event types sent to analytics; MessangiAnalytics sends a constant's name as the
 * eventtype value.
 */
package com.evvonia.messangi.android.sdk.analytics;

public enum EventType {
    INIT,
    ERROR,
    PUSHRECEIVED,
    SUBSCRIBED_WORKSPACE,
    UNSUBSCRIBED_WORKSPACE,
    SYNC_GEOFENCE,
    GEOFENCE_ENTER,
    GEOFENCE_ENTER_EXTRA_INFO,
    GEOFENCE_EXIT,
    GEOFENCE_EXIT_EXTRA_INFO,
    WIFI_BEACON_CONNECT,
    WIFI_BEACON_DISCONNECT,
    BEACON_ENTER,
    BEACON_EXIT,
    PUSH_TOKEN_REGISTERED,
    TRACKING_USER;
}
