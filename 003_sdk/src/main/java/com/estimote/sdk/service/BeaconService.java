/*
 * Runs BLE scanning inside a bound service: clients send Messages to the Messenger returned from
 * onBind, and IncomingHandler copies each one and reposts it onto the ThreadedHandler thread.
 * There the start and stop methods register the request with one of five observers, adjust the
 * shared filter set and start or stop the scan scheduler. The scheduler and adapter are chosen in
 * onCreate by API level. They report packets and cycle ends through createForwardingCallback,
 * which moves them onto the same thread before the createScannerCallback callback parses each
 * packet into a beacon, Eddystone, Nearable, telemetry or location record and collects it in
 * beaconScanner. At each cycle end the collected scan goes to the observers, and results go back
 * to the stored reply Messengers. The scan period switches between foreground and background
 * settings depending on whether anything is ranging, while a Bluetooth state receiver and an alarm
 * receiver stop, resume or tick the scheduler.
 */
package com.estimote.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.SecureRegion;
import com.estimote.sdk.Utils;
import com.estimote.sdk.cloud.internal.AnalyticsManager;
import com.estimote.sdk.cloud.model.analytics.EventType;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.eddystone.Eddystone;
import com.estimote.sdk.eddystone.internal.EddystoneEIDFrame;
import com.estimote.sdk.eddystone.internal.EddystoneObserver;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.location.EstimoteLocation;
import com.estimote.sdk.location.internal.LocationObserver;
import com.estimote.sdk.location.internal.LocationUtils;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.EidResolver;
import com.estimote.sdk.service.internal.MonitoringRegion;
import com.estimote.sdk.service.internal.MonitoringResult;
import com.estimote.sdk.service.internal.NearableObserver;
import com.estimote.sdk.service.internal.NearableResolver;
import com.estimote.sdk.service.internal.NearableUtils;
import com.estimote.sdk.service.internal.RangingRegion;
import com.estimote.sdk.service.internal.RangingResult;
import com.estimote.sdk.service.internal.RegionObserver;
import com.estimote.sdk.service.internal.SecureUuidResolver;
import com.estimote.sdk.service.internal.ThreadedHandler;
import com.estimote.sdk.service.internal.bluetooth.BeaconScanner;
import com.estimote.sdk.service.internal.bluetooth.BluetoothScanScheduler;
import com.estimote.sdk.service.internal.bluetooth.BluetoothScannerAdapter;
import com.estimote.sdk.service.internal.bluetooth.CycleBluetoothScanScheduler;
import com.estimote.sdk.service.internal.bluetooth.JellyBeanBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.LollipopBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.NoCycleBluetoothScanScheduler;
import com.estimote.sdk.service.internal.bluetooth.NougatBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.NougatScanScheduler;
import com.estimote.sdk.service.internal.bluetooth.ScanPeriodData;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;
import com.estimote.sdk.service.internal.filters.SignalFilterManager;
import com.estimote.sdk.telemetry.EstimoteTelemetry;
import com.estimote.sdk.telemetry.internal.TelemetryObserver;
import com.estimote.sdk.telemetry.internal.TelemetryParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that scans for BLE devices and delivers results to its clients through Messengers.
 */
public class BeaconService extends Service {

  /**
   * A Bluetooth OFF that arrives less than this many seconds after the last ON counts as a crash
   * in the receiver from createBluetoothBroadcastReceiver.
   */
  private static final long CRASH_THRESHOLD_IN_SEC = 10;
  /**
   * The unstable-scanner error is sent once the consecutive crash count exceeds this value, so on
   * the fourth quick OFF in a row: counts 1, 2 and 3 pass, and 4 > 3 triggers it.
   */
  private static final int CRASH_COUNT = 3;

  /**
   * Codes run consecutively from 1, so MSG_STOP_RANGING is 2 and MSG_SET_REGION_EXIT_EXPIRATION is
   * 26. START, STOP, SET and REGISTER codes are client requests, while the RESPONSE codes,
   * MSG_SCAN_STARTED and MSG_SCAN_STOPPED are sent back to reply Messengers.
   */
  public static final int MSG_START_RANGING = 1;
  public static final int MSG_STOP_RANGING = MSG_START_RANGING + 1;
  public static final int MSG_RANGING_RESPONSE = MSG_START_RANGING + 2;
  public static final int MSG_START_MONITORING = MSG_START_RANGING + 3;
  public static final int MSG_STOP_MONITORING = MSG_START_RANGING + 4;
  public static final int MSG_START_EDDYSTONE_SCANNING = MSG_START_RANGING + 5;
  public static final int MSG_EDDYSTONE_SCAN_RESPONSE = MSG_START_RANGING + 6;
  public static final int MSG_STOP_EDDYSTONE_SCANNING = MSG_START_RANGING + 7;
  public static final int MSG_START_NEARABLE_SCANNING = MSG_START_RANGING + 8;
  public static final int MSG_NEARABLE_SCAN_RESPONSE = MSG_START_RANGING + 9;
  public static final int MSG_STOP_NEARABLE_SCANNING = MSG_START_RANGING + 10;
  public static final int MSG_START_TELEMETRY_SCANNING = MSG_START_RANGING + 11;
  public static final int MSG_TELEMETRY_SCAN_RESPONSE = MSG_START_RANGING + 12;
  public static final int MSG_STOP_TELEMETRY_SCANNING = MSG_START_RANGING + 13;
  public static final int MSG_START_LOCATION_SCANNING = MSG_START_RANGING + 14;
  public static final int MSG_LOCATIONS_SCAN_RESPONSE = MSG_START_RANGING + 15;
  public static final int MSG_STOP_LOCATION_SCANNING = MSG_START_RANGING + 16;
  public static final int MSG_MONITORING_RESPONSE = MSG_START_RANGING + 17;
  public static final int MSG_REGISTER_ERROR_LISTENER = MSG_START_RANGING + 18;
  public static final int MSG_ERROR_RESPONSE = MSG_START_RANGING + 19;
  public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = MSG_START_RANGING + 20;
  public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = MSG_START_RANGING + 21;
  public static final int MSG_SCAN_STARTED = MSG_START_RANGING + 22;
  public static final int MSG_SCAN_STOPPED = MSG_START_RANGING + 23;
  public static final int MSG_REGISTER_SCAN_STATUS_LISTENER = MSG_START_RANGING + 24;
  public static final int MSG_SET_REGION_EXIT_EXPIRATION = MSG_START_RANGING + 25;

