/*
 * Six broadcasting schemes; BeaconInfoSettings parcels them by ordinal, so their order matters.
 */
package com.estimote.coresdk.cloud.model;

public enum BroadcastingScheme {
    ESTIMOTE_DEFAULT,
    EDDYSTONE_UID,
    EDDYSTONE_URL,
    EDDYSTONE_EID,
    CONNECTIVITY,
    NEARABLE
}
