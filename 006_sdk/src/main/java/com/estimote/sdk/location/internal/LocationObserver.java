/*
 * Tracks which scans are active by their identifiers and turns each scan result into its location
 * packets, sorted from strongest to weakest signal. isObserving and isRanging both report whether
 * any scan identifier is still registered.
 */
package com.estimote.sdk.location.internal;

import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.location.EstimoteLocation;
import com.estimote.sdk.service.internal.BeaconScanner;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationObserver {

  /**
   * This is a set, so starting the same scan id twice and stopping it once leaves no entry.
   */
  private final Set<String> scanIdentifiers = new HashSet<String>();

  private static final Comparator<EstimoteLocation> RSSI_COMPARATOR = new Comparator<EstimoteLocation>() {
    @Override
    public int compare(EstimoteLocation lhs, EstimoteLocation rhs) {
      // Orders by descending RSSI, so -50 sorts before -70 and the strongest signal comes first.
      return rhs.rssi < lhs.rssi ? -1 : rhs.rssi == lhs.rssi ? 0 : 1;
    }
  };

  public void scanStart(String scanId) {
    scanIdentifiers.add(scanId);
  }

  public void scanStop(String scanId) {
    scanIdentifiers.remove(scanId);
  }

  public boolean isObserving() {
    return !scanIdentifiers.isEmpty();
  }

  public boolean isRanging() { return !scanIdentifiers.isEmpty(); }

  public List<EstimoteLocation> process(final BeaconScanner.SingleScan singleScan) {
    List<EstimoteLocation> proximities = singleScan.getBeaconsOfType(PacketType.LOCATION);
    // Sorts the list returned by the scan in place and returns that same list.
    Collections.sort(proximities, RSSI_COMPARATOR);
    return proximities;
  }


}