  /**
   * Error ids are negative and travel in a MSG_ERROR_RESPONSE under ERROR_ID_KEY; onError forwards
   * the scheduler's own error ids through the same path.
   */
  public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;
  public static final int ERROR_BLUETOOTH_SCANNER_UNSTABLE = -2;

  /**
   * Bundle keys shared with clients; RANGING_RESULT_KEY also carries the result lists for
   * Eddystone, Nearable, telemetry and location scans.
   */
  public static final String REGION_KEY = "region";
  public static final String REGION_ID_KEY = "regionId";
  public static final String RANGING_RESULT_KEY = "rangingResult";
  public static final String MONITORING_RESULT_KEY = "monitoringResult";
  public static final String SCAN_PERIOD_KEY = "scanPeriod";
  public static final String ERROR_ID_KEY = "errorId";
  /**
   * The value is read with getLong, so a missing entry yields 0 milliseconds.
   */
  public static final String REGION_EXIT_EXPIRATION = "regionExtiExpiration";

  /**
   * IncomingHandler is created together with the service instance, so it runs on the main looper
   * and only reposts work to handler.
   */
  private final Messenger messenger = new Messenger(new IncomingHandler());
  /**
   * Accumulates everything found during the current scan cycle; newCycle takes the snapshot that
   * the observers process, and stopScanning clears it.
   */
  private final BeaconScanner beaconScanner = new BeaconScanner();
  /**
   * The resolvers turn secure iBeacons, Eddystone EID frames and Nearables into resolved objects
   * through callbacks. Each observer tracks the scan ids or regions that clients have started for
   * its packet type.
   */
  private final SecureUuidResolver secureUuidResolver = new SecureUuidResolver();
  private final EidResolver eidResolver = new EidResolver();
  private final NearableResolver nearableResolver = new NearableResolver();
  private final EddystoneObserver eddystoneObserver = new EddystoneObserver();
  private final NearableObserver nearableObserver = new NearableObserver();
  private final RegionObserver regionObserver = new RegionObserver();
  private final TelemetryObserver telemetryObserver = new TelemetryObserver();
  private final LocationObserver locationObserver = new LocationObserver();

  /**
   * The callback that does the parsing; it is package-visible, and createForwardingCallback wraps
   * it before it is given to the adapter and scheduler.
   */
  BluetoothScanScheduler.ScannerCallback scannerCallback;
  private BroadcastReceiver bluetoothBroadcastReceiver;
  /**
   * Each reply Messenger holds only the latest client that sent the matching start or register
   * message; a newer one replaces the previous.
   */
  private Messenger errorReplyTo;
  private Messenger eddystoneReplyTo;
  private Messenger nearableReplyTo;
  private Messenger telemetryReplyTo;
  private Messenger locationsReplyTo;
  /**
   * True between a successful scheduler start and the next stopScanning; it prevents double starts
   * and gates the started and stopped notifications.
   */
  private boolean scanning;
  /**
   * Set by onBind and onRebind, cleared by onUnbind and onDestroy; onStartCommand forwards alarm
   * ticks only while this is true.
   */
  private boolean bound;
  /**
   * Only ever assigned true here, when a SecureRegion is ranged or monitored, and not cleared in
   * this class; while true, every parsed beacon is also passed to the secure UUID resolver.
   */
  private boolean secureBeaconResolving = false;
  private ThreadedHandler handler;
  /**
   * Packet filters are changed in place: each start sets its flag, and each stop recomputes it
   * from the observer. On API 21 and up, the listener registered in onCreate refreshes the regions
   * list.
   */
  private DeviceFilterSet filterSet = new DeviceFilterSet();
  private AnalyticsManager analyticsManager;
  private BluetoothScanScheduler bluetoothScanScheduler;
  private BluetoothScannerAdapter bluetoothScannerAdapter;
  private TelemetryParser telemetryParser = new TelemetryParser();
  /**
   * The defaults are built from 1 s and 0 s for foreground use and from 10 s and 30 s for
   * background use; clients can replace either through MSG_SET_FOREGROUND_SCAN_PERIOD or
   * MSG_SET_BACKGROUND_SCAN_PERIOD.
   */
  private ScanPeriodData foregroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
  private ScanPeriodData backgroundScanPeriod = new ScanPeriodData(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(30));
  /**
   * The period last chosen by updateScanPeriods; checkForEndOfScanCycle reads its scanPeriodMillis
   * to decide when a cycle is overdue.
   */
  private ScanPeriodData currentScanPeriod;
  /**
   * Elapsed-realtime of the last started or completed cycle; it stays null until the first
   * successful start, which keeps the watchdog inactive until then.
   */
  private Long lastScanCycle;
  private Messenger scanStatusReplyTo;
  private SignalFilterManager signalFilterManager;

