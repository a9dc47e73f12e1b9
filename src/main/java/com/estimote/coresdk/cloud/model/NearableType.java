package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * NearableType describes main use case of your Nearable device.
 */
public enum NearableType {
  /** Used to specify that you want to get all of the available nearable types. */
  ALL("All"),
  /** Use for beacons attached to dogs and other animals. */
  DOG("Dog"),
  /** Use for beacons attached to cars. */
  CAR("Car"),
  /** Use for beacons attached to fridges. */
  FRIDGE("Fridge"),
  /** Use for beacons attached to bags. */
  BAG("Bag"),
  /** Use for beacons attached to bikes. */
  BIKE("Bike"),
  /** Use for beacons attached to chairs. */
  CHAIR("Chair"),
  /** Use for beacons attached to beds. */
  BED("Bed"),
  /** Use for beacons attached to doors. */
  DOOR("Door"),
  /** Use for beacons attached to shoes.*/
  SHOE("Shoe"),
  /** Use for all beacons, which do not fit any previous category.*/
  GENERIC("Generic"),
  /** This Nearable type is used as a fallback for unknown values. */
  UNKNOWN("Unknown");

  public final String text;

  NearableType(String text) {
    this.text = text;
  }

  /**
   * Matching is exact and case-sensitive against text, so "dog" maps to UNKNOWN, not DOG; null
   * throws via the precondition.
   */
  public static NearableType fromString(String typeString) {
    Preconditions.checkNotNull(typeString, "typeString == null");
    for (NearableType type : NearableType.values()) {
      if (typeString.equals(type.text)) {
        return type;
      }
    }
    // Any string with no match falls back to UNKNOWN instead of throwing.
    return UNKNOWN;
  }

  /**
   * Returns human readable string representation of the type.
   */
  @Override
  public String toString() {
    return text;
  }
}
