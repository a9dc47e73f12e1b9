/*
 * Holds a batch of events that is expected to be in ascending timestamp order, so that the last
 * element carries the batch's newest timestamp.
 */
package com.estimote.coresdk.observation.internal.analytics;

import com.estimote.coresdk.cloud.model.Event;

import java.util.List;

class EventsList {

    private final List<Event> events;

    public EventsList(List<Event> events) {
        this.events = events;
    }

    /**
     * The list must not be empty; on an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    long getTimestampOfLastEvent() {
        return events.get(events.size() - 1).timestamp;
    }

    public List<Event> getAll() {
        return events;
    }
}
