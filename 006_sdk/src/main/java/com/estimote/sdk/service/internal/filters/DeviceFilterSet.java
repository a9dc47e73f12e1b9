/*
 * Plain data holder with public fields: five on/off filter flags, an estimoteBeaconsOnly switch
 * and a list of Region objects, with no behavior of its own.
 */
package com.estimote.sdk.service.internal.filters;

import com.estimote.sdk.Region;

import java.util.List;

public class DeviceFilterSet {

    public boolean filterEstimoteService;
    public boolean filterEddystone;
    public boolean filterNearables;
    public boolean filterLocation;
    public boolean filterTelemetry;

    public boolean estimoteBeaconsOnly;
    public List<Region> regions;

}
