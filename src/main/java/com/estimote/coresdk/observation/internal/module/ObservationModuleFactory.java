/*
 * Builds the observation module: create returns a new ObservationModuleImpl on each call, wired to
 * the given analytics manager, messenger and clock.
 */
package com.estimote.coresdk.observation.internal.module;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.internal.analytics.AnalyticsManager;
import com.estimote.coresdk.service.BeaconServiceMessenger;

public class ObservationModuleFactory {

    public ObservationModule create(
        final AnalyticsManager analyticsManager,
        final BeaconServiceMessenger messenger,
        final SystemTime systemTime) {

        return new ObservationModuleImpl(analyticsManager, messenger, systemTime);
    }
}
