/*
 * Runs Bluetooth LE scanning inside a bound Android service and reports what it finds to client
 * Messengers. Client requests arrive at IncomingHandler and are re-posted to the background
 * ThreadedHandler. On that thread the start and stop methods register scan ids or regions with the
 * observers, update the shared DeviceFilterSet and start or stop the scanner. Scanner callbacks
 * are forwarded onto the same thread. Each advertisement is parsed into one packet type and
 * recorded in beaconScanner, and when a scan cycle ends the collected scan goes through the
 * observers and replies are sent out. Scan periods switch between the foreground values while
 * anything is ranging and the background values otherwise, and a Bluetooth state receiver pauses
 * and resumes scanning.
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
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.SecureRegion;
import com.estimote.sdk.Utils;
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
import com.estimote.sdk.service.internal.BeaconScanner;
import com.estimote.sdk.service.internal.BluetoothScanner;
import com.estimote.sdk.service.internal.BluetoothScannerAdapter;
import com.estimote.sdk.service.internal.CycleBluetoothScanner;
import com.estimote.sdk.service.internal.EidResolver;
import com.estimote.sdk.service.internal.JellyBeanBluetoothAdapter;
import com.estimote.sdk.service.internal.LollipopBluetoothAdapter;
import com.estimote.sdk.service.internal.MonitoringRegion;
import com.estimote.sdk.service.internal.MonitoringResult;
import com.estimote.sdk.service.internal.NearableObserver;
import com.estimote.sdk.service.internal.NearableUtils;
import com.estimote.sdk.service.internal.NoCycleBluetoothScanner;
import com.estimote.sdk.service.internal.RangingRegion;
import com.estimote.sdk.service.internal.RangingResult;
import com.estimote.sdk.service.internal.RegionObserver;
import com.estimote.sdk.service.internal.ScanPeriodData;
import com.estimote.sdk.service.internal.SecureUuidResolver;
import com.estimote.sdk.service.internal.ThreadedHandler;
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
 * Clients reach this service only through the Messenger returned from onBind. The MSG_ ids below
 * select an operation, and the string keys name the Bundle entries that carry its payload.
 */
public class BeaconService extends Service {

