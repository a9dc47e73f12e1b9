/*
 * Wraps one batch of events that is read for a single upload.
 */
package com.estimote.sdk.cloud.internal.analytics;

import com.estimote.sdk.cloud.model.analytics.Event;

import java.util.List;

public class EventsList {

    private final List<Event> events;

    public EventsList(List<Event> events) {
        this.events = events;
    }

    /**
     * Expects a non-empty list. Because findOldest sorts in ascending order, the last element
     * holds the newest timestamp.
     */
    long getTimestampOfLastEvent() {
        return events.get(events.size() - 1).timestamp;
    }

    public List<Event> getAll() {
        return events;
    }
}
