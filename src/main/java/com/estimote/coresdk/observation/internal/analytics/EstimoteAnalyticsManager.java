/*
 * Records analytics events for the user's owned beacons, buffers them in an EventRepository and
 * posts them to the cloud in batches. generateEvent drops events until the owned-device set has
 * been loaded by fetchOwnedDevicesIfEnabled. After that, for an owned beacon that does not use the
 * default Estimote UUID, it builds an Event with the time, the foreground state, a region string,
 * an optional last known location, the device id and the type, and saves it. When no post is in
 * flight and the stored count reaches the batch size, postEventsToCloud sends the oldest batch. On
 * success the sent rows are deleted; on either outcome the in-flight counter goes back down.
 */
package com.estimote.coresdk.observation.internal.analytics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.common.requirements.SystemRequirementsHelper;
import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class EstimoteAnalyticsManager implements AnalyticsManager {

    /**
     * Serves both as the stored-count threshold that starts a post and as the number of events
     * sent per post.
     */
    private static final int MAX_EVENT_COUNT_PER_REQUEST = 100;
    private static EstimoteAnalyticsManager INSTANCE;
    private final InternalEstimoteCloud estimoteCloud;
    /**
     * Stays null until the first successful fetch. While it is null, each event starts a fetch and
     * is then dropped.
     */
    private Set<Beacon> ownedDevices;
    private LocationManager locationManager;
    private Criteria locationCriteria;
    private int maxEventCountPerRequest = MAX_EVENT_COUNT_PER_REQUEST;
    private boolean fetchingOwnedDevicesInProgress;
    /**
     * Counts posts still waiting for a cloud result; a new post starts only when the count is
     * zero.
     */
    private AtomicInteger requestsInProgress;
    private final String androidDeviceId;
    private Context appContext;
    private EventRepository eventRepository;
    /**
     * Newest timestamp in the batch being posted, set before the request and read by
     * onEventsPostSuccess to choose which rows to delete.
     */
    long lastPostedEventTimestamp;
    private final SystemTime systemTime;

    /**
     * The first call builds the instance from the application context, the cloud singleton, a
     * SQLite repository and the system clock. Later calls return that instance and ignore their
     * context argument.
     */
    static EstimoteAnalyticsManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (EstimoteAnalyticsManager.class) {
                INSTANCE = new EstimoteAnalyticsManager(
                        context.getApplicationContext(),
                        InternalEstimoteCloud.getInstance(),
                        new SqliteEventRepository(context.getApplicationContext()),
                        new SystemTime());
            }
        }
        return INSTANCE;
    }

    EstimoteAnalyticsManager(
            Context context,
            InternalEstimoteCloud estimoteCloud,
            EventRepository eventRepository,
            SystemTime systemTime) {

        this.appContext = context;
        // Read once, then stamped on every event this instance creates.
        androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        requestsInProgress = new AtomicInteger(0);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationCriteria = new Criteria();
        // Coarse accuracy is the criterion getUserLocation uses to choose a location provider.
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        this.eventRepository = eventRepository;
        this.estimoteCloud = estimoteCloud;
        this.systemTime = systemTime;
    }

    @Override
    public void generateEvent(Beacon beacon, EventType type) {
        Preconditions.checkNotNull(beacon);
        Preconditions.checkNotNull(type);

        // Checks run in order: fetch in flight, set not loaded yet, beacon not owned, default
        // Estimote UUID. Any match drops the event without saving it.
        if (fetchingOwnedDevicesInProgress) {
            return;
        }
        if (ownedDevices == null) {
            fetchOwnedDevicesIfEnabled();
            return;
        }
        if (!ownedDevices.contains(beacon)) {
            return;
        }
        if (beacon.getProximityUUID().equals(EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID)) {
            return;
        }

        eventRepository.save(createEvent(beacon, type));
        // With a batch size of 100, saving the 100th event while no post runs starts one. If a
        // post is running, events keep piling up and a later save after it completes triggers the
        // next post.
        if (requestsInProgress.get() == 0 && eventRepository.size() >= getMaxEventCountPerRequest()) {
            postEventsToCloud();
        }
    }

    @Override
    public void generateEvent(Beacon beacon, Proximity proximity) {
        generateEvent(beacon, eventTypeForProximity(proximity));
    }

    @Override
    public void generateEvents(Collection<Beacon> beacons, EventType eventType) {
        Preconditions.checkNotNull(beacons);

        // Each beacon goes through the full filter in generateEvent on its own, so some may be
        // saved while others are dropped.
        for (Beacon beacon : beacons) {
            generateEvent(beacon, eventType);
        }
    }

    private Event createEvent(Beacon beacon, EventType eventType) {
        Event event = new Event();
        event.timestamp = systemTime.getCurrentEpochTime();
        event.foreground = isAppInForeground(appContext);
        // The region string joins UUID, major and minor with colons, for example "<uuid>:1:2".
        event.region = beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
        event.gpsLocation = getUserLocation();
        event.deviceId = androidDeviceId;
        event.eventType = eventType;

        return event;
    }

    private boolean isAppInForeground(Context context) {
        return SystemRequirementsHelper.isForegroundApp(context);
    }

    private Event.GpsLocation getUserLocation() {
        // No location is attached when GPS analytics is off; otherwise the last known fix of the
        // best enabled provider is used, and no new fix is requested.
        if (!EstimoteSDK.isGpsPositionAnalyticsEnabled() || locationManager == null) {
            return null;
        }
        String provider = locationManager.getBestProvider(locationCriteria, true);
        if (provider != null) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                return new Event.GpsLocation(l.getLatitude(), l.getLongitude());
            }
        }
        return null;
    }

    private void postEventsToCloud() {
        // The counter rises before the batch is read, so saves made during the request cannot
        // start a second post.
        requestsInProgress.incrementAndGet();
        // findOldest returns rows in ascending timestamp order, so the last event of the list
        // holds the newest timestamp of the batch.
        final EventsList eventsList = eventsToPost();
        lastPostedEventTimestamp = eventsList.getTimestampOfLastEvent();
        estimoteCloud.postAnalyticsEvents(eventsList.getAll(), new CloudCallback<Void>() {
            @Override
            public void success(Void v) {
                onEventsPostSuccess(eventsList.getAll());
            }

            @Override
            public void failure(EstimoteCloudException e) {
                onEventsPostFailure();
            }
        });
    }

    /**
     * On failure the rows stay stored, so they go out again in a later batch.
     */
    void onEventsPostFailure() {
        requestsInProgress.decrementAndGet();
    }

    void onEventsPostSuccess(List<Event> eventList) {
        // Removes every stored row whose timestamp is at or below the recorded value: the posted
        // batch plus any other row sharing those timestamps.
        eventRepository.deleteAllBefore(lastPostedEventTimestamp);
        L.d("Sent " + eventList.size() + " events for analytics.");
        requestsInProgress.decrementAndGet();
    }

    private EventsList eventsToPost() {
        return new EventsList(eventRepository.findOldest(getMaxEventCountPerRequest()));
    }

    private int getMaxEventCountPerRequest() {
        return maxEventCountPerRequest;
    }

    /**
     * Overload with no callback, used by generateEvent when the owned set is still null.
     */
    public void fetchOwnedDevicesIfEnabled() {
        fetchOwnedDevicesIfEnabled(null);
    }

    @Override
    public void fetchOwnedDevicesIfEnabled(final CloudCallback<Void> callback) {
        // Fetching happens when ranging or monitoring analytics is enabled, as the service creates
        // the manager. Otherwise ownedDevices stays null and every event is dropped.
        if (!EstimoteSDK.isRangingAnalyticsEnabled() && !EstimoteSDK.isMonitoringAnalyticsEnabled()) {
            return;
        }
        if (fetchingOwnedDevicesInProgress) {
            return;
        }
        // The flag is set before the request so that repeated calls and incoming events are turned
        // away; both callbacks clear it.
        fetchingOwnedDevicesInProgress = true;
        estimoteCloud.getBeacons(new CloudCallback<List<BeaconInfo>>() {
            @Override
            public void success(List<BeaconInfo> beaconsInfo) {
                // Each successful fetch replaces the set with a new synchronized one built from
                // the returned beacon list.
                ownedDevices = Collections.synchronizedSet(new HashSet<Beacon>());
                for (BeaconInfo beaconInfo : beaconsInfo) {
                    ownedDevices.add(
                            new Beacon(
                                    beaconInfo.uuid,
                                    beaconInfo.macAddress,
                                    beaconInfo.major,
                                    beaconInfo.minor,
                                    0,
                                    0));
                }
                fetchingOwnedDevicesInProgress = false;
                if (callback != null) {
                    callback.success(null);
                }
            }

            @Override
            public void failure(EstimoteCloudException e) {
                // A failure leaves ownedDevices as it was; if it is still null, the next event
                // starts a new fetch.
                fetchingOwnedDevicesInProgress = false;
                L.e("Unable to obtain owned devices for Analytics", e);
                if (callback != null) {
                    callback.failure(e);
                }
            }
        });
    }

    @Override
    public EventType eventTypeForProximity(Proximity proximity) {
        // A null proximity makes the switch throw NullPointerException; any constant other than
        // the three listed maps to UNKNOWN.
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

    /**
     * Package-private override of the batch size; it changes both the post threshold and the size
     * of each request.
     */
    void setMaxEventCountPerRequest(int maxEventCountPerRequest) {
        this.maxEventCountPerRequest = maxEventCountPerRequest;
    }

    /**
     * Replaces the owned set directly; passing null makes the next event start a fetch again.
     */
    void setOwnedDevices(Set<Beacon> ownedDevices) {
        this.ownedDevices = ownedDevices;
    }
}
