package com.estimote.mgmtsdk.feature.settings.mapping;

/**
 * Firmware or hardware version as major.minor.patch numbers. Devices report strings such as
 * "A3.2.0" (application), "B1.4" (bootloader) or "4.13.2", possibly padded with NUL bytes; the
 * letters in front only tell the kind of image and play no part in the order.
 */
public class Version implements Comparable<Version> {

  public final int major;
  public final int minor;
  public final int patch;

  public Version(int major, int minor) {
    this(major, minor, 0);
  }

  public Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /**
   * Reads the numbers of a version string, skipping the letters in front and anything after the
   * digits of each part. A null string (a version the cloud doesn't know) reads as 0.0.0; a
   * string without digits throws NumberFormatException.
   */
  public static Version fromString(String version) {
    if (version == null) {
      return new Version(0, 0);
    }
    // Everything before the first digit is stripped, then the rest is split on dots. Example:
    // "A3.2.0" gives 3, 2, 0, and "B1.4" gives 1.4.0 because absent parts stay 0.
    String[] parts = version.replaceFirst("^[^0-9]*", "").split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < parts.length && i < numbers.length; i++) {
      // Each part is cut at its first non-digit, so NUL padding after "13" still reads as 13. A
      // part too long for an int throws NumberFormatException.
      String digits = parts[i].replaceFirst("[^0-9].*", "");
      if (digits.isEmpty() && i == 0) {
        throw new NumberFormatException("Not a version: " + version);
      }
      numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
    return new Version(numbers[0], numbers[1], numbers[2]);
  }

  @Override
  public int compareTo(Version other) {
    if (major != other.major) {
      return Integer.compare(major, other.major);
    }
    if (minor != other.minor) {
      return Integer.compare(minor, other.minor);
    }
    return Integer.compare(patch, other.patch);
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
