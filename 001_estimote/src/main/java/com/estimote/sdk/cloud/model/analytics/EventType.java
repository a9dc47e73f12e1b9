/*
 * Lists the analytics event kinds with the lowercase text each one stands for in serialized form,
 * and maps text back to a kind.
 */
package com.estimote.sdk.cloud.model.analytics;

import com.estimote.sdk.internal.Preconditions;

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

  public static EventType fromString(String typeString) {
    Preconditions.checkNotNull(typeString, "typeString == null");
    for (EventType type : EventType.values()) {
      // Matching is exact and case-sensitive: "enter" gives ENTER, while "Enter" or any unlisted
      // text falls through to UNKNOWN.
      if (typeString.equals(type.text)) {
        return type;
      }
    }
    return UNKNOWN;
  }

  @Override
  public String toString() {
    return text;
  }

  /**
   * True for IMMEDIATE, NEAR, FAR and also UNKNOWN; only ENTER and EXIT give false.
   */
  public boolean isRangingEvent() {
    return this != ENTER && this != EXIT;
  }
}
