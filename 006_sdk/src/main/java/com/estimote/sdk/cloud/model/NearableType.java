/*
 * Enumerates nearable kinds, each paired with a text label that toString returns. fromString maps
 * a label back to its constant, so the labels act as the wire form.
 */
package com.estimote.sdk.cloud.model;

import com.estimote.sdk.internal.Preconditions;

public enum NearableType {
  ALL("All"),
  DOG("Dog"),
  CAR("Car"),
  FRIDGE("Fridge"),
  BAG("Bag"),
  BIKE("Bike"),
  CHAIR("Chair"),
  BED("Bed"),
  DOOR("Door"),
  SHOE("Shoe"),
  GENERIC("Generic"),
  UNKNOWN("Unknown");

  public final String text;

  NearableType(String text) {
    this.text = text;
  }

  /**
   * Matching is exact and case-sensitive. "Dog" gives DOG, while "dog" or any unlisted text gives
   * UNKNOWN. A null argument is rejected by the precondition.
   */
  public static NearableType fromString(String typeString) {
    Preconditions.checkNotNull(typeString, "typeString == null");
    for (NearableType type : values()) {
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
}