  //error ids
  /**
   * Error for unstable Bluetooth scanner. Possible Bluetooth chipset crash
   */
  public static final int ERROR_BLUETOOTH_SCANNER_UNSTABLE = -2;
  /**
   * A Bluetooth STATE_OFF that arrives less than this many seconds after the last STATE_ON counts
   * as a quick restart in the state receiver.
   */
  private static final long CRASH_THRESHOLD_IN_SEC = 10;
  /**
   * The unstable-scanner error is sent once the count of consecutive quick restarts goes above
   * this value, so on the fourth one in a row and after.
   */
  private static final int CRASH_COUNT = 3;
  //message ids
  public static final int MSG_START_RANGING = 1;
  public static final int MSG_STOP_RANGING = 2;
  public static final int MSG_RANGING_RESPONSE = 3;
  public static final int MSG_START_MONITORING = 4;
  public static final int MSG_STOP_MONITORING = 5;
  public static final int MSG_START_EDDYSTONE_SCANNING = 6;
  public static final int MSG_EDDYSTONE_SCAN_RESPONSE = 7;
  public static final int MSG_STOP_EDDYSTONE_SCANNING = 8;
  public static final int MSG_START_NEARABLE_SCANNING = 9;
  public static final int MSG_NEARABLE_SCAN_RESPONSE = 10;
  public static final int MSG_STOP_NEARABLE_SCANNING = 11;
  public static final int MSG_START_TELEMETRY_SCANNING = 12;
  public static final int MSG_TELEMETRY_SCAN_RESPONSE = 13;
  public static final int MSG_STOP_TELEMETRY_SCANNING = 14;
  public static final int MSG_START_LOCATION_SCANNING = 15;
  public static final int MSG_LOCATIONS_SCAN_RESPONSE = 16;
  public static final int MSG_STOP_LOCATION_SCANNING = 17;
  public static final int MSG_MONITORING_RESPONSE = 18;
  public static final int MSG_REGISTER_ERROR_LISTENER = 19;
  public static final int MSG_ERROR_RESPONSE = 20;
  public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 21;
  public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 22;
  public static final int MSG_SCAN_STARTED = 23;
  public static final int MSG_SCAN_STOPPED = 24;
  public static final int MSG_REGISTER_SCAN_STATUS_LISTENER = 25;
  //service bundles ids
  public static final String REGION_KEY = "region";
  public static final String REGION_ID_KEY = "regionId";
  /**
   * Reused as the key for the Parcelable lists in the Eddystone, nearable, telemetry and location
   * responses, not only for ranging results.
   */
  public static final String RANGING_RESULT_KEY = "rangingResult";
  public static final String MONITORING_RESULT_KEY = "monitoringResult";
  public static final String SCAN_PERIOD_KEY = "scanPeriod";
  /**
   * Int indicating an error code
   *
   * @see #ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING
   */
  public static final String ERROR_ID_KEY = "errorId";
  /**
   * Error for starting Bluetooth Low Energy Scanning failure
   */
  public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;
  /**
   * IncomingHandler is built with no Looper argument, so it is bound to the thread that creates
   * the service, which is the main thread. That is why every message is re-posted to the
   * background handler.
   */
  private final Messenger messenger = new Messenger(new IncomingHandler());
  /**
   * Gathers every parsed packet of the current cycle. newCycle hands back the batch as a
   * SingleScan, and stopScanning clears it.
   */
  private final BeaconScanner beaconScanner = new BeaconScanner();
  private final SecureUuidResolver secureUuidResolver = new SecureUuidResolver();
  private final EidResolver eidResolver = new EidResolver();
  private final EddystoneObserver eddystoneObserver = new EddystoneObserver();
  private final NearableObserver nearableObserver = new NearableObserver();
  private final RegionObserver regionObserver = new RegionObserver();
  private final TelemetryObserver telemetryObserver = new TelemetryObserver();
  private final LocationObserver locationObserver = new LocationObserver();
  /**
   * Picked in onCreate according to API level, a flag and batch-scan support. It drives the scan
   * cycles and is the one that receives alarmTick.
   */
  private BluetoothScanner bluetoothScanner;
  private BluetoothScannerAdapter bluetoothScannerAdapter;
  //handler for all background work
  private ThreadedHandler handler;
  /**
   * Each reply field keeps the replyTo of the latest matching start or register message. A later
   * client replaces an earlier one, so only one listener per kind gets results.
   */
  private Messenger errorReplyTo;
  private Messenger eddystoneReplyTo;
  private Messenger nearableReplyTo;
  private Messenger telemetryReplyTo;
  private Messenger locationsReplyTo;
  private BroadcastReceiver bluetoothBroadcastReceiver;
  private Messenger scanStatusReplyTo;
  /**
   * The foreground period is built from 1000 ms and 0 ms, and the background period from 10000 ms
   * and 30000 ms. Either one can be replaced by a message, but a new value takes effect only at
   * the next updateScanPeriods call.
   */
  private ScanPeriodData foregroundScanPeriod =
      new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
  private ScanPeriodData backgroundScanPeriod =
      new ScanPeriodData(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(30));
  private SignalFilterManager signalFilterManager;
  /**
   * Becomes true as soon as any SecureRegion is ranged or monitored. Nothing here resets it, so
   * secure resolving goes on for the rest of the service's life.
   */
  private boolean secureBeaconResolving = false;
  /**
   * Read by onStartCommand to decide between advancing the scanner and stopping the service.
   */
  private boolean bound;
  /**
   * Shared filter state pushed to the adapter after every change. Start and stop methods set the
   * per-type flags, and the Lollipop region listener sets regions.
   */
  private DeviceFilterSet filterSet = new DeviceFilterSet();
  private TelemetryParser telemetryParser = new TelemetryParser();
  /**
   * Set only after bluetoothScanner.start() returns true. It stops a second start, and it controls
   * whether the started and stopped notices are sent.
   */
  private boolean scanning;
  /**
   * Elapsed-realtime time of the last successful start or completed cycle. It stays null until
   * scanning first starts, and while it is null the end-of-cycle watchdog is disabled.
   */
  private Long lastScanCycle;
  /**
   * Set by updateScanPeriods, which onCreate calls, so it is not null by the time any scan packet
   * arrives.
   */
  private ScanPeriodData currentScanPeriod;

