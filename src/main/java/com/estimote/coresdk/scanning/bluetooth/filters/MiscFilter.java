/*
 * Filter kinds not tied to a packet type or region; FilterFactoryImpl maps each to a filter.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

enum MiscFilter {
    ALL_ESTIMOTE_BEACONS,
    ALL_ESTIMOTE_SERVICES
}
