/*
 * Storage contract for analytics events: save, read the oldest up to a limit, delete by timestamp,
 * count, and cap.
 */
package com.estimote.sdk.cloud.internal.analytics;

import com.estimote.sdk.cloud.model.analytics.Event;

import java.util.List;

public interface EventRepository {

    void save(Event event);

    List<Event> findOldest(int limit);

    void deleteAllBefore(long timestamp);

    int size();

    void setMaxStoredEvents(int maxStoredEvents);
}
