package com.evvonia.messangi.android.sdk.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.location.MessangiLocationManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * This class provide Access to Beacon Features
 * Also this class handle State should be available across Workspaces, This Class
 * make use of <a src="https://github.com/AltBeacon/android-beacon-library">Altbeacon Android Beacon Library</a>
 * For a complete documentation please visit <a href="https://altbeacon.github.io/android-beacon-library/">AltBeacon Documentation</a>
 *
 * @see BeaconAPI
 * @see BeaconOptions
 * @see BeaconLocalStoragePF
 * <p>
 * Based on Altbeacon Lib:
 * @see BeaconManager
 * @see BeaconConsumer
 * @see Beacon
 * @see org.altbeacon.beacon.Identifier
 * @see Region
 */
class BeaconController implements BeaconConsumer {

    /**
     * One controller per workspace public key. It is unsynchronized, like the other per-workspace
     * maps.
     */
    private static Map<String, BeaconController> map = new ArrayMap<>();
    /**
     * Shared across all controllers and created on the first getInstances call that builds a
     * controller; setters below assume it is already set.
     */
    private static Preferences storage;
    private final MessangiAnalytics analytics;
    private final BeaconLocalStoragePF database;
    private final BeaconAPI api;
    private final Workspace workspace;
    private BeaconManager beaconManager = null;
    private BeaconOptions options;
    private boolean beaconsSupported = false;
    private boolean beaconReady = false;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * With this Get access to the singleton instance of the BeaconController that is related with the default Workspace
     *
     * @return the singleton instance of BeaconController related with the default workspace
     * @see Workspace
     */
    public static BeaconController getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    /**
     * Get access to the singleton instance of the BeaconController that is related with the given Workspace
     *
     * @param workspaces The requested Workspace
     * @return the singleton instance of BeaconController related with the given Workspace
     */
    public static BeaconController getInstances(Workspace workspaces) {
        // Options are read from resources on every call, but they only take effect when a new
        // controller is created for this workspace.
        return getInstances(workspaces, BeaconOptions.fromResource(MessangiApp.getInstance().getApplicationContext()));
    }

