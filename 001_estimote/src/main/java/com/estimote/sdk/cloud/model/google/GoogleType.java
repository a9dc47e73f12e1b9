/*
 * Names the beacon identifier formats with the text used for each in JSON, and maps text back to a
 * format.
 */
package com.estimote.sdk.cloud.model.google;

import com.estimote.sdk.internal.Preconditions;

public enum GoogleType {

  TYPE_UNSPECIFIED("type_unspecified"),
  EDDYSTONE("eddystone"),
  IBEACON("ibeacon"),
  ALTBEACON("altbeacon"),
  EDDYSTONE_EID("eddystone_eid");

  public final String text;

  GoogleType(String text) {
    this.text = text;
  }

  public static GoogleType fromString(String typeString) {
    Preconditions.checkNotNull(typeString, "typeString == null");
    for (GoogleType googleType : GoogleType.values()) {
      // Exact, case-sensitive match: "ibeacon" gives IBEACON, while "iBeacon" or unlisted text
      // falls back to TYPE_UNSPECIFIED.
      if (typeString.equals(googleType.text)) {
        return googleType;
      }
    }
    return TYPE_UNSPECIFIED;
  }

  /**
   * Returning text makes string concatenation produce the JSON form, such as eddystone_eid.
   */
  @Override
  public String toString() {
    return text;
  }
}
