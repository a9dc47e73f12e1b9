/*
 * Collects analytics events for beacons that belong to the account and uploads them to the cloud
 * in batches. generateEvent accepts an event only once fetchOwnedDevicesIfEnabled has loaded the
 * owned-beacon set; until then events are dropped and the fetch is started. Accepted events go
 * into a shared synchronized list. postEvents sends up to 100 of the newest events when no upload
 * is in flight and the event flow has paused or the buffer is full. Events are removed from the
 * buffer after a successful upload, and a large buffer is cleared after a failed one. A single
 * shared instance holds all of this state.
 */
package com.estimote.sdk.cloud.internal;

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
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.analytics.Event;
import com.estimote.sdk.cloud.model.analytics.EventType;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.EstimoteBeacons;
import com.estimote.sdk.internal.utils.L;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsManager {

  /**
   * Caps the size of each upload batch, and is also the buffer size that triggers an upload early.
   */
  private static final int MAX_EVENT_COUNT_PER_REQUEST = 100;
  /**
   * When an upload fails and the buffer holds at least this many events, the whole buffer is
   * dropped.
   */
  private static final int MAX_EVENT_BUFFER_SIZE = 500;
  /**
   * 20 seconds, or 20,000 ms, measured between one accepted event and the next.
   */
  private static final long CLOUD_UPDATE_PERIOD = TimeUnit.SECONDS.toMillis(20);

  private static AnalyticsManager INSTANCE;
  private Context appContext;

  private final List<Event> eventList;
  private long lastEventTimestamp;
  private final String androidDeviceId;
  private Set<Beacon> ownedDevices;
  private final LocationManager locationManager;
  private final Criteria locationCriteria;
  private boolean fetchingOwnedDevicesInProgress;

  private AtomicInteger requestsInProgress;

  /**
   * Lazily builds one shared instance with the application context, so it keeps no reference to
   * the caller's activity or service context.
   */
  public static AnalyticsManager getInstance(Context context) {
    if (INSTANCE == null) {
      synchronized (AnalyticsManager.class) {
        if (INSTANCE == null) {
          INSTANCE = new AnalyticsManager(context.getApplicationContext());
        }
      }
    }
    return INSTANCE;
  }

  private AnalyticsManager(Context context) {
    this.appContext = context;
    this.eventList = Collections.synchronizedList(new LinkedList<Event>());
    this.lastEventTimestamp = 0L;
    this.androidDeviceId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    requestsInProgress = new AtomicInteger(0);

    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.locationCriteria = new Criteria();
    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
  }

  public void generateEvent(Beacon beacon, EventType eventType) {
    Preconditions.checkNotNull(beacon);
    Preconditions.checkNotNull(eventType);

    // An event is dropped while the fetch runs, before the first fetch succeeds, or for a beacon
    // outside the owned set.
    if (fetchingOwnedDevicesInProgress || ownedDevices == null
        || !ownedDevices.contains(beacon)) {
      // owned devices are being fetched || owned devices are not fetched yet || beacon is not in owned devices set

      if (ownedDevices == null && !fetchingOwnedDevicesInProgress) {
        // Starts the first fetch with no callback, so the current event is still dropped and only
        // later events can pass.
        fetchOwnedDevicesIfEnabled(null);
      }
      return;
    } else if (beacon.getProximityUUID().equals(EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID)) {
      // don't send analytics for beacons with the default Estimote proximity UUID
      return;
    }

    synchronized (eventList) {
      eventList.add(createEvent(beacon, eventType));
    }

    // trigger analytics cloud update
    if (requestsInProgress.get() == 0
        && lastEventTimestamp != 0L
        && (System.currentTimeMillis() - lastEventTimestamp > CLOUD_UPDATE_PERIOD || eventList.size() >= MAX_EVENT_COUNT_PER_REQUEST)) {
      postEvents();
    }

    // Updated after the check, so the elapsed time is always compared with the previous event
    // rather than the last upload.
    lastEventTimestamp = System.currentTimeMillis();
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
    event.timestamp = System.currentTimeMillis();
    event.foreground = isAppInForeground(appContext);
    // Region is written as proximityUUID:major:minor.
    event.region = beacon.getProximityUUID() + ":" + beacon.getMajor() + ":"
        + beacon.getMinor();
    event.gpsLocation = getUserLocation();
    event.deviceId = this.androidDeviceId;
    event.eventType = eventType;
    return event;
  }

  private boolean isAppInForeground(Context context) {
    return SystemRequirementsHelper.isForegroundApp(context);
  }

  /**
   * Returns null when GPS analytics are off, there is no location service, no enabled provider, or
   * no cached fix. It reads only the last known location and never asks for a new fix.
   */
  private Event.GpsLocation getUserLocation() {
    if (!EstimoteSDK.isGpsPositionAnalyticsEnabled() || this.locationManager == null) {
      return null;
    }
    String bestProvider = this.locationManager.getBestProvider(this.locationCriteria, true);
    if (bestProvider != null) {
      Location l = this.locationManager.getLastKnownLocation(bestProvider);
      if (l != null) {
        return new Event.GpsLocation(l.getLatitude(), l.getLongitude());
      }
    }
    return null;
  }

  private void postEvents() {
    requestsInProgress.incrementAndGet();
    // Example: with 130 buffered, eventsCount is 100 and the slice covers indices 30 to 129, the
    // newest 100. The 30 older events stay for a later upload. The copy keeps the sent batch fixed
    // while the buffer changes.
    final int eventsCount = Math.min(MAX_EVENT_COUNT_PER_REQUEST, eventList.size());
    final List<Event> subList = new LinkedList<Event>(eventList.subList(eventList.size()
        - eventsCount, eventList.size()));
    InternalEstimoteCloud.getInstance().postAnalyticsEvents(subList, new CloudCallback<Void>() {
      @Override
      public void success(Void aVoid) {
        L.d("Sent " + eventsCount + " events for analytics.");
        synchronized (eventList) {
          // Removes only the sent events, so events added during the request stay buffered.
          eventList.removeAll(subList);
        }
        requestsInProgress.decrementAndGet();
      }

      @Override
      public void failure(EstimoteServerException serverException) {
        // Below 500 events the buffer is kept, and the next trigger tries again.
        if (eventList.size() >= MAX_EVENT_BUFFER_SIZE) {
          synchronized (eventList) {
            eventList.clear();
            L.d("Cannot send Estimote analytics. Dropping cached data.");
          }
        }
        requestsInProgress.decrementAndGet();
      }
    });
  }

  public void fetchOwnedDevicesIfEnabled(final CloudCallback<Void> callback) {
    // Fetches only when both ranging and monitoring analytics are enabled.
    if (!EstimoteSDK.isRangingAnalyticsEnabled() || !EstimoteSDK.isMonitoringAnalyticsEnabled()) {
      return;
    } else if (this.fetchingOwnedDevicesInProgress) {
      return;
    }
    this.fetchingOwnedDevicesInProgress = true;
    InternalEstimoteCloud.getInstance().getBeacons(new CloudCallback<List<BeaconInfo>>() {
      @Override
      public void success(List<BeaconInfo> beaconInfos) {
        // Replaces the whole set on each success. Major and minor come from the cloud data, so
        // matching in generateEvent depends on Beacon equality against scanned beacons.
        ownedDevices = Collections.synchronizedSet(new HashSet<Beacon>());
        for (BeaconInfo b : beaconInfos) {
          ownedDevices.add(new Beacon(b.uuid, b.macAddress, b.major, b.minor, 0, 0));
        }
        fetchingOwnedDevicesInProgress = false;
        if (callback != null)
          callback.success(null);
      }

      @Override
      public void failure(EstimoteServerException serverException) {
        // Clearing the flag lets the next null-set event in generateEvent start a new fetch.
        fetchingOwnedDevicesInProgress = false;
        L.e("Unable to obtain owned devices for Analytics", serverException);
        if (callback != null)
          callback.failure(serverException);
      }
    });
  }

  public EventType eventTypeForProximity(Utils.Proximity proximity) {
    switch (proximity) {
      case IMMEDIATE:
        return EventType.IMMEDIATE;
      case NEAR:
        return EventType.NEAR;
      case FAR:
        return EventType.FAR;
      case UNKNOWN:
        return EventType.UNKNOWN;
      // Any proximity not listed above also maps to UNKNOWN.
      default:
        return EventType.UNKNOWN;
    }
  }

}