    /**
     * Get access to the singleton instance of the BeaconController that is related with the given Workspace
     *
     * @param workspace The requested Workspace
     * @param options   The Beacon Options
     * @return the singleton instance of BeaconController related with the given Workspace
     */
    public static BeaconController getInstances(Workspace workspace, BeaconOptions options) {
        BeaconController self = map.get(workspace.getPublicKey());
        if (self == null) {
            if(storage == null){
                MessangiApp app = MessangiApp.getInstance();
                storage = Preferences.getInstance(app.getApplicationContext());
            }

            self = new BeaconController(workspace, options);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private BeaconController(Workspace workspace, BeaconOptions options) {
        this.analytics = MessangiAnalytics.getInstances(workspace);
        this.database = BeaconLocalStoragePF.getInstances(workspace);
        this.api = BeaconAPI.getInstances(workspace);
        this.workspace = workspace;
        this.options = options;
        // Initialization runs from the constructor, so creating the controller may already bind to
        // the beacon service.
        initialize(this.options);
    }

    private void initialize(BeaconOptions options) {

        MessangiApp app = MessangiApp.getInstance();
        Context context = app.getApplicationContext();
        this.beaconReady = false;
        try {
            // BLE scanning needs API 18 or higher plus the BLE system feature. Any failure in the
            // check is reported as a crash and treated as unsupported.
            beaconsSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) &&
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            analytics.crashEvent(e);
            beaconsSupported = false;
        }
        /*In any case only can be avalaible when it has the correct API and Bluetooth Adapter BLE */
        if (beaconsSupported && options.isEnable()) {
            // The manager is per application, so all workspaces configure the same manager. The
            // last controller initialized wins for the shared settings.
            beaconManager = BeaconManager.getInstanceForApplication(context);
            if (options.isBeaconUsePowerSaver()) {
                backgroundPowerSaver = new BackgroundPowerSaver(context);
            }

            BeaconManager.setAndroidLScanningDisabled(options.isBeaconDisableAndroidLScanning());

            BeaconManager.setUseTrackingCache(options.isBeaconTrackingCache());

            this.beaconManager.setRegionStatePersistenceEnabled(options.isBeaconStatePersistence());

            BeaconManager.setRegionExitPeriod(options.getBeaconExitPeriod());

            // Scan mode is forced only when automatic switching is disabled; otherwise the library
            // decides.
            if (options.isBeaconDisableAutoBackground()) {
                this.beaconManager.setBackgroundMode(options.isBeaconForceBackground());
            }

            // Scan periods from the options
            this.beaconManager.setForegroundScanPeriod(options.getBeaconForegroundScanPeriod());
            this.beaconManager.setForegroundBetweenScanPeriod(options.getBeaconForegroundBetweenScanPeriod());
            this.beaconManager.setBackgroundScanPeriod(options.getBeaconBackgroundScanPeriod());
            this.beaconManager.setBackgroundBetweenScanPeriod(options.getBeaconBackgroundBetweenScanPeriod());

            // Detect the main Eddystone-UID frame:
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
            // Detect iBeacon frames with a data field:
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            // Detect iBeacon frames:
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

            // Binding is asynchronous; onBeaconServiceConnect sets beaconReady once the service is
            // up. Until then, registering beacons only stores them.
            if (beaconManager.isBound(this)) {
                this.beaconReady = true;
            } else {
                beaconManager.bind(this);
            }
        }
    }

    /**
     * Enable/Disable Beacons/Geofences
     *
     * @param enable true for Enable Beacons, otherwise false
     */
    public void setEnable(boolean enable) {
        MessangiLog.debug("SETTING", "setEnable: " + enable);
        // The options are rebuilt and initialize runs again. Disabling does not unbind or stop
        // monitoring; it only skips setup and makes watchBeacons and onBeaconEvent return early.
        this.options = BeaconOptions.newBuilder(this.options).setEnable(enable).build();
        storage.saveValue("beaconEnable", enable);
        this.initialize(options);
        this.watchBeacons();
    }

    /**
     * Enable the power Saver for Beacons Reduces the number of scans in the background
     * when your app is not in use, and runs them much more frequently when your app is in the foreground.
     *
     * @param enable True for Enable/Disable Power Save Mode
     */
    public void setPowerSaver(boolean enable) {
        MessangiLog.debug("SETTING", "setPowerSaver: " + enable);
        storage.saveValue("beaconUsePowerSaver", enable);
        if (this.beaconManager != null) {
            if (enable) {
                if (this.backgroundPowerSaver == null) {
                    this.backgroundPowerSaver = new BackgroundPowerSaver(this.getApplicationContext());
                }
            } else {
                // Only the reference is dropped here.
                this.backgroundPowerSaver = null;
            }
        }
    }

    /**
     * in Android 5.0+, sometimes the new scanning mechanism will find fewer beacons than the old one.
     * If devices are missing too many beacons, you can re-enable the old scanning behavior with this call.
     *
     * @param enable true to use the new scanner, false to use the old one
     */
    public void useNewBeaconScanner(boolean enable) {
        MessangiLog.debug("SETTING", "useNewBeaconScanner: " + enable);
        // The stored key holds the inverse flag, "disable L scanning", so true here stores false.
        storage.saveValue("beaconDisableAndroidLScanning", !enable);
        BeaconManager.setAndroidLScanningDisabled(!enable);
    }

    /**
     * Use The beacon Cache tracking
     *
     * @param enable use the internal mechanism for tracking
     */
    public void useTrackingCache(boolean enable) {
        MessangiLog.debug("SETTING", "useTrackingCache: " + enable);
        storage.saveValue("beaconTrackingCache", enable);
        BeaconManager.setUseTrackingCache(enable);
    }

    /**
     * Set the time without seeing a beacon before a region exit is reported
     *
     * @param millis the exit period in milliseconds
     */
    public void setRegionExitPeriod(long millis) {
        MessangiLog.debug("SETTING", "setRegionExitPeriod: " + millis);
        storage.saveValue("beaconExitPeriod", millis);
        BeaconManager.setRegionExitPeriod(millis);
    }

    /**
     * Set this property to enable the persistent state for the monitored Regions
     *
     * @param enable True for Enable Persistent State
     */
    public void useRegionStatePersistence(boolean enable) {
        MessangiLog.debug("SETTING", "useRegionStatePersistence: " + enable);
        storage.saveValue("beaconStatePersistence", enable);
        if (this.beaconManager != null) {
            beaconManager.setRegionStatePersistenceEnabled(enable);
        }
    }

    /**
     * Enable or disable the automated change of scan mode between foreground and background.
     * The setting is only stored here.
     *
     * @param enable True for enabled
     */
    public void autoChangeScanMode(boolean enable) {
        MessangiLog.debug("SETTING", "autoChangeScanMode: " + enable);
        // Only stored; the running manager is not changed until initialization reads the option.
        storage.saveValue("beaconDisableAutoBackground", !enable);
    }

    /**
     * Force the scanner into background scan mode.
     */
    public void scanInBackgroundMode() {
        MessangiLog.debug("SETTING", "scanInBackgroundMode: ");
        storage.saveValue("beaconInBackground", true);
        if (this.beaconManager != null) {
            this.beaconManager.setBackgroundMode(true);
        }
    }

    /**
     * Force the scanner into foreground scan mode.
     */
    public void scanInForegroundMode() {
        MessangiLog.debug("SETTING", "scanInForegroundMode: ");
        storage.saveValue("beaconInBackground", false);
        if (this.beaconManager != null) {
            this.beaconManager.setBackgroundMode(false);
        }
    }

    /**
     * Adjust the scan period and the time between scans in foreground scan mode.
     */
    public void setForegroundPeriods(long scanPeriod, long sleepPeriod) {
        MessangiLog.debug("SETTING", "setForegroundPeriods: (" + scanPeriod + "," + sleepPeriod + ")");
        // The foreground keys and the background key "BeaconBackgroundBetweenScanPeriod" start
        // with a capital B, while "beaconBackgroundScanPeriod" does not; readers must use these
        // exact keys.
        storage.saveValue("BeaconForegroundScanPeriod", scanPeriod);
        storage.saveValue("BeaconForegroundBetweenScanPeriod", sleepPeriod);
        if (this.beaconManager != null) {
            this.beaconManager.setForegroundScanPeriod(scanPeriod);
            this.beaconManager.setForegroundBetweenScanPeriod(sleepPeriod);
        }
    }

    /**
     * Adjust the scan period and the time between scans in background scan mode.
     */
    public void setBackgroundPeriods(long scanPeriod, long sleepPeriod) {
        MessangiLog.debug("SETTING", "setBackgroundPeriods: (" + scanPeriod + "," + sleepPeriod + ")");
        storage.saveValue("beaconBackgroundScanPeriod", scanPeriod);
        storage.saveValue("BeaconBackgroundBetweenScanPeriod", sleepPeriod);
        if (this.beaconManager != null) {
            this.beaconManager.setBackgroundScanPeriod(scanPeriod);
            this.beaconManager.setBackgroundBetweenScanPeriod(sleepPeriod);
        }
    }


    /**
     * Performs all the setup needed to start watching all the beacons in the local database.
     */
    public void watchBeacons() {
        // Does nothing until the service is connected, a manager exists and beacons are enabled;
        // onBeaconServiceConnect calls this again later.
        if (!beaconReady || this.beaconManager == null || !options.isEnable()) {
            return;
        }

        MessangiLog.debug("Stating Monitoring Beacons");
        addBeacons(getBeaconList());
        MessangiLog.debug("Total Regions Monitoring: " + beaconManager.getMonitoredRegions().size());
        MessangiLog.debug("Beacon Monitoring Ready");
    }

    /**
     * Register a bunch of beacons for monitoring at the same time.
     *
     * @param beacons the list of beacons &#64;see MessangiBeacon to add
     */
    public synchronized void addBeacons(List<MessangiBeacon> beacons) {
        for (MessangiBeacon b : beacons) {
            addBeacon(b);
        }
    }

    /**
     * Register a specific beacon for monitoring.
     *
     * @param beaconData is expected to have the following format
     *             regionId:uuid:major:minor:manufacturer:distance:eventType:name
     */
    public synchronized void addBeacon(String beaconData) {
        // Requires at least eight colon-separated fields, or indexing throws
        // ArrayIndexOutOfBoundsException. A field that itself contains ':' shifts the rest.
        String[] params = beaconData.split(":");
        MessangiBeacon mBeacon = MessangiBeacon.newBuilder()
                .setPublicKey(workspace.getPublicKey())
                .setRegionId(params[0])
                .setUuid(params[1])
                .setMajor(params[2])
                .setMinor(params[3])
                .setManufacturer(params[4])
                .setDistanceString(params[5])
                .setEventType(params[6])
                .setName(params[7])
                .setType("BEACON")
                .setActivated(true).build();
        addBeacon(mBeacon);
    }

    /**
     * Register a specific beacon for monitoring.
     *
     * @param beacon the beacon to store and monitor
     * @see MessangiBeacon
     */
    public synchronized void addBeacon(MessangiBeacon beacon) {
        // The beacon is always persisted first, even when it cannot be monitored yet, so
        // watchBeacons can pick it up after connecting.
        this.database.add(beacon);
        if (beacon.getType().equalsIgnoreCase("BEACON")) {
            if (!beaconReady || this.beaconManager == null) {
                return;
            }
            try {
                final Beacon beaconR = new Beacon.Builder()
                        .setId1(beacon.getUuid())
                        .setId2(beacon.getMajor())
                        .setId3(beacon.getMinor()).build();
                final Region region = new Region(beacon.getRegionId(),
                        beaconR.getId1(), beaconR.getId2(),
                        beaconR.getId3());

                //Don't monitoringBeaconsInRegion it if it is already being monitoringBeaconsInRegion
                boolean find = false;
                // A region counts as already monitored only when both the unique id and id1 match;
                // major and minor are not compared.
                for (Region sRegion : beaconManager.getMonitoredRegions()) {
                    find = sRegion.getUniqueId().equals(region.getUniqueId());
                    find = find && sRegion.getId1().equals(region.getId1());
                    if (find)
                        break;
                }
                if (!find) {
                    MessangiLog.debug("Monitoring beacon :" + region.toString());
                    beaconManager.startMonitoringBeaconsInRegion(region);
                }
            } catch (Exception e) {
                // Builder or monitoring failures are reported to analytics and swallowed, so one
                // bad beacon does not stop the rest of a batch.
                analytics.crashEvent("Error while registering beacon '"
                        + beacon.getName()
                        + "': " + e.getMessage(), beacon.getName(), e);
            }
        }
    }


    /**
     * Deletes a registered beacon from the monitoring list and the device storage.
     *
     * @param beacon the &#64;see MessangiBeacon to remove
     * @see MessangiBeacon
     */
    public synchronized void deleteBeacon(MessangiBeacon beacon) {
        // Storage removal always happens, even when the service is not ready.
        this.database.delete(beacon.getRegionId());
        if (beacon.getType().equalsIgnoreCase("BEACON")) {
            if (!beaconReady || this.beaconManager == null) {
                return;
            }
            try {
                final Beacon beaconR = new Beacon.Builder()
                        .setId1(beacon.getUuid())
                        .setId2(beacon.getMajor())
                        .setId3(beacon.getMinor()).build();
                final Region region = new Region(beacon.getRegionId(),
                        beaconR.getId1(), beaconR.getId2(),
                        beaconR.getId3());
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (Exception e) {
                analytics.crashEvent("Error while deleting beacon '"
                        + beacon.getName()
                        + "': " + e.getMessage(), beacon.getName(), e);
            }
        }
    }

    /**
     * Get a Beacon from the local database
     *
     * @param beaconId A region Id
     * @return a &#64;see MessangiBeacon or null in any case
     * @see MessangiBeacon
     */
    public MessangiBeacon getBeacon(String beaconId) {
        return database.get(beaconId);
    }

    /**
     * Provide the current list of beacons on the local datastore
     * Please note these list not necessarily is ready for watch
     *
     * @return A list of &#64;see MessangiBeacon
     * @see MessangiBeacon
     */
    public List<MessangiBeacon> getBeaconList() {
        return this.database.list();
    }

    /**
     * Fetch all the Beacons from the API for the current Workspace.
     * This operation is Async and will be processed in a background thread
     *
     * @return A Task of MessangiBeacon for this Workspace
     * @see com.google.android.gms.tasks.Task
     */
    public Task<List<MessangiBeacon>> fetchBeacons() {

        // A disabled workspace fails fast with an exception Task and makes no network request.
        if(!options.isEnable()){
            return Tasks.forException(new SecurityException("This Workspace has Disable Beacon Capabilities, " +
                    "if you want use enable it first"));
        }

        return this.api.getBeacons()
                .addOnSuccessListener(beacons -> {
                    // Fetched beacons are stored before watching, so watchBeacons works from the
                    // updated local list. Beacons missing from the response are not removed.
                    this.database.add(beacons);
                    this.watchBeacons();
                })
                .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e));
    }

