/*
 * Lists the event kinds with the lowercase text each one maps to. toString returns that text, and
 * fromString reads it back.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Event type for sending to backend.
 */
public enum EventType {
    ENTER("enter"),
    EXIT("exit"),
    IMMEDIATE("immediate"),
    NEAR("near"),
    FAR("far"),
    UNKNOWN("unknown");

    public final String text;

    EventType(String text) {
        this.text = text;
    }

    /**
     * Rejects null through Preconditions, then matches the text against each constant,
     * case-sensitively. Any other string, such as "Enter", returns UNKNOWN instead of failing.
     */
    public static EventType fromString(String typeString) {
        Preconditions.checkNotNull(typeString, "typeString == null");

        for (EventType type : EventType.values()) {
            if (typeString.equals(type.text)) {
                return type;
            }
        }
        return EventType.UNKNOWN;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * True for IMMEDIATE, NEAR, FAR and UNKNOWN; only ENTER and EXIT return false.
     */
    public boolean isRangingEvent() {
        return this != ENTER && this != EXIT;
    }
}