  @Override public void onCreate() {
    super.onCreate();
    L.i("Creating service for android version " + Build.VERSION.SDK_INT);
    bound = false;
    // All scanning work runs on this thread; checkNotOnUiThread fails if the start and stop
    // methods or the scanner callback run on the main thread instead.
    handler = new ThreadedHandler("BeaconServiceThread", 10);
    signalFilterManager = new SignalFilterManager(this);
    // This must exist before the adapter and scheduler are built, because each of them receives a
    // forwarding wrapper around it.
    scannerCallback = createScannerCallback();

    // Android 7.0 and up pair the Nougat adapter with NougatScanScheduler. The
    // FORCE_OLD_SCANNING_API flag sends every version to the JellyBean branch instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Flags.FORCE_OLD_SCANNING_API.isSet(this)) {

      final NougatBluetoothAdapter adapter = new NougatBluetoothAdapter(getApplicationContext(), foregroundScanPeriod,
          createForwardingCallback(scannerCallback));

      // Keeps the adapter's filters in step with the regions currently ranged or monitored;
      // stopRanging and stopMonitoring rely on this listener, because they do not touch filterSet
      // themselves.
      regionObserver.setOnRegionsChangedListener(new RegionObserver.RegionsChangedListener() {
        @Override public void onRegionsChanged(List<Region> regions) {
          filterSet.regions = regions;
          adapter.updateFilters(filterSet);
        }
      });

      bluetoothScannerAdapter = adapter;

      bluetoothScanScheduler = new NougatScanScheduler(getApplicationContext(), handler, foregroundScanPeriod, adapter,
          adapter.isBatchModeAvailable(), createForwardingCallback(scannerCallback));

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Flags.FORCE_OLD_SCANNING_API.isSet(this)) {

      // Android 5.0 up to, but not including, 7.0 use the Lollipop adapter with a scheduler that
      // does not cycle the scanner.
      final LollipopBluetoothAdapter adapter = new LollipopBluetoothAdapter(getApplicationContext(), foregroundScanPeriod,
          createForwardingCallback(scannerCallback));

      regionObserver.setOnRegionsChangedListener(new RegionObserver.RegionsChangedListener() {
        @Override public void onRegionsChanged(List<Region> regions) {
          filterSet.regions = regions;
          adapter.updateFilters(filterSet);
        }
      });

      bluetoothScannerAdapter = adapter;

      bluetoothScanScheduler = new NoCycleBluetoothScanScheduler(getApplicationContext(), handler, foregroundScanPeriod,
          adapter, adapter.isBatchModeAvailable(), createForwardingCallback(scannerCallback));

    } else {

      // Older versions, or the forced path, use the JellyBean adapter driven by
      // CycleBluetoothScanScheduler; no region listener is registered here, so filterSet.regions
      // stays unchanged on this path.
      bluetoothScannerAdapter = new JellyBeanBluetoothAdapter(this, createForwardingCallback(scannerCallback));

      bluetoothScanScheduler = new CycleBluetoothScanScheduler(getApplicationContext(), handler, foregroundScanPeriod,
          bluetoothScannerAdapter, createForwardingCallback(scannerCallback));
    }

    // With no observers yet, isRanging is false, so this pushes the background period to the
    // scheduler, adapter, beaconScanner and regionObserver from the start.
    updateScanPeriods();

    bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
    // The receiver is registered without a handler, so onReceive runs on the main thread and posts
    // any scanning change to handler.
    registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    // The analytics flags are read once here; if both are off, analyticsManager stays null and
    // every analytics branch below is skipped.
    if (EstimoteSDK.isMonitoringAnalyticsEnabled() || EstimoteSDK.isRangingAnalyticsEnabled()) {
      analyticsManager = AnalyticsManager.getInstance(this);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Reached when ScanAlarmBroadcastReceiver starts the service. The tick is passed on only while
    // a client is bound and some observer is active; otherwise the service stops itself.
    if (bound && isObserving()) {
      //scan alarm fired while there is something to observe
      bluetoothScanScheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
    } else {
      stopSelf();
      L.d("Got wakeup intent. Let's Application#onCreate do its job");
    }

    // START_NOT_STICKY keeps the system from recreating the service after it is killed.
    return Service.START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    L.i("Service destroyed");
    // The receiver is removed first, so no further Bluetooth state change posts work to a handler
    // that is about to quit.
    unregisterReceiver(bluetoothBroadcastReceiver);
    // Runs on the calling thread; stopScanning is synchronized and sends MSG_SCAN_STOPPED if a
    // scan was active.
    stopScanning();
    // The scheduler is destroyed on its own handler thread, posted before that thread is asked to
    // quit.
    handler.post(new Runnable() {
      @Override public void run() {
        bluetoothScanScheduler.destroy();
      }
    });
    handler.quit();
    bound = false;
    super.onDestroy();
  }

  /**
   * Starts as a bound service
   */
  @Override public IBinder onBind(Intent intent) {
    // Runs on onBind but not on onRebind; null is passed as the callback.
    if (analyticsManager != null) {
      analyticsManager.fetchOwnedDevicesIfEnabled(null);
    }
    bound = true;

    // Clients talk to the service only through this Messenger's binder; replies go to the replyTo
    // Messenger each client attaches to its messages.
    return messenger.getBinder();
  }

  @Override public boolean onUnbind(Intent intent) {
    bound = false;
    stopSelf();
    // Returning true makes the system call onRebind, not onBind, when a client binds again.
    return true;
  }

  @Override public void onRebind(Intent intent) {
    bound = true;
  }