    private Pair<Workspace, MessangiBeacon> findBeaconAndWorkspace(String beaconID) {

        for (MessangiBeacon beacon : this.database.list()) {
            // Matching ignores case. The first stored beacon whose region id matches wins.
            if (beacon.getRegionId().equalsIgnoreCase(beaconID)) {
                return new Pair(workspace, beacon);
            }
        }
        return null;
    }

    private synchronized void onBeaconEvent(Region region, String eventID) {
        if (beaconReady && options.isEnable()) {
            Pair<Workspace, MessangiBeacon> triggered = findBeaconAndWorkspace(region.getUniqueId());
            if (triggered != null) {
                Workspace workspace = triggered.first;
                MessangiBeacon beacon = triggered.second;

                // The beacon's event type must contain "ENTER" or "EXIT" to be reported, so a
                // value mentioning both reports both transitions.
                if (beacon.getEventType().contains(eventID)) {

                    Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
                    // -1 stands in for both coordinates when no last location is known, and it is
                    // sent to the server as-is.
                    double latitude = location != null ? location.getLatitude() : -1;
                    double longitude = location != null ? location.getLongitude() : -1;

                    BeaconEventType beaconEventType = BeaconEventType.BEACON_ENTER;
                    if (eventID.equals("EXIT")) {
                        beaconEventType = BeaconEventType.BEACON_EXIT;
                    }

                    analytics.logEvent(String.valueOf(beaconEventType), beacon.getRegionId(), beacon.getName());

                    // The Task is not observed; a failed notification is only logged by BeaconAPI.
                    api.notifyRegionEvent(beacon.getRegionId(), eventID,
                            latitude, longitude, beacon.getType());
                }
            }
        }
    }

