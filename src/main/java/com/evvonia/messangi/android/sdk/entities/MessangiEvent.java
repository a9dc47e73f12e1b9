package com.evvonia.messangi.android.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message as the push service hands it to MessangiEventManager.onEventReceived: who sent it
 * and its data fields ("clientId", "type", "subject", "content").
 */
public class MessangiEvent {

    private final String from;
    private final Map<String, String> data;

    public MessangiEvent(String from, Map<String, String> data) {
        this.from = from;
        // Copied so that later changes to the caller's map do not alter the event. A null map
        // throws NullPointerException.
        this.data = new HashMap<>(data);
    }

    /** The value of a data field, or null when the message has none. */
    public String getData(String key) {
        return data.get(key);
    }

    public String getFrom() {
        return from;
    }

    @Override
    public String toString() {
        return "MessangiEvent{from=" + from + ", data=" + data + "}";
    }
}
