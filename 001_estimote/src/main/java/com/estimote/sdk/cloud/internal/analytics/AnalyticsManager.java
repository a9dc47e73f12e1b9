/*
 * Records beacon proximity events in a repository and uploads them to the cloud in batches. An
 * event is kept only for a beacon in the owned set that the cloud returns. The first call made
 * before that set exists starts the fetch and drops its own event. When the repository holds at
 * least a batch of events and no upload is running, the oldest batch is posted. On success, stored
 * rows up to that batch's last timestamp are deleted; on failure they stay for the next batch.
 */
package com.estimote.sdk.cloud.internal.analytics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.SystemRequirementsHelper;
import com.estimote.sdk.Utils;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.analytics.Event;
import com.estimote.sdk.cloud.model.analytics.EventType;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.EstimoteBeacons;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.internal.utils.SystemTime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsManager {

	/**
	 * Created lazily by getInstance and then shared by every caller in the process.
	 */
	private static AnalyticsManager INSTANCE = null;
	private static final int MAX_EVENT_COUNT_PER_REQUEST = 100;
	private EventRepository eventRepository;
	private int maxEventCountPerRequest = MAX_EVENT_COUNT_PER_REQUEST;
	private final String androidDeviceId;
	private final InternalEstimoteCloud estimoteCloud;
	private final SystemTime systemTime;
	private Set<Beacon> ownedDevices;
	/**
	 * Set just before each upload and used by onEventsPostSuccess to decide which stored rows the
	 * cloud has received.
	 */
	long lastPostedEventTimestamp;
	private Context appContext;
	/**
	 * Counts uploads that have started but not yet reported back; generateEvent starts a new
	 * upload only while this is 0.
	 */
	private AtomicInteger requestsInProgress;
	private final LocationManager locationManager;
	private final Criteria locationCriteria;
	/**
	 * True from the start of the owned-device fetch until its callback runs; while true,
	 * generateEvent drops events.
	 */
	private boolean fetchingOwnedDevicesInProgress;

	public static AnalyticsManager getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (AnalyticsManager.class) {
				// The application context is stored, so a short-lived context passed in is not
				// held by the singleton.
				INSTANCE = new AnalyticsManager(context.getApplicationContext(),
					InternalEstimoteCloud.getInstance(),
					new SqliteEventRepository(context.getApplicationContext()),
					new SystemTime());
			}
		}
		return INSTANCE;
	}

	AnalyticsManager(Context context,
					 InternalEstimoteCloud estimoteCloud,
					 EventRepository eventRepository,
					 SystemTime systemTime) {
		this.appContext = context;
		// Every event this instance creates carries this same Secure.ANDROID_ID value as its
		// device id.
		androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		requestsInProgress = new AtomicInteger(0);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationCriteria = new Criteria();
		// Coarse accuracy lets getBestProvider pick a network provider as well as GPS.
		locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		this.eventRepository = eventRepository;
		this.estimoteCloud = estimoteCloud;
		this.systemTime = systemTime;
	}

	public void generateEvent(Beacon beacon, EventType eventType) {
		Preconditions.checkNotNull(beacon);
		Preconditions.checkNotNull(eventType);
		if (fetchingOwnedDevicesInProgress) {
			return;
		}
		// A null set means the owned devices have never been loaded, so this event is dropped
		// while the fetch is tried.
		if (ownedDevices == null) {
			fetchOwnedDevicesIfEnabled();
			return;
		}
		if (ownedDevices.contains(beacon) == false) {
			return;
		}
		// Beacons that use the shared Estimote default UUID are never recorded, even when owned.
		if (beacon.getProximityUUID().equals(EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID)) {
			return;
		}
		eventRepository.save(createEvent(beacon, eventType));
		// With the default batch of 100, the 100th stored event triggers an upload; later events
		// keep waiting while requestsInProgress is above 0.
		if (requestsInProgress.get() == 0 && eventRepository.size() >= getMaxEventCountPerRequest()) {
			postEventsToCloud();
		}
	}

	public void generateEvent(Beacon beacon, Utils.Proximity proximity) {
		generateEvent(beacon, eventTypeForProximity(proximity));
	}

	public void generateEvents(Collection<Beacon> beacons, EventType eventType) {
		Preconditions.checkNotNull(beacons);
		for (Beacon b : beacons) {
			generateEvent(b, eventType);
		}
	}

	private Event createEvent(Beacon beacon, EventType eventType) {
		Event event = new Event();
		event.timestamp = systemTime.getCurrentEpochTime();
		event.foreground = isAppInForeground(appContext);
		// Builds the region as UUID, major and minor joined by colons; for example, major 10 and
		// minor 20 give the UUID followed by ":10:20".
		event.region = beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
		event.gpsLocation = getUserLocation();
		event.deviceId = androidDeviceId;
		event.eventType = eventType;
		return event;
	}

	private boolean isAppInForeground(Context context) {
		return SystemRequirementsHelper.isForegroundApp(context);
	}

	/**
	 * Returns null when GPS analytics is off, when there is no location service or enabled
	 * provider, or when the provider has no cached fix. It never asks for a fresh fix.
	 */
	private Event.GpsLocation getUserLocation() {
		if (EstimoteSDK.isGpsPositionAnalyticsEnabled()) {
			if (locationManager != null) {
				final String provider = locationManager.getBestProvider(locationCriteria, true);
				if (provider != null) {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null) {
						return new Event.GpsLocation(l.getLatitude(), l.getLongitude());
					}
				}
			}
		}
		return null;
	}

	private void postEventsToCloud() {
		// Incremented before the repository is read, so another generateEvent sees an upload in
		// flight and does not start a second one.
		requestsInProgress.incrementAndGet();
		final EventsList eventsList = eventsToPost();
		lastPostedEventTimestamp = eventsList.getTimestampOfLastEvent();
		estimoteCloud.postAnalyticsEvents(eventsList.getAll(), new CloudCallback<Void>() {
			@Override
			public void success(Void aVoid) {
				onEventsPostSuccess(eventsList.getAll());
			}

			@Override
			public void failure(EstimoteServerException serverException) {
				onEventsPostFailure();
			}
		});
	}

	void onEventsPostFailure() {
		requestsInProgress.decrementAndGet();
	}

	void onEventsPostSuccess(List<Event> subList) {
		// Deletes every row whose timestamp is at or below the last timestamp posted, not only the
		// rows in the list passed in.
		eventRepository.deleteAllBefore(lastPostedEventTimestamp);
		L.d("Sent " + subList.size() + " events for analytics.");
		requestsInProgress.decrementAndGet();
	}

	private EventsList eventsToPost() {
		return new EventsList(eventRepository.findOldest(getMaxEventCountPerRequest()));
	}

	private int getMaxEventCountPerRequest() {
		return maxEventCountPerRequest;
	}

	public void fetchOwnedDevicesIfEnabled() {
		fetchOwnedDevicesIfEnabled(null);
	}

	/**
	 * Does nothing unless both ranging and monitoring analytics are enabled; in that case the
	 * callback is never called. A fetch already running also returns without calling the callback.
	 */
	public void fetchOwnedDevicesIfEnabled(final CloudCallback<Void> callback) {
		if (EstimoteSDK.isRangingAnalyticsEnabled() && EstimoteSDK.isMonitoringAnalyticsEnabled()) {
			if (fetchingOwnedDevicesInProgress) {
				return;
			}
			fetchingOwnedDevicesInProgress = true;
			estimoteCloud.getBeacons(new CloudCallback<List<BeaconInfo>>() {
				@Override
				public void success(List<BeaconInfo> beaconInfos) {
					// Replaces the whole set with a synchronized set on each successful fetch.
					// Each BeaconInfo becomes a Beacon, with 0 for the last two constructor
					// arguments.
					ownedDevices = Collections.synchronizedSet(new HashSet<Beacon>());
					for (BeaconInfo b : beaconInfos) {
						ownedDevices.add(new Beacon(b.uuid, b.macAddress, b.major, b.minor, 0, 0));
					}
					fetchingOwnedDevicesInProgress = false;
					if (callback != null) {
						callback.success(null);
					}
				}

				@Override
				public void failure(EstimoteServerException e) {
					fetchingOwnedDevicesInProgress = false;
					L.e("Unable to obtain owned devices for Analytics", e);
					if (callback != null) {
						callback.failure(e);
					}
				}
			});
		}
	}

	/**
	 * Any proximity other than IMMEDIATE, NEAR or FAR maps to UNKNOWN. A null proximity throws
	 * NullPointerException from the switch.
	 */
	public EventType eventTypeForProximity(Utils.Proximity proximity) {
		switch (proximity) {
			case IMMEDIATE:
				return EventType.IMMEDIATE;
			case NEAR:
				return EventType.NEAR;
			case FAR:
				return EventType.FAR;
			default:
				return EventType.UNKNOWN;
		}
	}

	void setMaxEventCountPerRequest(int maxEventCountPerRequest) {
		this.maxEventCountPerRequest = maxEventCountPerRequest;
	}

	/**
	 * Once a non-null set is supplied, generateEvent stops asking the cloud, because it fetches
	 * only while the set is null.
	 */
	void setOwnedDevices(Set<Beacon> ownedDevices) {
		this.ownedDevices = ownedDevices;
	}
}