    /**
     * Called by the library once binding completes. Notifiers are added on every connect, so each
     * rebind adds another notifier.
     */
    public void onBeaconServiceConnect() {
        this.beaconManager.addMonitorNotifier(new MonitorNotifier() {
            String TAG = "ALT-BEACON";

            @Override
            public void didEnterRegion(Region region) {
                MessangiLog.info(TAG, "I just saw an beacon for the first time!");
                onBeaconEvent(region, "ENTER");
            }

            @Override
            public void didExitRegion(Region region) {
                MessangiLog.info(TAG, "I no longer see an beacon");
                onBeaconEvent(region, "EXIT");
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                MessangiLog.info(TAG, "I have just switched from seeing/not seeing beacons: " + state
                        + " region:" + region.toString());
            }
        });

        this.beaconManager.addRangeNotifier(new RangeNotifier() {
            String TAG = "ALT-BEACON-RANGE";

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    MessangiLog.info(TAG, "The first beacon I see is about " + beacons.iterator().next().getDistance() + " meters away.");
                }
            }
        });

        // The ready flag must be set before watchBeacons, which returns early without it.
        this.beaconReady = true;
        this.watchBeacons();
    }

    public Context getApplicationContext() {
        return MessangiApp.getInstance().getApplicationContext();
    }

    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getApplicationContext().bindService(intent, serviceConnection, i);
    }

    public void unbindService(ServiceConnection serviceConnection) {
        getApplicationContext().unbindService(serviceConnection);
    }
}
