/*
 * Collects sightings of beacons, Eddystone packets and nearables and turns them into snapshots,
 * one per scan cycle. Each found call keys the device by its packet type plus MAC address or
 * identifier. It then overwrites that key's single Observation with the latest object and
 * timestamp. newCycle removes stale entries and groups the survivors by packet type into a
 * SingleScan. The observations map is the state that found, newCycle and clear all share.
 */
package com.estimote.sdk.service.internal;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.eddystone.Eddystone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Performs beacon/nearable detection. It remembers information from previous scan
 * as long as they are not too old.
 */
public class BeaconScanner {

	/**
	 * A non-telemetry sighting at 1000 ms survives newCycle(11000), since 10000 is not greater
	 * than 10000, and is removed at 11001.
	 */
	private static final long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(10);
	private static final long TELEMETRY_EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(100);

	/**
	 * Encapsulates last found beacons.
	 */
	public static class SingleScan {
		/**
		 * A scan built from observations has a list for every PacketType, which may be empty.
		 */
		public final Map<PacketType, List> beacons;

		public SingleScan(ConcurrentHashMap<String, Observation> observations) {
			beacons = new HashMap<PacketType, List>();
			for (PacketType packetType : PacketType.values()) {
				beacons.put(packetType, new ArrayList<>());
			}

			for (Observation observation : observations.values()) {
				beacons.get(observation.packetType).add(observation.observedBeacon);
			}
		}

		/**
		 * Stores the given map as it is, so getBeaconsOfType returns null for any type this map
		 * lacks.
		 */
		public SingleScan(Map<PacketType, List> beacons) {
			this.beacons = beacons;
		}

		/**
		 * The cast is unchecked; the caller's T must match the objects stored for that packet
		 * type.
		 */
		public <T> List<T> getBeaconsOfType(PacketType packetType) {
			return (List<T>) beacons.get(packetType);
		}
	}

	/**
	 * An information about single observed beacon.
	 */
	private static class Observation {
		Object observedBeacon;
		Long lastSeenMillis;
		PacketType packetType;

		void update(Object observedBeacon, PacketType packetType, long nowMillis) {
			this.observedBeacon = observedBeacon;
			this.packetType = packetType;
			lastSeenMillis = nowMillis;
		}

		public boolean isTelemetry() {
			return packetType == PacketType.EDDYSTONE_TELEMETRY;
		}
	}

	private final ConcurrentHashMap<String, Observation> observations = new ConcurrentHashMap<>();

	public void found(Beacon beacon, long nowMillis) {
		findObservation(key(beacon))
			.update(beacon, PacketType.ESTIMOTE_DEFAULT, nowMillis);
	}

	public void found(Eddystone eddystone, long nowMillis) {

		// Whether telemetry is present decides both the packet type and the key. One MAC can
		// therefore hold a UID entry and a telemetry entry at once.
		if (eddystone.telemetry == null) {
			findObservation(key(eddystone)).update(eddystone, PacketType.EDDYSTONE_UID, nowMillis);
		} else {
			findObservation(key(eddystone)).update(eddystone, PacketType.EDDYSTONE_TELEMETRY, nowMillis);
		}

	}

	public void found(Nearable nearable, long nowMillis) {
		findObservation(key(nearable))
			.update(nearable, PacketType.NEARABLE, nowMillis);
	}

	public SingleScan newCycle(long nowMillis) {
		Iterator<Map.Entry<String, Observation>> iterator = observations.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Observation> entry = iterator.next();
			Observation observation = entry.getValue();

			// Telemetry entries get the 100 s window, and continue skips the non-telemetry test
			// for an entry already removed.
			if (observation.isTelemetry() && isTelemetryExpired(nowMillis, observation)) {
				iterator.remove();
				continue;
			}

			if (!observation.isTelemetry() && isBeaconExpired(nowMillis, observation)) {
				iterator.remove();
			}
		}
		// Built after pruning, so the snapshot holds only entries still within their window.
		return new SingleScan(observations);
	}

	public void clear() {
		observations.clear();
	}

	/**
	 * Reuses the existing Observation, so repeated sightings of one key replace its data rather
	 * than add entries.
	 */
	private Observation findObservation(String key) {
		Observation observation = observations.get(key);
		if (observation == null) {
			observation = new Observation();
			observations.put(key, observation);
		}
		return observation;
	}

	private String key(Beacon beacon) {
		// The type-name prefix keeps keys apart for different packet types that share a MAC
		// address.
		return String.format("%s-%s", PacketType.ESTIMOTE_DEFAULT.name(), beacon.getMacAddress());
	}

	private String key(Eddystone eddystone) {
		return eddystone.telemetry == null ?
			String.format("%s-%s", PacketType.EDDYSTONE_UID.name(), eddystone.macAddress) :
			String.format("%s-%s", PacketType.EDDYSTONE_TELEMETRY.name(), eddystone.macAddress);
	}

	private String key(Nearable nearable) {
		return String.format("%s-%s", PacketType.NEARABLE.name(), nearable.identifier);
	}

	private boolean isBeaconExpired(long nowMillis, Observation observation) {
		return nowMillis - observation.lastSeenMillis > EXPIRATION_MILLIS;
	}

	private boolean isTelemetryExpired(long nowMillis, Observation observation) {
		return nowMillis - observation.lastSeenMillis > TELEMETRY_EXPIRATION_MILLIS;
	}
}
