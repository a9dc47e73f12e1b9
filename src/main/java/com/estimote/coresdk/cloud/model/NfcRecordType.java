package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Lists all possible NFC tag record types that you could use in this SDK.
 */
public enum NfcRecordType {
  /**
   * URI record
   */
  URI("uri"),
  /**
   * Android package record
   */
  ANDROID_PACKAGE("android_package"),
  /**
   * Fallback record type for unknown values
   */
  UNKNOWN("unknown");

  public final String text;

  NfcRecordType(String text) {
    this.text = text;
  }

  /**
   * Unlike NearableType, matching ignores case, so "URI" and "uri" both give URI; null throws via
   * the precondition.
   */
  public static NfcRecordType fromString(String recordString) {
    Preconditions.checkNotNull(recordString, "recordString == null");
    for (NfcRecordType record : NfcRecordType.values()) {
      if (recordString.equalsIgnoreCase(record.text)) {
        return record;
      }
    }
    // Any string with no match falls back to UNKNOWN instead of throwing.
    return UNKNOWN;
  }

  /**
   * Returns human readable string representation of the record type.
   */
  @Override
  public String toString() {
    return text;
  }
}