  /**
   * The order matters: scannerCallback must be created before createForwardingCallback wraps it,
   * because each wrapper captures the reference it is given.
   */
  @Override public void onCreate() {
    super.onCreate();
    L.i("Creating service");
    bound = false;
    handler = new ThreadedHandler("BeaconServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
    signalFilterManager = new SignalFilterManager(this);

    scannerCallback = createScannerCallback();

    // From Lollipop on, unless the flag forces the old API, the Lollipop adapter is used, with a
    // non-cycling scanner when batch scan is available and a cycling one otherwise. Older devices
    // get the JellyBean adapter with a cycling scanner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        && !Flags.FORCE_OLD_SCANNING_API.isSet(this)) {
      final LollipopBluetoothAdapter adapter =
          new LollipopBluetoothAdapter(getApplicationContext(), foregroundScanPeriod,
              createForwardingCallback(scannerCallback));
      // Keeps the adapter's hardware filters in step with the current region list. This listener
      // is installed only on the Lollipop path.
      regionObserver.setOnRegionsChangedListener(new RegionObserver.RegionsChangedListener() {
        @Override public void onRegionsChanged(List<Region> regions) {
          filterSet.regions = regions;
          adapter.updateFilters(filterSet);
        }
      });
      bluetoothScannerAdapter = adapter;
      if (adapter.isBatchModeAvailable()) {
        L.v("BATCH SCAN IS ON!");
        bluetoothScanner = new NoCycleBluetoothScanner(getApplicationContext(), handler,
            foregroundScanPeriod, adapter, createForwardingCallback(scannerCallback));
      } else {
        L.v("BATCH SCAN IS OFF!");
        bluetoothScanner = new CycleBluetoothScanner(getApplicationContext(), handler,
            foregroundScanPeriod, adapter, createForwardingCallback(scannerCallback));
      }
    } else {
      // The JellyBean adapter is assigned to the field inside the constructor's argument list, so
      // both fields are set in this branch too.
      bluetoothScanner = new CycleBluetoothScanner(getApplicationContext(), handler,
          foregroundScanPeriod,
          bluetoothScannerAdapter =
              new JellyBeanBluetoothAdapter(this, createForwardingCallback(scannerCallback)),
          createForwardingCallback(scannerCallback));
    }

    // Nothing is observed yet, so isRanging is false. This applies the background period and sets
    // currentScanPeriod before any scan starts.
    updateScanPeriods();

    bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
    registerReceiver(bluetoothBroadcastReceiver,
        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  /**
   * Reached when ScanAlarmBroadcastReceiver starts the service. A bound service with work to do
   * moves its scanner on by one alarm tick. Otherwise the service stops itself, and
   * START_NOT_STICKY keeps the system from recreating it after it is killed.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (bound && isObserving()) {
      bluetoothScanner.alarmTick();
    } else {
      stopSelf();
      L.d("Got wakeup intent. Let's Application#onCreate do its job");
    }
    return START_NOT_STICKY;
  }

  /**
   * The receiver is unregistered first so that no Bluetooth state change can post new work.
   * stopScanning runs here on the calling thread, while the scanner's destroy is posted to the
   * handler thread before that thread is asked to quit.
   */
  @Override public void onDestroy() {
    L.i("Service destroyed");
    unregisterReceiver(bluetoothBroadcastReceiver);
    stopScanning();
    handler.post(new Runnable() {
      @Override public void run() {
        bluetoothScanner.destroy();
      }
    });
    handler.quit();
    bound = false;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    bound = true;
    return messenger.getBinder();
  }

  /**
   * Returning true makes the system call onRebind rather than onBind when a client binds again,
   * and onRebind sets bound back to true.
   */
  @Override public boolean onUnbind(Intent intent) {
    bound = false;
    stopSelf();
    return true;
  }

  @Override public void onRebind(Intent intent) {
    bound = true;
  }

  /**
   * what, data and replyTo are copied out before posting because Android recycles a Message once
   * handleMessage returns. The Runnable then runs on the background handler thread, which the
   * start and stop methods require.
   */
  private class IncomingHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      final int what = msg.what;
      final Bundle bundle = msg.getData();
      final Messenger replyTo = msg.replyTo;
      handler.post(new Runnable() {
        @Override public void run() {
          switch (what) {
            case MSG_START_RANGING:
              // The class loader must be set so the Region parcelable, including a SecureRegion,
              // can be unmarshalled from the bundle.
              bundle.setClassLoader(Region.class.getClassLoader());
              RangingRegion rangingRegion =
                  new RangingRegion((Region) bundle.getParcelable(REGION_KEY), replyTo);
              startRanging(rangingRegion);
              break;
            case MSG_STOP_RANGING:
              stopRanging(bundle.getString(REGION_ID_KEY));
              break;
            case MSG_START_MONITORING:
              bundle.setClassLoader(Region.class.getClassLoader());
              MonitoringRegion monitoringRegion =
                  new MonitoringRegion((Region) bundle.getParcelable(REGION_KEY), replyTo);
              startMonitoring(monitoringRegion);
              break;
            case MSG_STOP_MONITORING:
              String monitoredRegionId = bundle.getString(REGION_ID_KEY);
              stopMonitoring(monitoredRegionId);
              break;
            case MSG_START_EDDYSTONE_SCANNING:
              // The sender's Messenger replaces any earlier Eddystone listener before scanning
              // begins.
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
            // Only the stored period is replaced here. Running scanners keep their current
            // settings until a later start, stop or end of cycle calls updateScanPeriods.
            case MSG_SET_FOREGROUND_SCAN_PERIOD:
              bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
              foregroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
              L.d("Setting foreground scan period: " + foregroundScanPeriod);
              break;
            case MSG_SET_BACKGROUND_SCAN_PERIOD:
              bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
              backgroundScanPeriod = bundle.getParcelable(SCAN_PERIOD_KEY);
              L.d("Setting background scan period: " + backgroundScanPeriod);
              break;
            case MSG_REGISTER_SCAN_STATUS_LISTENER:
              scanStatusReplyTo = replyTo;
              // A listener that registers while a scan is already running is told at once, because
              // it missed the earlier MSG_SCAN_STARTED.
              if (scanStatusReplyTo != null && scanning) {
                try {
                  scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
                } catch (RemoteException e) {
                  L.e("Unable to send start scan message to listener", e);
                }
              }
              break;
            default:
              L.d("Unknown message: what=" + what + " bundle=" + bundle);
          }
        }
      });
    }
  }

