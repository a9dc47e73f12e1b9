/*
 * Storage for events waiting to be posted: save, read the oldest, delete by timestamp, count rows,
 * and cap storage.
 */
package com.estimote.coresdk.observation.internal.analytics;

import com.estimote.coresdk.cloud.model.Event;

import java.util.List;

public interface EventRepository {
    void save(Event event);

    List<Event> findOldest(int count);

    void deleteAllBefore(long timestamp);

    int size();

    void setMaxStoredEvents(int maxStoredEvents);
}
