/*
 * Contract for recording analytics events for beacons, singly or for a collection, for mapping a
 * proximity to an event type, and for fetching owned devices with a completion callback.
 */
package com.estimote.coresdk.observation.internal.analytics;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.Collection;

public interface AnalyticsManager {

    void generateEvent(Beacon beacon, EventType type);

    void generateEvent(Beacon beacon, Proximity proximity);

    void generateEvents(Collection<Beacon> beacons, EventType type);

    void fetchOwnedDevicesIfEnabled(CloudCallback<Void> nullCloudCallback);

    EventType eventTypeForProximity(Proximity proximity);
}