  /**
   * onLeScan and onScanCycleCompleted are re-posted to the handler thread, so the wrapped
   * callback's thread check passes whatever thread the scanner reports on. onError is passed
   * straight through on the caller's thread.
   */
  private BluetoothScanner.ScannerCallback createForwardingCallback(
      final BluetoothScanner.ScannerCallback callback) {
    return new BluetoothScanner.ScannerCallback() {
      @Override
      public void onLeScan(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord, final long timestamp) {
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
   * Adding a ranging region makes isRanging true, and startScanning calls updateScanPeriods, so
   * the scanner switches to the foreground period.
   */
  private void startRanging(RangingRegion rangingRegion) {
    L.v("Start ranging: " + rangingRegion.region);

    checkNotOnUiThread();

    regionObserver.add(rangingRegion);

    if (rangingRegion.region instanceof SecureRegion) {
      secureBeaconResolving = true;
    }
    startScanning();
  }

  /**
   * Scan periods are recomputed before the stop decision, so the observers that remain run at the
   * right period. For example, if only monitoring is left, the scanner drops to the background
   * period. Scanning stops only when nothing at all is observed.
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
   * Monitoring alone leaves isRanging false, so scanning starts with the background period unless
   * something else is ranging.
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
   * The Eddystone filter flag is pushed to the adapter before the scan starts, so the first scan
   * already accepts Eddystone frames.
   */
  private void startEddystoneScanning(String scanId) {
    L.v("Starting Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStart(scanId);
    filterSet.filterEddystone = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  /**
   * The flag is recomputed from the observer rather than cleared, because other Eddystone scan ids
   * may still be active.
   */
  private void stopEddystoneScanning(String scanId) {
    L.v("Stopping Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStop(scanId);
    filterSet.filterEddystone = eddystoneObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();
    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Works like Eddystone scanning: first the filter flag is set, then the filters are pushed, then
   * scanning starts.
   */
  private void startNearableScanning(String scanId) {
    L.v("Starting Nearable scanning");
    checkNotOnUiThread();
    nearableObserver.scanStart(scanId);
    filterSet.filterNearables = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  /**
   * filterNearables stays true while another nearable scan id is still registered.
   */
  private void stopNearableScanning(String scanId) {
    L.v("Stopping Nearable scanning");
    checkNotOnUiThread();
    nearableObserver.scanStop(scanId);
    filterSet.filterNearables = nearableObserver.isObserving();
    bluetoothScannerAdapter.updateFilters(filterSet);
    updateScanPeriods();
    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Works like Eddystone scanning, with the telemetry filter flag.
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
   * filterTelemetry follows whether any telemetry scan id remains.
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
   * Works like Eddystone scanning, with the location filter flag.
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
   * filterLocation follows whether any location scan id remains.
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
   * Synchronized because onDestroy calls stopScanning from the main thread while the handler
   * thread may be starting a scan. Periods are updated even when a scan is already running, so a
   * newly added ranging request switches it to foreground. If start() returns false, scanning
   * stays false, no notice is sent, and the next call tries again.
   */
  private synchronized void startScanning() {
    if (!isObserving()) {
      L.d("Not starting scanning, no monitored on ranged regions");
      return;
    }
    updateScanPeriods();
    if (!scanning) {
      boolean isScanStarted = bluetoothScanner.start();
      if (isScanStarted) {
        scanning = true;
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
   * Stops both the scanner and the adapter and discards packets that have not been processed. The
   * stopped notice goes out only if a scan had really started, and scanning is cleared afterwards
   * in every case.
   */
  private synchronized void stopScanning() {
    L.v("Stopping scanning");
    bluetoothScanner.stop();
    bluetoothScannerAdapter.stop();
    beaconScanner.clear();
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
   * True while any observer has a region or scan id registered. This decides whether scanning may
   * start or must stop.
   */
  private boolean isObserving() {
    return regionObserver.isObserving() //
        || eddystoneObserver.isObserving() //
        || nearableObserver.isObserving() //
        || telemetryObserver.isObserving() //
        || locationObserver.isObserving();
  }

  /**
   * True while any observer is ranging. This selects the foreground period and decides which
   * per-type observers are processed at the end of each cycle.
   */
  private boolean isRanging() {
    return regionObserver.isRanging() //
        || eddystoneObserver.isRanging() //
        || nearableObserver.isRanging() //
        || telemetryObserver.isRanging() //
        || locationObserver.isRanging();
  }

  /**
   * The same period is pushed to the scanner, the adapter, beaconScanner and regionObserver, so
   * their cycle lengths agree. For example, with only monitoring active, all four get the
   * 10000/30000 ms background period. The adapter also receives true and whether a monitored
   * region is currently occupied, while in foreground it receives false and true.
   */
  private void updateScanPeriods() {
    long now = SystemClock.elapsedRealtime();
    if (isRanging()) {
      currentScanPeriod = foregroundScanPeriod;
      bluetoothScanner.setScanPeriods(foregroundScanPeriod);
      bluetoothScannerAdapter.updateScanSettings(foregroundScanPeriod, false, true);
      beaconScanner.setScanPeriods(foregroundScanPeriod);
      regionObserver.setScanPeriods(foregroundScanPeriod);
    } else {
      currentScanPeriod = backgroundScanPeriod;
      bluetoothScanner.setScanPeriods(backgroundScanPeriod);
      bluetoothScannerAdapter.updateScanSettings(backgroundScanPeriod, true,
          regionObserver.isInAnyMonitoredRegion(now));
      beaconScanner.setScanPeriods(backgroundScanPeriod);
      regionObserver.setScanPeriods(backgroundScanPeriod);
    }
  }

  /**
   * Ranging results are sent first, then OUTSIDE notices with empty beacon lists for exited
   * monitors. A single try wraps both loops, so one failed send skips every reply after it.
   */
  private void invokeCallbacks(List<MonitoringRegion> exitedMonitors,
                               List<RangingRegion> rangedRegions) {

    try {
      for (RangingRegion rangingRegion : rangedRegions) {
        Message rangingResponseMsg = Message.obtain(null, MSG_RANGING_RESPONSE);
        rangingResponseMsg.getData().putParcelable(RANGING_RESULT_KEY,
            new RangingResult(rangingRegion.region, rangingRegion.getSortedBeacons()));
        rangingRegion.replyTo.send(rangingResponseMsg);
      }

      for (MonitoringRegion didEnterMonitor : exitedMonitors) {
        Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
        monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
            new MonitoringResult(didEnterMonitor.region, Region.State.OUTSIDE,
                Collections.<Beacon>emptyList()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
      }
    } catch (RemoteException e) {
      L.e("Error while delivering responses", e);
    }
  }

  /**
   * Sends INSIDE with the region's sorted beacons. As in invokeCallbacks, the first
   * RemoteException ends delivery for the rest of the list.
   */
  private void invokeEnterRegionCallbacks(List<MonitoringRegion> enteredRegions) {
    try {
      for (MonitoringRegion didEnterMonitor : enteredRegions) {
        Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
        monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
            new MonitoringResult(didEnterMonitor.region, Region.State.INSIDE,
                didEnterMonitor.getSortedBeacons()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
      }
    } catch (RemoteException e) {
      L.e("Error while delivering entered region callbacks", e);
    }
  }

  /**
   * The list is copied into an ArrayList of Parcelable because putParcelableArrayList needs that
   * type. It goes to the most recent Eddystone listener.
   */
  private void invokeEddystoneCallbacks(List<Eddystone> eddystones) {
    try {
      Message message = Message.obtain(null, MSG_EDDYSTONE_SCAN_RESPONSE);
      message.getData()
          .putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(eddystones));
      eddystoneReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Eddystone scan");
    }
  }

  /**
   * Same pattern as the Eddystone delivery, aimed at the latest nearable listener.
   */
  private void invokeNearableCallbacks(List<Nearable> nearables) {
    try {
      Message message = Message.obtain(null, MSG_NEARABLE_SCAN_RESPONSE);
      message.getData()
          .putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(nearables));
      nearableReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Nearable scan");
    }
  }

  /**
   * Same pattern, aimed at the latest telemetry listener.
   */
  private void invokeTelemetryCallbacks(List<EstimoteTelemetry> telemetries) {
    try {
      Message message = Message.obtain(null, MSG_TELEMETRY_SCAN_RESPONSE);
      message.getData()
          .putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(telemetries));
      telemetryReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Telemetry scan");
    }
  }

  /**
   * Same pattern, aimed at the latest location listener.
   */
  private void invokeLocationCallbacks(List<EstimoteLocation> proximities) {
    try {
      Message message = Message.obtain(null, MSG_LOCATIONS_SCAN_RESPONSE);
      message.getData()
          .putParcelableArrayList(RANGING_RESULT_KEY, new ArrayList<Parcelable>(proximities));
      locationsReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Location scan");
    }
  }

  /**
   * Called at the top of the start and stop methods and of the scan callbacks. The first check
   * fails when the caller is on the main thread.
   */
  private void checkNotOnUiThread() {
    Preconditions.checkArgument(Looper.getMainLooper().getThread() != Thread.currentThread(),
        "This cannot be run on UI thread, starting BLE scan can be expensive");
    Preconditions.checkNotNull(handler.getLooper() == Looper.myLooper(),
        "It must be executed on service's handlerThread");
  }

  /**
   * With no error listener registered, the error is dropped and no message is sent.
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
   * lastStart is the wall-clock time of the last STATE_ON. For example, Bluetooth comes on at t=0
   * and goes off at t=4 s: 4000 is less than 10000, so crashCounter becomes 1. A fourth quick off
   * in a row makes it 4, which is above 3, so the error is sent. An off 15 s after the on resets
   * the counter to 0, and an off before any on is not counted.
   */
  private BroadcastReceiver createBluetoothBroadcastReceiver() {
    return new BroadcastReceiver() {

      private Long lastStart = null;
      private int crashCounter = 0;

      @Override public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
          // Defaults to -1 when the extra is missing, and -1 matches neither branch, so nothing
          // happens.
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
          if (state == BluetoothAdapter.STATE_OFF) {
            if (lastStart != null) {
              long diff = System.currentTimeMillis() - lastStart;
              if (diff < TimeUnit.SECONDS.toMillis(CRASH_THRESHOLD_IN_SEC)) {
                ++crashCounter;
              } else {
                crashCounter = 0;
              }
              if (crashCounter > CRASH_COUNT) {
                sendError(ERROR_BLUETOOTH_SCANNER_UNSTABLE);
              }
            }
            // Scanning is stopped on the handler thread, the same thread where scans are started.
            handler.post(new Runnable() {
              @Override public void run() {
                L.i("Bluetooth is OFF: stopping scanning");
                stopScanning();
              }
            });
          } else if (state == BluetoothAdapter.STATE_ON) {
            lastStart = System.currentTimeMillis();
            handler.post(new Runnable() {
              @Override public void run() {
                // Checked again on the handler thread, because observers can change between the
                // broadcast and this Runnable.
                if (!isObserving()) {
                  return;
                }
                L.i("Bluetooth is ON: resuming scanning");
                startScanning();
              }
            });
          }
        }
      }
    };
  }

  /**
   * Acts as a watchdog when the scanner does not report cycle ends: if more than 1.5 times
   * scanPeriodMillis have passed since the last cycle, one completion is posted. For example, with
   * scanPeriodMillis 1000 the limit is 1000 + 500 = 1500 ms, so a packet 1600 ms after
   * lastScanCycle triggers it. lastScanCycle is reset before posting so the next packets do not
   * post again.
   */
  private void checkForEndOfScanCycle() {

    long now = SystemClock.elapsedRealtime();

    if (lastScanCycle != null && (now - lastScanCycle) > (
        currentScanPeriod.scanPeriodMillis + (currentScanPeriod.scanPeriodMillis / 2))) {
      lastScanCycle = now;
      // onLeScan already runs on the handler thread, so the posted completion runs after the
      // current packet has been recorded and includes it.
      handler.post(new Runnable() {
        @Override public void run() {
          scannerCallback.onScanCycleCompleted();
        }
      });
    }
  }

  /**
   * This is the unwrapped callback and expects the handler thread. onCreate assigns it before
   * wrapping, and the watchdog calls it directly.
   */
  BluetoothScanner.ScannerCallback scannerCallback;
  private BluetoothScanner.ScannerCallback createScannerCallback() {
    return new BluetoothScanner.ScannerCallback() {

      // Parsers run in a fixed order: Estimote beacon, Eddystone, Eddystone EID, nearable,
      // telemetry, location. The first one to produce an object records it and returns. A parser
      // that throws is logged, and the next type is tried.
      @Override public void onLeScan(BluetoothDevice device, final int rssi, ScanRecord scanRecord,
                                     final long timestamp) {
        checkNotOnUiThread();

        checkForEndOfScanCycle();

        // The scanner's timestamp is used for the signal filter and as the found time, while cycle
        // bookkeeping uses elapsedRealtime.
        final long now = timestamp;
        // The ESTIMOTE_DEFAULT filtered RSSI is used for beacons, Eddystone and EID. Nearable and
        // location packets are filtered again under their own packet types, and telemetry gets the
        // raw rssi.
        final int filteredRssi =
            signalFilterManager.filter(device, rssi, now, PacketType.ESTIMOTE_DEFAULT);

        Beacon beacon = null;
        try {
          beacon = Utils.beaconFromLeScan(device, filteredRssi, scanRecord);
        } catch (Exception e) {
          L.e("Packet parsing error", e);
        }
        if (beacon != null) {

          //handle beacon
          beaconScanner.found(beacon, now);

          //check if it is secure beacon if enabled
          if (secureBeaconResolving) {
            // Secure resolving runs on top of normal handling, not instead of it. The resolved
            // beacon is recorded and checked for region entry with the beacon passed in the second
            // argument, while the unresolved beacon is processed right away below.
            final Beacon b = beacon;
            secureUuidResolver.tryToResolve(b, new SecureUuidResolver.ResolveCallback() {
              @Override public void onResolved(final Beacon resolvedBeacon) {
                beaconScanner.foundSecure(resolvedBeacon, now);

                invokeEnterRegionCallbacks(
                    regionObserver.processEnteredRegions(null, resolvedBeacon, now));
              }
            });
          }
          invokeEnterRegionCallbacks(regionObserver.processEnteredRegions(beacon, null, now));
          return;
        }

        Eddystone eddystone = null;
        try {
          eddystone = EddystoneUtils.parseEddystone(device, filteredRssi, scanRecord, now);
        } catch (Exception e) {
          L.e("Eddystone packet parsing error", e);
        }

        if (eddystone != null) {
          beaconScanner.found(eddystone, now);
          return;
        }

        EddystoneEIDFrame eddystoneEIDFrame = null;
        try {
          eddystoneEIDFrame = EddystoneUtils.parseEddystoneEid(device, filteredRssi, scanRecord,
              now);
          // Once an EID frame parses, the method returns without waiting for resolution, and the
          // Eddystone is recorded only when the resolver calls back. The catch also covers
          // exceptions thrown by tryToResolve.
          if (eddystoneEIDFrame != null) {
            eidResolver.tryToResolve(eddystoneEIDFrame, new EidResolver.ResolveCallback() {
              @Override public void onResolved(Eddystone eddystone) {
                beaconScanner.found(eddystone, now);
              }
            });

            return;
          }
        } catch (Exception e) {
          L.e("Eddystone EID packet parsing error", e);
        }

        Nearable nearable = null;
        try {
          nearable = NearableUtils.parse(scanRecord,
              signalFilterManager.filter(device, rssi, now, PacketType.NEARABLE));
        } catch (Exception e) {
          L.e("Nearable packet parsing error", e);
        }

        if (nearable != null) {
          beaconScanner.found(nearable, now);
          return;
        }

        try {
          // Parsed with the unfiltered rssi, unlike the other types.
          EstimoteTelemetry telemetry = telemetryParser.parse(device, scanRecord, rssi, now);
          if (telemetry != null) {
            beaconScanner.found(telemetry, now);
            return;
          }
        } catch (Exception e) {
          L.e("Telemetry packet parsing error", e);
        }

        EstimoteLocation location = null;
        try {
          location = LocationUtils.parse(scanRecord,
              signalFilterManager.filter(device, rssi, now, PacketType.LOCATION));
          // Location is the last type tried, so a packet that matches no type ends here and is
          // recorded nowhere.
          if (location == null) {
            return;
          }
          beaconScanner.found(location, now);
        } catch (Exception e) {
          L.e("Location packet parsing error", e);
          return;
        }
      }

      // Takes a snapshot of the cycle, processes regions, then the per-type observers that are
      // ranging, then sends ranging and exit replies. Periods are recomputed when a monitored
      // region is occupied or was just left, so background adapter settings follow occupancy.
      // Resetting lastScanCycle afterwards restarts the watchdog.
      @Override public void onScanCycleCompleted() {
        checkNotOnUiThread();
        long now = SystemClock.elapsedRealtime();
        BeaconScanner.SingleScan singleScan = beaconScanner.newCycle(now);
        final RegionObserver.Observation observation = regionObserver.process(singleScan, now);

        //process other observers
        if (eddystoneObserver.isRanging()) {
          invokeEddystoneCallbacks(eddystoneObserver.process(singleScan));
        }
        if (nearableObserver.isRanging()) {
          invokeNearableCallbacks(nearableObserver.process(singleScan));
        }
        if (telemetryObserver.isRanging()) {
          invokeTelemetryCallbacks(telemetryObserver.process(singleScan));
        }
        if (locationObserver.isRanging()) {
          invokeLocationCallbacks(locationObserver.process(singleScan));
        }

        //invoke callbacks
        invokeCallbacks(observation.exitedRegions, observation.rangedRegions);

        if (regionObserver.isInAnyMonitoredRegion(now) || !observation.exitedRegions.isEmpty()) {
          updateScanPeriods();
        }

        lastScanCycle = SystemClock.elapsedRealtime();
      }

      // Reached straight from the forwarding callback, not through the handler. Scanning is
      // stopped before the error listener hears about it.
      @Override public void onError(int errorId) {
        stopScanning();
        sendError(errorId);
      }
    };
  }

  /**
   * Scheduler, so we can wakeup Service when needed and start next scan cycle
   */
  public static class ScanAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Cached across calls, so each setAlarm reuses one PendingIntent with request code 0.
     * AlarmManager replaces an earlier alarm that uses the same PendingIntent, so at most one
     * wakeup is pending.
     */
    private static PendingIntent pendingIntent;

    /**
     * ELAPSED_REALTIME_WAKEUP counts from boot time and wakes the device, so the next scan cycle
     * can fire even when the device is asleep. inMilis is an offset from now.
     */
    public static void setAlarm(Context context, long inMilis) {
      if (pendingIntent == null) {
        Intent intent = new Intent(context, ScanAlarmBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + inMilis, pendingIntent);
    }

    /**
     * Cancels the alarm held by the cached PendingIntent that setAlarm created.
     */
    public static void cancelAlarm(Context context) {
      AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      alarmManager.cancel(pendingIntent);
    }

    /**
     * Starting the service delivers onStartCommand, which either advances the scanner with
     * alarmTick or stops a service that has no bound client or nothing to observe.
     */
    @Override public void onReceive(Context context, Intent intent) {
      context.startService(new Intent(context, BeaconService.class));
    }
  }

}
