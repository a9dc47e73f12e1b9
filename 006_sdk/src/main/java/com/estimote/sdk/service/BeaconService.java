/*
 * Runs Bluetooth LE scanning as a bound Android service and reports what it finds to clients over
 * Messenger messages. Client requests arrive through IncomingHandler and are re-posted onto a
 * ThreadedHandler, where region, Eddystone and Nearable observers are updated and the shared
 * BluetoothScanner is started or stopped. Scan results come back through the scanner callbacks:
 * each packet is parsed as a beacon, then as an Eddystone, then as a Nearable, and buffered in
 * BeaconScanner. At the end of each scan cycle the buffer is turned into ranging, exit, Eddystone
 * and Nearable replies. Whether any observer is ranging decides whether the foreground or the
 * background scan period is applied.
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
import android.os.RemoteException;
import android.os.SystemClock;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.SecureRegion;
import com.estimote.sdk.Utils;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.eddystone.Eddystone;
import com.estimote.sdk.eddystone.internal.EddystoneObserver;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.BeaconScanner;
import com.estimote.sdk.service.internal.BluetoothScanner;
import com.estimote.sdk.service.internal.BluetoothScannerAdapter;
import com.estimote.sdk.service.internal.CycleBluetoothScanner;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeaconService extends Service {
  /**
   * Message codes shared with clients: requests and replies travel through the same Messenger
   * protocol, so both sides must use these exact values.
   */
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
  public static final int MSG_MONITORING_RESPONSE = 12;

  public static final int MSG_REGISTER_ERROR_LISTENER = 13;
  public static final int MSG_ERROR_RESPONSE = 14;

  public static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 15;
  public static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 16;

  public static final int MSG_SCAN_STARTED = 17;
  public static final int MSG_SCAN_STOPPED = 18;
  public static final int MSG_REGISTER_SCAN_STATUS_LISTENER = 19;

  public static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

  public static final String REGION_KEY = "region";
  public static final String REGION_ID_KEY = "regionId";
  /**
   * RANGING_RESULT_KEY also carries the Eddystone and Nearable lists, not only RangingResult
   * parcels.
   */
  public static final String RANGING_RESULT_KEY = "rangingResult";
  public static final String MONITORING_RESULT_KEY = "monitoringResult";
  public static final String SCAN_PERIOD_KEY = "scanPeriod";
  public static final String ERROR_ID_KEY = "errorId";

  /**
   * Built in a field initializer, so IncomingHandler binds to the looper of the thread that
   * constructs the service; its only job is to hand each message over to the worker handler.
   */
  private final Messenger messenger = new Messenger(new IncomingHandler());

  private ThreadedHandler handler;
  private boolean bound;

  /**
   * Defaults used while something is ranging; the 0 s second value applies to the foreground only.
   */
  private ScanPeriodData foregroundScanPeriod =
      new ScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
  /**
   * Defaults used when observers only monitor; replaced at runtime by the scan-period messages.
   */
  private ScanPeriodData backgroundScanPeriod =
      new ScanPeriodData(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(30));
  private BluetoothScanner bluetoothScanner;
  private BluetoothScannerAdapter bluetoothScannerAdapter;
  private BroadcastReceiver bluetoothBroadcastReceiver;

  private Messenger errorReplyTo;
  private Messenger eddystoneReplyTo;
  private Messenger nearableReplyTo;
  private Messenger scanStatusReplyTo;

  private final BeaconScanner beaconScanner = new BeaconScanner();
  private final SecureUuidResolver secureUuidResolver = new SecureUuidResolver();
  private SignalFilterManager signalFilterManager;

  private final EddystoneObserver eddystoneObserver = new EddystoneObserver();
  private final NearableObserver nearableObserver = new NearableObserver();
  private final RegionObserver regionObserver = new RegionObserver();
  /**
   * Set once any secure region is ranged or monitored and not cleared in this class, so from then
   * on every parsed beacon is also passed to the UUID resolver.
   */
  private boolean secureBeaconResolving = false;
  /**
   * Shared filter state: region changes, Eddystone and Nearable requests each edit one part of it
   * and then push the whole set to the adapter.
   */
  private DeviceFilterSet filterSet = new DeviceFilterSet();

  /**
   * Wakes the service from an alarm; the service then decides in onStartCommand whether to advance
   * the scan cycle or shut down.
   */
  public static class ScanAlarmBroadcastReceiver extends BroadcastReceiver {
    private static PendingIntent pendingIntent;

    public static void setAlarm(Context context, long millisFromNow) {
      // The PendingIntent is cached in a static field so that later calls reuse it, and a new
      // alarm with the same intent replaces the earlier one.
      if (pendingIntent == null) {
        Intent intent = new Intent(context, ScanAlarmBroadcastReceiver.class);
        pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so scan cycles keep
      // advancing while the screen is off.
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + millisFromNow, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
      Intent intent = new Intent(context, BeaconService.class);
      context.startService(intent);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    L.i("Creating service");
    bound = false;

    // Every service operation and scan callback is funnelled onto this thread so that observers,
    // filters and scanner state are touched from one thread only.
    handler = new ThreadedHandler("BeaconServiceThread", 10);

    signalFilterManager = new SignalFilterManager(this);

    // The scanner gets the raw callback while the adapter gets the forwarding wrapper, so packets
    // and cycle ends coming from the adapter are re-posted onto the worker thread.
    final BluetoothScanner.ScannerCallback callback = createScannerCallback();
    // The Lollipop scanning API is used on API 21+ unless the FORCE_OLD_SCANNING_API flag is set
    // for this context; otherwise the JellyBean adapter is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        !Flags.FORCE_OLD_SCANNING_API.isSet(this)) {
      final LollipopBluetoothAdapter adapter = new LollipopBluetoothAdapter(
          getApplicationContext(), foregroundScanPeriod,
          createForwardingCallback(callback));

      // Only the Lollipop adapter takes region filters, so this listener copies the current region
      // list into the filter set whenever regions are added or removed.
      regionObserver.setOnRegionsChangedListener(new RegionObserver.RegionsChangedListner() {
        @Override
        public void onRegionsChanged(List<Region> regions) {
          filterSet.regions = regions;
          adapter.updateFilters(filterSet);
        }
      });

      bluetoothScannerAdapter = adapter;
      // In batch mode the adapter delivers results on its own schedule, so no manual start/stop
      // cycling is layered on top.
      if (adapter.isBatchMode()) {
        bluetoothScanner = new NoCycleBluetoothScanner(
            getApplicationContext(), handler, foregroundScanPeriod, adapter, callback);
      } else {
        bluetoothScanner = new CycleBluetoothScanner(
            getApplicationContext(), handler, foregroundScanPeriod, adapter, callback);
      }

    } else {
      bluetoothScannerAdapter = new JellyBeanBluetoothAdapter(this,
          createForwardingCallback(callback));

      bluetoothScanner = new CycleBluetoothScanner(
          getApplicationContext(), handler, foregroundScanPeriod,
          bluetoothScannerAdapter, callback);
    }

    // Called here with nothing observed yet, so the scanner and adapter start with the background
    // period instead of the foreground period they were built with.
    updateScanPeriods();
    bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
    registerReceiver(bluetoothBroadcastReceiver,
        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  /**
   * Wraps a callback so that packets and cycle ends run on the worker thread; onError is passed
   * through directly on the caller's thread.
   */
  private BluetoothScanner.ScannerCallback createForwardingCallback(
      final BluetoothScanner.ScannerCallback callback) {
    return new BluetoothScanner.ScannerCallback() {
      @Override
      public void onLeScan(final BluetoothDevice device, final int rssi,
                           final ScanRecord scanRecord, final long timestamp) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onLeScan(device, rssi, scanRecord, timestamp);
          }
        });
      }

      @Override
      public void onScanCycleCompleted() {
        handler.post(new Runnable() {
          @Override
          public void run() {
            callback.onScanCycleCompleted();
          }
        });
      }

      @Override
      public void onError(int errorId) {
        callback.onError(errorId);
      }
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The alarm may fire after clients have unbound or stopped all scans; the service then stops
    // itself instead of scanning with nobody listening.
    if (!bound || !isObserving()) {
      stopSelf();
      L.d("Got wakeup intent. Let's Application#onCreate do its job");
    } else {
      bluetoothScanner.alarmTick();
    }
    // START_NOT_STICKY keeps the system from recreating the service after it is killed; the next
    // alarm or bind starts it again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    L.i("Service destroyed");
    // The receiver is removed first so that no Bluetooth state change can post work to the handler
    // after it quits.
    unregisterReceiver(bluetoothBroadcastReceiver);
    stopScanning();
    // Queued rather than run inline so that the scanner is destroyed after any work already
    // waiting on the worker thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        bluetoothScanner.destroy();
      }
    });
    handler.quit();
    bound = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    bound = true;
    return messenger.getBinder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bound = false;
    // Stops the service as soon as the last client unbinds; returning true asks the system to call
    // onRebind on a later bind.
    stopSelf();
    // Let us rebind. Not recreate
    return true;
  }

  @Override
  public void onRebind(Intent intent) {
    bound = true;
  }

  /**
   * The region is added before scanning starts, so isObserving is true and startScanning does not
   * return early.
   */
  private void startRanging(RangingRegion rangingRegion) {
    checkNotOnUiThread();
    L.v("Start ranging: " + rangingRegion.region);
    regionObserver.add(rangingRegion);
    if (rangingRegion.region instanceof SecureRegion) {
      secureBeaconResolving = true;
    }
    startScanning();
  }

  private void stopRanging(String regionId) {
    L.v("Stopping ranging: " + regionId);
    checkNotOnUiThread();
    regionObserver.removeByRangingId(regionId);
    // Scanning stops only when no region, Eddystone or Nearable observer is left; otherwise the
    // scanner keeps running for the others.
    if (!isObserving()) {
      stopScanning();
    }
  }

  private void startMonitoring(MonitoringRegion monitoringRegion) {
    checkNotOnUiThread();
    L.v("Starting monitoring: " + monitoringRegion.region);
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
    if (!isObserving()) {
      stopScanning();
    }
  }

  private void startEddystoneScanning(final String scanId) {
    L.v("Starting Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStart(scanId);
    // The filter flag is set before start so that the adapter's filters already admit Eddystone
    // packets when scanning begins.
    filterSet.filterEddystone = true;
    bluetoothScannerAdapter.updateFilters(filterSet);
    startScanning();
  }

  private void stopEddystoneScanning(final String scanId) {
    L.v("Stopping Eddystone scanning");
    checkNotOnUiThread();
    eddystoneObserver.scanStop(scanId);
    // Clears the Eddystone filter flag on any stop request, whatever scan id was given.
    filterSet.filterEddystone = false;
    bluetoothScannerAdapter.updateFilters(filterSet);
    if (!isObserving()) {
      stopScanning();
    }
  }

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
    filterSet.filterNearables = false;
    bluetoothScannerAdapter.updateFilters(filterSet);
    if (!isObserving()) {
      stopScanning();
    }
  }

  /**
   * Also called on every start request while already scanning; updateScanPeriods then switches to
   * the foreground period as soon as something ranges.
   */
  private void startScanning() {
    if (!isObserving()) {
      L.d("Not starting scanning, no monitored on ranged regions");
      return;
    }
    updateScanPeriods();
    boolean result = bluetoothScanner.start();
    // MSG_SCAN_STARTED goes out only when the scanner reports a successful start and a status
    // listener is registered.
    if (scanStatusReplyTo != null && result) {
      try {
        scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STARTED));
      } catch (RemoteException e) {
        L.e("Unable to send start scan message to listener", e);
      }
    }
  }

  private boolean isObserving() {
    return regionObserver.isObserving() ||
           eddystoneObserver.isObserving() ||
           nearableObserver.isObserving();
  }

  /**
   * Ranging selects the foreground period; a service that is only monitoring counts as observing
   * but not ranging and so scans with the background period.
   */
  private boolean isRanging() {
    return regionObserver.isRanging() ||
           eddystoneObserver.isRanging() ||
           nearableObserver.isRanging();
  }

  private void stopScanning() {
    bluetoothScanner.stop();
    // Drops packets buffered in the current cycle so that a later start does not report stale
    // sightings.
    beaconScanner.clear();
    updateScanPeriods();

    // Everything has stopped, so send the message
    if (scanStatusReplyTo != null) {
      try {
        scanStatusReplyTo.send(Message.obtain(null, MSG_SCAN_STOPPED));
      } catch (RemoteException e) {
        L.e("Unable to send stop scan message to listener", e);
      }
    }
  }

  private void updateScanPeriods() {
    if (isRanging()) {
      bluetoothScanner.setScanPeriods(foregroundScanPeriod);
      // The boolean passed to the adapter is false for foreground and true for background
      // settings.
      bluetoothScannerAdapter.updateScanSettings(foregroundScanPeriod, false);
    } else {
      bluetoothScanner.setScanPeriods(backgroundScanPeriod);
      bluetoothScannerAdapter.updateScanSettings(backgroundScanPeriod, true);
    }
  }

  private void invokeCallbacks(List<MonitoringRegion> exitedMonitors,
                               List<RangingRegion> rangedRegions) {
    // A single try wraps every send, so a RemoteException from one client skips all later replies
    // in this batch; for example, with two ranged regions whose first client has died, the second
    // gets no result for that cycle.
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
            new MonitoringResult(didEnterMonitor.region, Region.State.OUTSIDE, Collections.<Beacon>emptyList()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
      }
    } catch (RemoteException e) {
      L.e("Error while delivering responses", e);
    }
  }

  private void invokeEnterRegionCallbacks(List<MonitoringRegion> enteredRegions) {
    try {
      for (MonitoringRegion didEnterMonitor : enteredRegions) {
        Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
        monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY,
            new MonitoringResult(didEnterMonitor.region, Region.State.INSIDE, didEnterMonitor.getSortedBeacons()));
        didEnterMonitor.replyTo.send(monitoringResponseMsg);
      }
    } catch (RemoteException e) {
      L.e("Error while delivering entered region callbacks", e);
    }
  }

  private void invokeEddystoneCallbacks(List<Eddystone> eddystones) {
    try {
      Message message = Message.obtain(null, MSG_EDDYSTONE_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY,
          new ArrayList<Eddystone>(eddystones));
      // Only called while the Eddystone observer is ranging, and eddystoneReplyTo is set by the
      // start message before that.
      eddystoneReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Eddystone scan");
    }
  }

  private void invokeNearableCallbacks(List<Nearable> nearables) {
    try {
      Message message = Message.obtain(null, MSG_NEARABLE_SCAN_RESPONSE);
      message.getData().putParcelableArrayList(RANGING_RESULT_KEY,
          new ArrayList<Nearable>(nearables));
      nearableReplyTo.send(message);
    } catch (RemoteException e) {
      L.e("Error while delivering Nearable scan");
    }
  }

  private class IncomingHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      final int what = msg.what;
      final Bundle bundle = msg.getData();
      final Messenger replyTo = msg.replyTo;
      // The what code, bundle and replyTo are copied out first because Android recycles the
      // Message after handleMessage returns; the work itself then runs on the worker thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          switch (what) {
            case MSG_START_RANGING:
              // The class loader must be set before getParcelable so that the Region parcel can be
              // rebuilt from the client's data.
              bundle.setClassLoader(Region.class.getClassLoader());
              RangingRegion rangingRegion = new RangingRegion(bundle.<Region>getParcelable(REGION_KEY), replyTo);
              startRanging(rangingRegion);
              break;
            case MSG_STOP_RANGING:
              stopRanging(bundle.getString(REGION_ID_KEY));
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
              // Only one Eddystone reply target is kept; a later start message from another client
              // replaces it.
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
            case MSG_REGISTER_ERROR_LISTENER:
              errorReplyTo = replyTo;
              break;
            case MSG_SET_FOREGROUND_SCAN_PERIOD:
              bundle.setClassLoader(ScanPeriodData.class.getClassLoader());
              // Only stored here; the new period takes effect the next time updateScanPeriods
              // runs, which is when scanning starts or stops.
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
              break;
            default:
              L.d("Unknown message: what=" + what + " bundle=" + bundle);
          }
        }
      });
    }
  }

  private void checkNotOnUiThread() {
    // Guards every start/stop path and scan callback: they must not run on the main thread,
    // because starting a BLE scan can be slow.
    Preconditions.checkArgument(Looper.getMainLooper().getThread() != Thread.currentThread(),
        "This cannot be run on UI thread, starting BLE scan can be expensive");
    Preconditions.checkNotNull(handler.getLooper() == Looper.myLooper(),
        "It must be executed on service's handlerThread");
  }

  private void sendError(Integer errorId) {
    // Errors are dropped when no client has registered an error listener.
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

  private BroadcastReceiver createBluetoothBroadcastReceiver() {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Bluetooth broadcasts arrive on the main thread, so both reactions are posted to the
        // worker thread to stay in order with the other scanner work.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
          int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
          if (state == BluetoothAdapter.STATE_OFF) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                L.i("Bluetooth is OFF: stopping scanning");
                stopScanning();
              }
            });
          } else if (state == BluetoothAdapter.STATE_ON) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // After Bluetooth comes back, scanning resumes only when at least one observer is
                // still active; the scanner was stopped when the state went OFF.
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

  private BluetoothScanner.ScannerCallback createScannerCallback() {
    return new BluetoothScanner.ScannerCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
        checkNotOnUiThread();

        // The packet's own timestamp is used as the time for filtering, sightings and region
        // entry, rather than the time this callback runs.
        final long now = timestamp;
        // RSSI is smoothed per device with the default packet type; the same filtered value feeds
        // both the beacon and the Eddystone parsers.
        int filteredRssi = signalFilterManager.filter(device, rssi, now, PacketType.ESTIMOTE_DEFAULT);
        Beacon beacon = null;
        // Parse failures are only logged, so a malformed packet falls through and is tried as the
        // next packet type.
        try {
          beacon = Utils.beaconFromLeScan(device, filteredRssi, scanRecord);
        } catch (Exception e) {
          L.e("Packet parsing error", e);
        }
        if (beacon != null) {
          beaconScanner.found(beacon, now);
          if (secureBeaconResolving) {
            // Resolution reports through a callback; the resolved beacon is then recorded as
            // secure and checked for region entry separately from the plain beacon.
            secureUuidResolver.tryToResolve(beacon, new SecureUuidResolver.ResolveCallback() {
              @Override
              public void onResolved(Beacon resolvedBeacon) {
                beaconScanner.foundSecure(resolvedBeacon, now);
                invokeEnterRegionCallbacks(
                    regionObserver.processEnteredRegions(null, resolvedBeacon, now));
              }
            });
          }
          // Entry is checked on every packet rather than at cycle end, so INSIDE replies go out as
          // soon as a matching beacon is seen.
          invokeEnterRegionCallbacks(
              regionObserver.processEnteredRegions(beacon, null, now));
          // A packet that parses as a beacon is not tried as an Eddystone or Nearable.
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

        Nearable nearable = null;
        try {
          // Nearables are filtered again from the raw RSSI with their own packet type, separate
          // from the value computed above.
          nearable = NearableUtils.parse(scanRecord,
              signalFilterManager.filter(device, rssi, now, PacketType.NEARABLE));
        } catch (Exception e) {
          L.e("Nearable packet parsing error", e);
        }
        if (nearable != null) {
          beaconScanner.found(nearable, now);
        }
      }

      @Override
      public void onScanCycleCompleted() {
        checkNotOnUiThread();
        // Cycle end is stamped with the current elapsed real time, not a packet timestamp.
        final long now = SystemClock.elapsedRealtime();
        // Closes the current cycle's buffer; every observer below reads the same snapshot.
        BeaconScanner.SingleScan singleScan = beaconScanner.newCycle(now);
        RegionObserver.Observation observation = regionObserver.process(singleScan, now);
        // Eddystone and Nearable lists are sent only while their observers are ranging, which also
        // ensures their reply targets have been set.
        if (eddystoneObserver.isRanging()) {
          invokeEddystoneCallbacks(eddystoneObserver.process(singleScan));
        }
        if (nearableObserver.isRanging()) {
          invokeNearableCallbacks(nearableObserver.process(singleScan));
        }
        invokeCallbacks(observation.exitedRegions, observation.rangedRegions);
      }

      @Override
      public void onError(int errorId) {
        // Any scanner error stops scanning completely before the error code is forwarded to the
        // registered error listener.
        stopScanning();
        sendError(errorId);
      }
    };
  }
}
