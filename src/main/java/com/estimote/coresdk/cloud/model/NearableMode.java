package com.estimote.coresdk.cloud.model;

/**
 * Lists all modes that you can use for your Nearable.
 * Nearable advertising mode describes how your Nearable device advertises around.
 */
public enum NearableMode {

  /** Advertises as a Nearable. */
  NEARABLE(0, "NEARABLE"),
  /** Advertises with iBeacon format. */
  IBEACON(1, "IBEACON"),
  /** Advertises with Eddystone-URL format. */
  EDDYSTONE_URL(2, "EDDYSTONE_URL");

  /** Unique id. */
  public final short id;

  /** Nearable advertising mode in human readable form.*/
  public final String text;

  NearableMode(int id, String text) {
    this.text = text;
    // The id is held as a short but serialized as a single byte, so ids must stay within 0..255 to
    // round-trip.
    this.id = (short) id;
  }

  /**
   * Returns a one-byte array holding the id, e.g. EDDYSTONE_URL gives {2}.
   */
  public byte[] toByteArray() {
    return new byte[]{(byte) id};
  }
}