  /**
   * Wraps a callback so that packets and cycle ends from the scanner's threads are reposted onto
   * handler, where checkNotOnUiThread passes and where all observer state is touched. Errors are
   * passed straight through on the reporting thread.
   */
  private BluetoothScanScheduler.ScannerCallback createForwardingCallback(
      final BluetoothScanScheduler.ScannerCallback callback) {
    return new BluetoothScanScheduler.ScannerCallback() {

      // The parameters are final so the posted Runnable can capture them; each packet becomes one
      // queued task.
      @Override public void onLeScan(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord,
          final long timestamp) {
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onLeScan(device, rssi, scanRecord, timestamp);
          }
        });
      }

      @Override public void onScanCycleCompleted() {
        handler.post(new Runnable() {
          @Override public void run() {
            callback.onScanCycleCompleted();
          }
        });
      }

      @Override public void onError(int errorId) {
        callback.onError(errorId);
      }
    };
  }

  /**
   * Adds the region to regionObserver, which on API 21 and up also refreshes the filters through
   * the listener, and then starts scanning. A scan that is already running keeps running, but
   * startScanning still re-selects the period, so a newly ranged region can move the scan to the
   * foreground period.
   */
  private void startRanging(RangingRegion rangingRegion) {
    L.v("Start ranging: " + rangingRegion.region);
    checkNotOnUiThread();
    regionObserver.add(rangingRegion);
    // Any SecureRegion turns on secure resolution for all later packets.
    if (rangingRegion.region instanceof SecureRegion) {
      secureBeaconResolving = true;
    }
    startScanning();
  }

  /**
   * Removes the region by its id. The period is re-evaluated first because ranging may have ended,
   * and scanning stops only when no observer of any kind remains.
   */
  private void stopRanging(String regionId) {
    L.v("Stopping ranging: " + regionId);
    checkNotOnUiThread();
    regionObserver.removeByRangingId(regionId);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Same flow as startRanging, with the region registered for enter and exit tracking.
   */
  private void startMonitoring(MonitoringRegion monitoringRegion) {
    L.v("Starting monitoring: " + monitoringRegion.region);
    checkNotOnUiThread();
    regionObserver.add(monitoringRegion);
    if (monitoringRegion.region instanceof SecureRegion) {
      secureBeaconResolving = true;
    }
    startScanning();
  }

  /**
   * Mirrors stopRanging for monitored regions.
   */
  private void stopMonitoring(String regionId) {
    L.v("Stopping monitoring: " + regionId);
    checkNotOnUiThread();
    regionObserver.removeByMonitoringId(regionId);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Scans are keyed by scanId, so several ids can be active while results go to the single
   * eddystoneReplyTo. The filter flag is set before the start, so the adapter already accepts
   * Eddystone packets.
   */
  private void startEddystoneScanning(String scanId) {
    L.v("Starting Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStart(scanId);
    filterSet.filterEddystone = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  private void stopEddystoneScanning(String scanId) {
    L.v("Stopping Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStop(scanId);
    // The flag is recomputed instead of cleared, because other scan ids may still be active.
    filterSet.filterEddystone = eddystoneObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Same flow as startEddystoneScanning, for Nearable packets.
   */
  private void startNearableScanning(String scanId) {
    L.v("Starting Nearable scanning");
    checkNotOnUiThread();
    nearableObserver.scanStart(scanId);
    filterSet.filterNearables = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  private void stopNearableScanning(String scanId) {
    L.v("Stopping Nearable scanning");
    checkNotOnUiThread();
    nearableObserver.scanStop(scanId);
    // As with Eddystone, the flag stays on while any Nearable scan id remains.
    filterSet.filterNearables = nearableObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Same flow as startEddystoneScanning, for telemetry packets.
   */
  private void startTelemetryScanning(String scanId) {
    L.v("Starting Telemetry scanning");
    checkNotOnUiThread();
    telemetryObserver.scanStart(scanId);
    filterSet.filterTelemetry = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  /**
   * Same flow as startEddystoneScanning, for location packets.
   */
  private void startLocationScanning(String scanId) {
    L.v("Starting Location scanning");
    checkNotOnUiThread();
    locationObserver.scanStart(scanId);
    filterSet.filterLocation = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  /**
   * Mirrors stopEddystoneScanning for telemetry scan ids.
   */
  private void stopTelemetryScanning(String scanId) {
    L.v("Stopping Telemetry scanning");
    checkNotOnUiThread();
    telemetryObserver.scanStop(scanId);
    filterSet.filterTelemetry = telemetryObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Mirrors stopEddystoneScanning for location scan ids.
   */
  private void stopLocationScanning(String scanId) {
    L.v("Stopping Location scanning");
    checkNotOnUiThread();
    locationObserver.scanStop(scanId);
    filterSet.filterLocation = locationObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();

    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Synchronized with stopScanning, which onDestroy calls from a thread other than handler; both
   * read and write scanning. When no observer is active, it returns without touching the
   * scheduler.
   */
  private synchronized void startScanning() {
    if (!isObserving()) {
      L.d("Not starting scanning, no monitored on ranged regions");
      return;
    }
    // The period is refreshed even while already scanning, so a new ranging request switches an
    // ongoing background scan to foreground.
    updateScanPeriods();
    if (!scanning) {
      // If the scheduler refuses to start, scanning stays false and no MSG_SCAN_STARTED is sent;
      // the next start request or Bluetooth ON tries again.
      boolean isScanStarted = bluetoothScanScheduler.start();
      if (isScanStarted) {
        scanning = true;
        // Starts the overdue-cycle watchdog in checkForEndOfScanCycle.
        lastScanCycle = SystemClock.elapsedRealtime();
      }
      if (scanStatusReplyTo != null && scanning) {
        try {
          scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
        } catch (RemoteException e) {
          L.e("Unable to send start scan message to listener", e);
        }
      }
    }
  }

  /**
   * Always stops the scheduler and adapter and discards the partial cycle, even when scanning was
   * already false; it serves Bluetooth OFF, scanner errors, onDestroy and the last stop request.
   */
  private synchronized void stopScanning() {
    L.v("Stopping scanning");
    bluetoothScanScheduler.stop();
    bluetoothScannerAdapter.stop();
    beaconScanner.clear();

    // The stopped message is sent only if a scan was actually active; scanning is cleared
    // afterwards, so this check sees its old value.
    if (scanStatusReplyTo != null && scanning) {
      try {
        scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STOPPED));
      } catch (RemoteException e) {
        L.e("Unable to send stop scan message to listener", e);
      }
    }

    scanning = false;
  }

  /**
   * True while any of the five observers has an active region or scan id; this decides whether
   * scanning should run at all.
   */
  private boolean isObserving() {
    return regionObserver.isObserving() ||
        eddystoneObserver.isObserving() ||
        nearableObserver.isObserving() ||
        telemetryObserver.isObserving() ||
        locationObserver.isObserving();
  }

  /**
   * Ranging in any observer selects the foreground period; monitoring alone leaves the background
   * period in place.
   */
  private boolean isRanging() {
    return regionObserver.isRanging() ||
        eddystoneObserver.isRanging() ||
        nearableObserver.isRanging() ||
        telemetryObserver.isRanging() ||
        locationObserver.isRanging();
  }

  /**
   * Pushes one period to all four consumers at once, so the scheduler, adapter, beaconScanner and
   * regionObserver never disagree. In background mode, the adapter's last flag is whether any
   * monitored region is entered at this moment.
   */
  private void updateScanPeriods() {
    long now = SystemClock.elapsedRealtime();

    if (isRanging()) { //we can use foreground scan period
      currentScanPeriod = foregroundScanPeriod;
      bluetoothScanScheduler.setScanPeriods(foregroundScanPeriod, BluetoothScanScheduler.ScanType.FOREGROUND);
      // Foreground settings always pass false and true as the adapter flags.
      bluetoothScannerAdapter.updateScanSettings(foregroundScanPeriod, false, true);
      beaconScanner.setScanPeriods(foregroundScanPeriod);
      regionObserver.setScanPeriods(foregroundScanPeriod);
    } else { //only monitoring
      currentScanPeriod = backgroundScanPeriod;
      bluetoothScanScheduler.setScanPeriods(backgroundScanPeriod, BluetoothScanScheduler.ScanType.BACKGROUND);
      bluetoothScannerAdapter
          .updateScanSettings(backgroundScanPeriod, true, regionObserver.isInAnyMonitoredRegion(now));
      beaconScanner.setScanPeriods(backgroundScanPeriod);
      regionObserver.setScanPeriods(backgroundScanPeriod);
    }
  }

  /**
   * Called once per cycle with regionObserver's observation. Each ranging region gets its sorted
   * beacons, then each exited monitoring region gets an OUTSIDE result with an empty beacon list.
   * One try surrounds both loops, so a RemoteException from any client ends delivery for the rest
   * of that cycle.
   */
  private void invokeCallbacks(List<MonitoringRegion> exitedMonitors, List<RangingRegion> rangedRegions) {
    try {
      for (RangingRegion rangingRegion : rangedRegions) {
        Message rangingResponseMsg = Message.obtain(null, MSG_RANGING_RESPONSE);
        rangingResponseMsg.getData()
            .putParcelable(RANGING_RESULT_KEY, new RangingResult(rangingRegion.region, rangingRegion.getSortedBeacons()));
        rangingRegion.replyTo.send(rangingResponseMsg);
        // With ranging analytics enabled, each beacon produces one event carrying its computed
        // proximity.
        if (analyticsManager != null && EstimoteSDK.isRangingAnalyticsEnabled()) {
          for (Beacon b : rangingRegion.getSortedBeacons()) {
            analyticsManager.generateEvent(b, Utils.computeProximity(b));
          }
        }
      }

      for (MonitoringRegion didEnterMonitor : exitedMonitors) {
        Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
        monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
            new MonitoringResult(didEnterMonitor.region, Region.State.OUTSIDE, Collections.<Beacon>emptyList()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
        if (analyticsManager != null && EstimoteSDK.isMonitoringAnalyticsEnabled()) {
          // Exit analytics use the region's sorted beacons, while the message itself carries none.
          analyticsManager.generateEvents(didEnterMonitor.getSortedBeacons(), EventType.EXIT);
        }
      }
    } catch (RemoteException e) {
      L.e("Error while delivering responses", e);
    }
  }

  /**
   * Called for each packet that enters regions rather than once per cycle, so an INSIDE result can
   * reach a client as soon as a matching beacon is seen.
   */
  private void invokeEnterRegionCallbacks(List<MonitoringRegion> enteredRegions) {
    try {
      for (MonitoringRegion didEnterMonitor : enteredRegions) {
        Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
        monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
            new MonitoringResult(didEnterMonitor.region, Region.State.INSIDE, didEnterMonitor.getSortedBeacons()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
        if (analyticsManager != null && EstimoteSDK.isMonitoringAnalyticsEnabled()) {
          analyticsManager.generateEvents(didEnterMonitor.getSortedBeacons(), EventType.ENTER);
        }
      }
    } catch (RemoteException e) {
      L.e("Error while delivering entered region callbacks", e);
    }
  }

  /**
   * Sends the observer's result list to the latest Eddystone requester; the copy into
   * ArrayList<Parcelable> matches what putParcelableArrayList accepts. It is only called while
   * eddystoneObserver is ranging, which implies an earlier start message that assigned
   * eddystoneReplyTo.
   */
  private void invokeEddystoneCallbacks(List<Eddystone> eddystones) {
    try {
      Message message = Message.obtain(null, MSG_EDDYSTONE_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(eddystones));
      eddystoneReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Eddystone scan");
    }
  }

  /**
   * Same delivery as invokeEddystoneCallbacks, for Nearables sent to nearableReplyTo.
   */
  private void invokeNearableCallbacks(List<Nearable> nearables) {
    try {
      Message message = Message.obtain(null, MSG_NEARABLE_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(nearables));
      nearableReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Nearable scan");
    }
  }

  /**
   * Same delivery as invokeEddystoneCallbacks, for telemetry sent to telemetryReplyTo.
   */
  private void invokeTelemetryCallbacks(List<EstimoteTelemetry> telemetries) {
    try {
      Message message = Message.obtain(null, MSG_TELEMETRY_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(telemetries));
      telemetryReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Nearable scan");
    }
  }

  /**
   * Same delivery as invokeEddystoneCallbacks, for locations sent to locationsReplyTo.
   */
  private void invokeLocationCallbacks(List<EstimoteLocation> proximities) {
    try {
      Message message = Message.obtain(null, MSG_LOCATIONS_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(proximities));
      locationsReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Nearable scan");
    }
  }

  /**
   * Does no scanning work on the main looper: each message is copied and reposted onto handler, so
   * every start, stop and setting change is serialized with scan processing on the service thread.
   */
  private class IncomingHandler extends Handler {

    @Override public void handleMessage(Message msg) {
      // The fields are copied before posting because the Looper recycles the Message once
      // handleMessage returns.
      final int what = msg.what;
      final Bundle bundle = msg.getData();
      final Messenger replyTo = msg.replyTo;

      handler.post(new Runnable() {
        @Override public void run() {
          switch (what) {
            case MSG_START_RANGING:
              // Region parcelables need the SDK class loader to be unmarshalled from a
              // cross-process Bundle.
              bundle.setClassLoader(Region.class.getClassLoader());
              // The sender's replyTo becomes the destination for this region's ranging results.
              RangingRegion rangingRegion = new RangingRegion(bundle.<Region>getParcelable(REGION_KEY), replyTo);
              startRanging(rangingRegion);
              break;
            case MSG_STOP_RANGING:
              String rangedRegionId = bundle.getString(REGION_ID_KEY);
              stopRanging(rangedRegionId);
              break;
            case MSG_START_MONITORING:
              bundle.setClassLoader(Region.class.getClassLoader());
              MonitoringRegion monitoringRegion = new MonitoringRegion(bundle.<Region>getParcelable(REGION_KEY), replyTo);
              startMonitoring(monitoringRegion);
              break;
            case MSG_STOP_MONITORING:
              String monitoredRegionId = bundle.getString(REGION_ID_KEY);
              stopMonitoring(monitoredRegionId);
              break;
            case MSG_START_EDDYSTONE_SCANNING:
              // The replyTo is stored before the start, so the first cycle's results already have
              // a destination; a later start from another client redirects all Eddystone results
              // to that client.
              eddystoneReplyTo = replyTo;
              startEddystoneScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_STOP_EDDYSTONE_SCANNING:
              stopEddystoneScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_START_NEARABLE_SCANNING:
              nearableReplyTo = replyTo;
              startNearableScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_STOP_NEARABLE_SCANNING:
              stopNearableScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_START_TELEMETRY_SCANNING:
              telemetryReplyTo = replyTo;
              startTelemetryScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_STOP_TELEMETRY_SCANNING:
              stopTelemetryScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_START_LOCATION_SCANNING:
              locationsReplyTo = replyTo;
              startLocationScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_STOP_LOCATION_SCANNING:
              stopLocationScanning(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_REGISTER_ERROR_LISTENER:
              errorReplyTo = replyTo;
              break;
            // Only stores the new period; it takes effect the next time updateScanPeriods runs,
            // for example on a start or stop request.
            case MSG_SET_FOREGROUND_SCAN_PERIOD:
              bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
              foregroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
              L.d("Setting foreground scan period: " + foregroundScanPeriod);
              return;
            case MSG_SET_BACKGROUND_SCAN_PERIOD:
              bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
              backgroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
              L.d("Setting background scan period: " + backgroundScanPeriod);
              return;
            case MSG_REGISTER_SCAN_STATUS_LISTENER:
              scanStatusReplyTo = replyTo;
              // A listener that registers after scanning has started is told at once, since the
              // earlier MSG_SCAN_STARTED was sent before it existed.
              if (scanStatusReplyTo != null && scanning) {
                try {
                  scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
                } catch (RemoteException e) {
                  L.e("Unable to send start scan message to listener", e);
                }
              }
              break;
            case MSG_SET_REGION_EXIT_EXPIRATION:
              // getLong returns 0 when the key is absent; the same expiration goes to
              // beaconScanner and regionObserver, so both handle exits alike.
              long expirationMillis = bundle.getLong(REGION_EXIT_EXPIRATION);
              beaconScanner.setRegionExitExpiration(expirationMillis);
              regionObserver.setRegionExitExpiration(expirationMillis);
              L.d("Setting region onExit expiration to " + expirationMillis);
              break;
            default:
              L.d("Unknown message: what=" + what + " bundle=" + bundle);
              break;
          }
        }
      });
    }
  }

  /**
   * Fails its precondition when called on the main thread; every start and stop method and both
   * scanner callbacks call it, so they must be reached through handler.
   */
  private void checkNotOnUiThread() {
    Preconditions.checkArgument(Looper.getMainLooper().getThread() != Thread.currentThread(),
        "This cannot be run on UI thread, starting BLE scan can be expensive");
    Preconditions.checkNotNull(handler.getLooper() == Looper.myLooper(), "It must be executed on service's handlerThread");
  }

  /**
   * Drops the error when no MSG_REGISTER_ERROR_LISTENER has been received.
   */
  private void sendError(Integer errorId) {
    if (errorReplyTo != null) {
      Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
      errorMsg.getData().putInt(ERROR_ID_KEY, errorId);
      try {
        errorReplyTo.send(errorMsg);
      } catch (RemoteException e) {
        L.e("Error while reporting message, funny right?", e);
      }
    }
  }

  /**
   * Counts quick Bluetooth off-after-on cycles as crashes and stops or resumes scanning as the
   * adapter changes state; lastStart and crashCounter live in this one receiver instance.
   */
  private BroadcastReceiver createBluetoothBroadcastReceiver() {
    return new BroadcastReceiver() {

      private Long lastStart = null;
      private int crashCounter = 0;

      @Override public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
          // -1 is the default when EXTRA_STATE is missing, and it matches neither branch.
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
          if (state == BluetoothAdapter.STATE_OFF) {

            // An OFF before this receiver has seen any ON has no start time and is not counted.
            if (lastStart != null) {
              long diff = System.currentTimeMillis() - lastStart;
              // Example: ON at t=0 and OFF at t=4 s gives 4000 < 10000, which bumps the counter;
              // an OFF 12 s after ON resets it to 0.
              if (diff < TimeUnit.SECONDS.toMillis(CRASH_THRESHOLD_IN_SEC)) {
                crashCounter++;
              } else {
                crashCounter = 0;
              }
              // Once the counter is above CRASH_COUNT, every further quick OFF sends the error
              // again until a slow OFF resets the counter.
              if (crashCounter > CRASH_COUNT) {
                sendError(ERROR_BLUETOOTH_SCANNER_UNSTABLE);
              }
            }

            // Scanning is stopped on handler, so it cannot interleave with packet processing.
            handler.post(new Runnable() {
              @Override public void run() {
                L.i("Bluetooth is OFF: stopping scanning");
                stopScanning();
              }
            });
          } else if (state == BluetoothAdapter.STATE_ON) {
            // Taken from the wall clock, the same clock the OFF branch compares against.
            lastStart = System.currentTimeMillis();
            handler.post(new Runnable() {
              @Override public void run() {
                // Checked on handler, so it sees observers added or removed since the broadcast.
                if (isObserving()) {
                  L.i("Bluetooth is ON: resuming scanning");
                  startScanning();
                }
              }
            });
          }
        }
      }
    };
  }

  //forces a scan cycle completion when none was reported within one and a half scan periods
  private void checkForEndOfScanCycle() {
    long now = SystemClock.elapsedRealtime();
    if (lastScanCycle != null) {
      // Example: with a scanPeriodMillis of 1000, the threshold is 1000 + 500 = 1500 ms; integer
      // division makes 1001 give 1501.
      if (now - lastScanCycle > currentScanPeriod.scanPeriodMillis + currentScanPeriod.scanPeriodMillis / 2) {
        // Updated before posting, so packets arriving meanwhile do not queue a second forced
        // completion.
        lastScanCycle = now;
        handler.post(new Runnable() {
          @Override public void run() {
            // Calls scannerCallback directly rather than the forwarding wrapper, but from a
            // Runnable on handler, so checkNotOnUiThread still passes.
            scannerCallback.onScanCycleCompleted();
          }
        });
      }
    }
  }

  /**
   * Parses packets and processes cycles on handler. onLeScan tries each packet format in turn and
   * files the first one that parses into beaconScanner, onScanCycleCompleted turns the collected
   * cycle into client results, and onError stops scanning and reports.
   */
  private BluetoothScanScheduler.ScannerCallback createScannerCallback() {
    return new BluetoothScanScheduler.ScannerCallback() {
      @Override public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, final long timestamp) {
        checkNotOnUiThread();
        // Every packet doubles as a watchdog tick, so a missing cycle-end report is replaced as
        // long as packets keep arriving.
        checkForEndOfScanCycle();

        // The scanner's timestamp, not the current clock, dates the packet for filtering, for the
        // scanner and for region entry.
        final long now = timestamp;
        // RSSI smoothed under the default packet type feeds iBeacon, Eddystone and EID parsing;
        // Nearable and location packets are filtered under their own types, and telemetry gets the
        // raw value.
        int filteredRssi = signalFilterManager.filter(device, rssi, now, PacketType.ESTIMOTE_DEFAULT);

        Beacon beacon = null;
        try {
          // Parse failures are logged and treated as not an iBeacon, so the other formats are
          // still tried.
          beacon = Utils.beaconFromLeScan(device, filteredRssi, scanRecord);
        } catch (Exception e) {
          L.e("Packet parsing error", e);
        }

        if (beacon != null) {

          beaconScanner.found(beacon, now);

          // The unresolved beacon is kept as well. When the resolver reports a match, the resolved
          // beacon is added through foundSecure and checked for region entry as the second
          // argument.
          if (secureBeaconResolving) {
            secureUuidResolver.tryToResolve(beacon, new SecureUuidResolver.ResolveCallback() {
              @Override public void onResolved(Beacon resolvedBeacon) {
                beaconScanner.foundSecure(resolvedBeacon, now);

                final List<MonitoringRegion> enteredRegions = regionObserver.processEnteredRegions(null, resolvedBeacon, now);
                invokeEnterRegionCallbacks(enteredRegions);
              }
            });
          }

          // Region entry is checked for each packet, so INSIDE can be reported before the cycle
          // ends.
          final List<MonitoringRegion> enteredRegions = regionObserver.processEnteredRegions(beacon, null, now);
          invokeEnterRegionCallbacks(enteredRegions);
        } else { //check other types than Estimote iBeacons

          Eddystone eddystone = null;
          try {
            eddystone = EddystoneUtils.parseEddystone(device, filteredRssi, scanRecord, now);
          } catch (Exception e) {
            L.e("Eddystone packet parsing error", e);
          }

          if (eddystone != null) { //jackpot
            beaconScanner.found(eddystone, now);
          } else { //check eid
            EddystoneEIDFrame eddystoneEIDFrame = null;
            try {
              // A parsed EID frame ends processing here, even before it resolves; only the
              // resolved Eddystone, if the resolver reports one, reaches beaconScanner.
              eddystoneEIDFrame = EddystoneUtils.parseEddystoneEid(device, filteredRssi, scanRecord, now);
              if (eddystoneEIDFrame != null) {
                eidResolver.tryToResolve(eddystoneEIDFrame, new EidResolver.ResolveCallback() {
                  @Override public void onResolved(Eddystone resolvedEddystone) {
                    beaconScanner.found(resolvedEddystone, now);
                  }
                });
                return;
              }
            } catch (Exception e) {
              L.e("Eddystone EID packet parsing error", e);
            }

            Nearable nearable = null;
            try {
              // Same pattern for Nearables: a parsed packet returns at once and is recorded only
              // through the resolver callback.
              nearable = NearableUtils.parse(scanRecord, signalFilterManager.filter(device, rssi, now, PacketType.NEARABLE));
              if (nearable != null) {
                nearableResolver.tryToResolve(nearable, new NearableResolver.ResolveCallback() {
                  @Override public void onResolved(Nearable n) {
                    beaconScanner.found(n, now);
                  }
                });
                return;
              }
            } catch (Exception e) {
              L.e("Nearable packet parsing error", e);
            }

            try{
              // Telemetry parsing uses the unfiltered rssi.
              EstimoteTelemetry estimoteTelemetry = telemetryParser.parse(device, scanRecord, rssi, now);
              if(estimoteTelemetry != null){
                beaconScanner.found(estimoteTelemetry, now);
                return;
              }
            }catch(Exception e){
              L.e("Nearable packet parsing error", e);
            }

            try {
              EstimoteLocation estimoteLocation = LocationUtils.parse(scanRecord,
                  signalFilterManager.filter(device, rssi, now, PacketType.LOCATION));
              // Location is the last format tried; a packet that matches none of the formats is
              // dropped here.
              if(estimoteLocation == null){
                return;
              }
              beaconScanner.found(estimoteLocation, now);
            }catch(Exception e){
              L.e("Location packet parsing error", e);
            }
          }
        }
      }

      @Override public void onScanCycleCompleted() {
        checkNotOnUiThread();
        long now = SystemClock.elapsedRealtime();
        // Closes the current cycle and hands the snapshot to regionObserver, which yields the
        // exited monitoring regions and the ranged regions with their beacons.
        final BeaconScanner.SingleScan singleScan = beaconScanner.newCycle(now);
        final RegionObserver.Observation observation = regionObserver.process(singleScan, now);

        // Each scan type delivers a result list every cycle while it is ranging, even when the
        // list is empty.
        if(eddystoneObserver.isRanging()) {
          invokeEddystoneCallbacks(eddystoneObserver.process(singleScan));
        }
        if(nearableObserver.isRanging()) {
          invokeNearableCallbacks(nearableObserver.process(singleScan));
        }
        if(telemetryObserver.isRanging()){
          invokeTelemetryCallbacks(telemetryObserver.process(singleScan));
        }
        if(locationObserver.isRanging()){
          invokeLocationCallbacks(locationObserver.process(singleScan));
        }

        // Adapter settings are refreshed only while inside a monitored region or right after an
        // exit, since the background flag depends on isInAnyMonitoredRegion.
        if (regionObserver.isInAnyMonitoredRegion(now) || !observation.exitedRegions.isEmpty()) {
          if (isRanging()) {
            bluetoothScannerAdapter.updateScanSettings(foregroundScanPeriod, false, true);
          } else {
            bluetoothScannerAdapter
                .updateScanSettings(backgroundScanPeriod, true, regionObserver.isInAnyMonitoredRegion(now));
          }
        }
        // Results are sent after the settings change; lastScanCycle then restarts the watchdog
        // interval from this cycle.
        invokeCallbacks(observation.exitedRegions, observation.rangedRegions);
        lastScanCycle = SystemClock.elapsedRealtime();
      }

      // Scanner errors stop scanning and go to the error listener; the forwarding wrapper calls
      // this on the reporting thread, not on handler.
      @Override public void onError(int errorId) {
        stopScanning();
        sendError(errorId);
      }
    };
  }

  /**
   * Wakes the service on an elapsed-realtime alarm: setAlarm schedules a one-shot wakeup,
   * onReceive starts the service, and onStartCommand turns that into a scheduler alarm tick.
   */
  public static class ScanAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Cached per process, so setAlarm and cancelAlarm use the same PendingIntent; cancelAlarm does
     * nothing before the first setAlarm.
     */
    private static PendingIntent pendingIntent;

    public static void setAlarm(Context context, long delayMillis) {
      if (pendingIntent == null) {
        Intent intent = new Intent(context, ScanAlarmBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent for this
        // receiver.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
      // Setting an alarm with the same PendingIntent replaces any pending one, so only the latest
      // delay is kept. The WAKEUP type fires even while the device sleeps; for example, a
      // delayMillis of 30000 fires after 30 s of elapsed time, counting deep sleep.
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
          pendingIntent);
    }

    public static void cancelAlarm(Context context) {
      if (pendingIntent != null) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
      }
    }

    @Override public void onReceive(Context context, Intent intent) {
      // Starting the service leads to onStartCommand; if no client is bound at that point, the
      // service stops again.
      context.startService(new Intent(context, BeaconService.class));
    }
  }
}
