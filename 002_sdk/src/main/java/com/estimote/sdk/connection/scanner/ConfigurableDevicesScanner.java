/*
 * Scans Bluetooth LE advertisements for connectable proximity beacons, location beacons and
 * nearables, keeps the latest sighting of each, and regularly hands a sorted list to a caller's
 * callback. Each advertisement reaches the callback from createCallback, which runs the check
 * method for every accepted type; a match is stored through foundDevice. flushDevices prunes stale
 * entries, sorts by signal strength and passes the list to filter, which can keep only devices the
 * cloud reports as owned and fetches that list when needed. scanForDevices sets the callback and
 * filters, starts the scan and a 3-second flush loop; stopScanning ends both and clears state.
 */
package com.estimote.sdk.connection.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.Nearable;
import com.estimote.sdk.Region;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.connection.internal.PacketType;
import com.estimote.sdk.eddystone.internal.EddystoneUtils;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.Objects;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.android_21.BluetoothUuid;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.service.internal.BluetoothScanner;
import com.estimote.sdk.service.internal.BluetoothScannerAdapter;
import com.estimote.sdk.service.internal.JellyBeanBluetoothAdapter;
import com.estimote.sdk.service.internal.LollipopBluetoothAdapter;
import com.estimote.sdk.service.internal.NearableUtils;
import com.estimote.sdk.service.internal.ScanPeriodData;
import com.estimote.sdk.service.internal.filters.DeviceFilterSet;
import com.estimote.sdk.service.internal.filters.SignalFilterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.estimote.sdk.connection.scanner.DeviceType.LOCATION_BEACON;
import static com.estimote.sdk.connection.scanner.DeviceType.NEARABLE;
import static com.estimote.sdk.connection.scanner.DeviceType.PROXIMITY_BEACON;

public class ConfigurableDevicesScanner {

  private static final ParcelUuid DEVICE_ID_SERVICE = // bytes: 0x9a 0xfe
      BluetoothUuid.parseUuidFrom(new byte[] { (byte) 0x9a, (byte) 0xfe });
  private static final int IBEACON_MANUF_ID = 0x4c;
  /**
   * flushDevices compares elapsedRealtime minus discoveryTime against this, so a device not seen
   * for over 30 s drops out of the next list.
   */
  private static final long DEVICE_EXPIRATION_TIME_MS = 30000; // 30 seconds
  /**
   * Passed to the adapter through ScanPeriodData with a wait of 0.
   */
  private static final int SCAN_PERIOD_MILLIS = 2000;
  /**
   * restartScan stops and starts the adapter on every second call; with the 3-second flush loop
   * that is every 6 seconds.
   */
  private static final int SCAN_RESTART_IN_CYCLES = 2;

  public interface ScannerCallback {
    void onDevicesFound(List<ScanResultItem> devices);
  }

  /**
   * One sighting of a device; equality and hash use only the device, so a newer sighting of the
   * same device replaces the older one in the devices set.
   */
  public static class ScanResultItem implements Parcelable {
    public final ConfigurableDevice device;
    public final Long discoveryTime;
    public final Integer rssi;
    public final Integer txPower;

    public ScanResultItem(ConfigurableDevice device, Long discoveryTime, Integer rssi,
        Integer txPower) {
      Preconditions.checkNotNull(device);
      this.device = device;
      this.discoveryTime = discoveryTime;
      this.rssi = rssi;
      this.txPower = txPower;
    }

    /**
     * Read order must match writeToParcel: device, rssi, txPower, then discoveryTime.
     */
    private ScanResultItem(Parcel parcel) {
      device = parcel.readParcelable(ConfigurableDevice.class.getClassLoader());
      rssi = parcel.readInt();
      txPower = parcel.readInt();
      discoveryTime = parcel.readLong();
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ScanResultItem that = (ScanResultItem) o;

      // rssi, txPower and time are ignored, so two sightings of one device compare equal.
      return device != null ? device.equals(that.device) : that.device == null;
    }

    @Override public int hashCode() {
      return device != null ? device.hashCode() : 0;
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeParcelable(device, flags);
      parcel.writeInt(rssi);
      parcel.writeInt(txPower);
      parcel.writeLong(discoveryTime);
    }

    public static final Parcelable.Creator<ScanResultItem> CREATOR =
        new Parcelable.Creator<ScanResultItem>() {
          public ScanResultItem createFromParcel(Parcel parcel) {
            return new ScanResultItem(parcel);
          }

          public ScanResultItem[] newArray(int size) {
            return new ScanResultItem[size];
          }
        };
  }

  /**
   * Latest sighting per device; guarded by the synchronized foundDevice, flushDevices and
   * stopScanning.
   */
  private final Set<ScanResultItem> devices = new LinkedHashSet<ScanResultItem>();
  /**
   * Address each nearable used in its last connectable advertisement, so its non-connectable
   * packets can still be reported with a MAC.
   */
  private final Map<DeviceId, MacAddress> nearablesConnectableMac =
      new HashMap<DeviceId, MacAddress>();

  private final Set<DeviceType> acceptedDeviceTypes = new HashSet<DeviceType>();

  private BluetoothScannerAdapter bluetoothScannerAdapter;
  private ScannerCallback scanCallback;
  private SignalFilterManager signalFilterManager;
  /**
   * Device ids from the cloud, filled in fetchOwnedDevices and read in filter; empty means not yet
   * loaded or nothing owned.
   */
  private final Set<DeviceId> ownedDevices = Collections.synchronizedSet(new HashSet<DeviceId>());

  private Handler handler;

  private DeviceFilterSet deviceFilterSet = new DeviceFilterSet();

  /**
   * True only between a successful start in scanForDevices and stopScanning; restartScan skips
   * restarts when false.
   */
  private boolean scanning;
  /**
   * Cycles through 0 to SCAN_RESTART_IN_CYCLES minus 1.
   */
  private int scanRestartCounter;

  /**
   * Keeps only one cloud fetch running at a time; cleared on success and on either failure.
   */
  private boolean ownedDevicesInProgress;
  private boolean ownDevicesFiltering;

  /**
   * The adapter is chosen by API level 21 unless the flag forces the older API; both get the same
   * callback. new Handler() binds to the calling thread's Looper, so flushes run there. All three
   * device types are accepted by default.
   */
  public ConfigurableDevicesScanner(Context context) {
    signalFilterManager = new SignalFilterManager(context);

    ScanPeriodData scanPeriodData = new ScanPeriodData(SCAN_PERIOD_MILLIS, 0);

    if (Build.VERSION.SDK_INT >= 21 && !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
      bluetoothScannerAdapter =
          new LollipopBluetoothAdapter(context.getApplicationContext(), scanPeriodData, createCallback());
    } else {
      bluetoothScannerAdapter =
          new JellyBeanBluetoothAdapter(context.getApplicationContext(), createCallback());
    }
    bluetoothScannerAdapter.updateScanSettings(scanPeriodData, false, true);
    handler = new Handler();

    acceptedDeviceTypes.add(PROXIMITY_BEACON);
    acceptedDeviceTypes.add(LOCATION_BEACON);
    acceptedDeviceTypes.add(NEARABLE);
  }

  /**
   * Replaces the accepted set. onLeScan reads it on every packet, but the adapter's filters are
   * only derived from it in scanForDevices.
   */
  public void setDeviceTypes(Collection<DeviceType> deviceTypes) {
    acceptedDeviceTypes.clear();
    acceptedDeviceTypes.addAll(deviceTypes);
  }

  public void setDeviceTypes(DeviceType... deviceTypes) {
    acceptedDeviceTypes.clear();
    acceptedDeviceTypes.addAll(Arrays.asList(deviceTypes));
  }

  public boolean isOwnDevicesFiltering() {
    return ownDevicesFiltering;
  }

  public void setOwnDevicesFiltering(boolean ownDevicesFiltering) {
    this.ownDevicesFiltering = ownDevicesFiltering;
  }

  private BluetoothScanner.ScannerCallback createCallback() {
    return new BluetoothScanner.ScannerCallback() {
      @Override
      public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis) {
        // The types are checked one after another, so one advertisement that passes several checks
        // is recorded under each matching type.
        if (acceptedDeviceTypes.contains(LOCATION_BEACON)) {
          checkForLocationBeacon(device, scanRecord, timestampMillis, rssi);
        }
        if (acceptedDeviceTypes.contains(PROXIMITY_BEACON)) {
          checkForProximityBeacon(device, scanRecord, timestampMillis, rssi);
        }
        if (acceptedDeviceTypes.contains(NEARABLE)) {
          checkForNearable(device, scanRecord, timestampMillis, rssi);
        }
      }

      @Override
      public void onScanCycleCompleted() {
        // Posted so flushDevices runs on the handler's thread rather than the scanner's.
        handler.post(new Runnable() {
          @Override public void run() {
            flushDevices();
          }
        });
      }

      @Override
      public void onError(int errorId) {
        L.e("Configurable device scan error: " + errorId);
      }
    };
  }

  /**
   * Every 3000 ms flushes, maybe restarts the scan, and posts itself again; the loop ends only
   * when stopScanning removes the handler's callbacks.
   */
  private void scheduleFlush() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        flushDevices();
        restartScan();
        scheduleFlush();
      }
    }, 3000);
  }

  private void restartScan() {
    // Counter goes 1, 0, 1, 0, so the restart happens on every second tick.
    scanRestartCounter = (scanRestartCounter + 1) % SCAN_RESTART_IN_CYCLES;
    if (scanRestartCounter == 0 && scanning) {
      L.v("Restart scanning");

      bluetoothScannerAdapter.stop();

      if (!bluetoothScannerAdapter.start()) {
        L.e("Unable to start scanning");
      }
    }
  }

  /**
   * Synchronized with foundDevice and filter, so the set is not changed while it is iterated here.
   */
  private synchronized void flushDevices() {
    long now = SystemClock.elapsedRealtime();
    // Expired items are collected first and removed afterwards, because removing inside the
    // for-each loop would throw ConcurrentModificationException.
    Set<ScanResultItem> toRemove = new HashSet<ScanResultItem>();
    for (ScanResultItem device : devices) {
      if (now - device.discoveryTime > DEVICE_EXPIRATION_TIME_MS) {
        toRemove.add(device);
      }
    }
    devices.removeAll(toRemove);

    List<ScanResultItem> activeDevices = new ArrayList<ScanResultItem>(devices);

    Collections.sort(activeDevices, new Comparator<ScanResultItem>() {
      @Override
      public int compare(ScanResultItem lhs, ScanResultItem rhs) {
        // Stronger signal first: rssi -50 against -70 gives diff 20, returns -1, so -50 sorts
        // ahead. Equal rssi falls back to the MAC hex string for a stable order.
        int diff = lhs.rssi - rhs.rssi;
        if (diff < 0) {
          return +1;
        } else if (diff > 0) {
          return -1;
        } else {
          return lhs.device.macAddress.toHexString().compareTo(rhs.device.macAddress.toHexString());
        }
      }
    });

    // After stopScanning the callback is null; pruning still happens but nothing is delivered.
    if (scanCallback != null) {
      filter(activeDevices);
    }
  }

  private void fetchOwnedDevices() {
    if (ownedDevicesInProgress) {
      return;
    }

    ownedDevicesInProgress = true;

    // Two chained requests: nearables are fetched only after beacons succeed. Either failure
    // leaves ownedDevices as it was, so the next flush's filter tries again.
    InternalEstimoteCloud.getInstance().getBeacons(new CloudCallback<List<BeaconInfo>>() {
      @Override public void success(final List<BeaconInfo> beaconInfos) {
        InternalEstimoteCloud.getInstance().getNearables(new CloudCallback<List<NearableInfo>>() {
          @Override public void success(List<NearableInfo> nearableInfos) {
            ownedDevicesInProgress = false;

            ownedDevices.clear();
            for (BeaconInfo beaconInfo : beaconInfos) {
              // Beacons are identified by an id built from their MAC bytes, nearables by their
              // identifier string.
              ownedDevices.add(DeviceId.fromBytes(beaconInfo.macAddress.toBytes()));
            }
            for (NearableInfo nearableInfo : nearableInfos) {
              ownedDevices.add(DeviceId.fromString(nearableInfo.identifier));
            }

            // With nothing owned, an empty list is delivered; the set stays empty, so each later
            // flush calls fetchOwnedDevices again.
            if (ownedDevices.isEmpty()) {
              L.d("No owned devices");
              // scanning may have been stopped while the cloud request was running
              if (scanCallback != null) {
                scanCallback.onDevicesFound(new ArrayList<ScanResultItem>());
              }
            } else {
              // Delivers the filtered list right away instead of waiting for the next tick.
              flushDevices();
            }
          }

          @Override public void failure(EstimoteServerException serverException) {
            ownedDevicesInProgress = false;
            L.e("Unable to obtain owned devices", serverException);
          }
        });
      }

      @Override public void failure(EstimoteServerException serverException) {
        ownedDevicesInProgress = false;
        L.e("Unable to obtain owned devices", serverException);
      }
    });
  }

  /**
   * With owner filtering on and no owned ids loaded, nothing is delivered this round; the fetch
   * starts and delivery comes from its success path.
   */
  private synchronized void filter(List<ScanResultItem> resultItems) {
    if (ownDevicesFiltering) {
      if (!ownedDevices.isEmpty()) {
        List<ScanResultItem> filteredItems = new ArrayList<ScanResultItem>();

        for (ScanResultItem item : resultItems) {
          if (ownedDevices.contains(item.device.deviceId)) {
            filteredItems.add(item);
          }
        }
        scanCallback.onDevicesFound(filteredItems);
      } else {
        fetchOwnedDevices();
      }
    } else {
      scanCallback.onDevicesFound(resultItems);
    }
  }

  /**
   * Filters are taken from the accepted types at call time. Returns the adapter's start result,
   * and only a successful start begins the flush loop.
   */
  public boolean scanForDevices(ScannerCallback callback) {
    scanCallback = callback;

    deviceFilterSet.filterNearables = acceptedDeviceTypes.contains(NEARABLE);
    deviceFilterSet.filterEstimoteService = acceptedDeviceTypes.contains(LOCATION_BEACON);

    if (acceptedDeviceTypes.contains(PROXIMITY_BEACON)) {
      // allow only Estimote beacons to be scanned
      deviceFilterSet.estimoteBeaconsOnly = true;
      // accept Eddystone packets too
      deviceFilterSet.filterEddystone = true;
      // accept all proximity beacons
      deviceFilterSet.regions = new ArrayList<Region>();
      deviceFilterSet.regions.add(new Region("all", null, null, null));
    }

    // Filters must be set before start so the adapter scans with them.
    bluetoothScannerAdapter.updateFilters(deviceFilterSet);
    if (bluetoothScannerAdapter.start()) {
      L.i("Started configurable devices scanning");
      scanning = true;
      scheduleFlush();
      return true;
    } else {
      scanning = false;
      L.e("Unable to scan for configurable devices");
      return false;
    }
  }

  /**
   * Tests bit 0x02 of the advertising flags: flags 0x06 gives 0x06 & 2 = 2, connectable; 0x04
   * gives 0, not connectable.
   */
  private boolean isConnectable(ScanRecord scanRecord) {
    // advertising flags bit 0x02
    return (scanRecord.getAdvertiseFlags() & 2) == 2;
  }

  /**
   * Remove before add because Set.add keeps the existing equal element; this swaps in the newer
   * sighting and moves it to the end of the insertion order.
   */
  private synchronized void foundDevice(ScanResultItem scanResult) {
    if (devices.contains(scanResult)) {
      devices.remove(scanResult);
    }
    devices.add(scanResult);
  }

  private void checkForProximityBeacon(BluetoothDevice btDevice, ScanRecord scanRecord,
      long timestampMillis, int rssi) {
    // The whole map is checked for null before asking for this manufacturer id.
    byte[] manufDataIBeacon = scanRecord.getManufacturerSpecificData() != null ?
        scanRecord.getManufacturerSpecificData(IBEACON_MANUF_ID) : null;
    boolean isEddystone = EddystoneUtils.isEddystone(scanRecord);
    boolean IBeaconCorrect = manufDataIBeacon != null && manufDataIBeacon.length > 0;

    if (!(IBeaconCorrect || isEddystone)) {
      return;
    }
    // The advertised name must equal one of these two strings exactly; Objects.equal handles a
    // null name.
    if (!(Objects.equal("EST", scanRecord.getDeviceName()) ||
            Objects.equal("estimote", scanRecord.getDeviceName()))) {
      return;
    }
    if (!isConnectable(scanRecord)) { // beacon not connectable
      return;
    }

    // Id is the Bluetooth address without colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
    ConfigurableDevice device = new ConfigurableDevice(PROXIMITY_BEACON,
        DeviceId.fromString(btDevice.getAddress().replaceAll(":", "")), // WARNING: hack alert!
        MacAddress.fromString(btDevice.getAddress()));

    // Eddystone packets take the value from a fixed byte of the raw record minus a constant;
    // iBeacon packets take the last manufacturer data byte as a signed value.
    int txPower = isEddystone ? scanRecord.getBytes()[12] - 41 : (int)manufDataIBeacon[manufDataIBeacon.length - 1];
    foundDevice(new ScanResultItem(device, timestampMillis,
        signalFilterManager.filter(btDevice, rssi, timestampMillis, PacketType.IBEACON), txPower));
  }

  private void checkForLocationBeacon(BluetoothDevice btDevice, ScanRecord scanRecord,
      long timestampMillis, int rssi) {
    byte[] data = scanRecord.getServiceData() != null
        ? scanRecord.getServiceData(DEVICE_ID_SERVICE) : null;
    // At least 5 bytes are required, since the id spans bytes 1 to length minus 4.
    if (data == null || data.length <= 4) {
      return;
    }
    // Only the low four bits of the first byte give the frame type.
    int frameType = data[0] & 0x0F;
    if (frameType != 0) { // this is not Estimote service data
      return;
    }
    if (!isConnectable(scanRecord)) { // beacon not connectable
      return;
    }

    // For 12 bytes of data the id is bytes 1 to 8, 8 bytes long; the last 3 bytes are left out.
    byte[] deviceIdBytes = new byte[data.length - 4];
    System.arraycopy(data, 1, deviceIdBytes, 0, data.length - 4);

    ConfigurableDevice device = new ConfigurableDevice(LOCATION_BEACON,
        DeviceId.fromBytes(deviceIdBytes), MacAddress.fromString(btDevice.getAddress()));

    // rssi is smoothed with the IBEACON packet type and txPower is a fixed constant for this type.
    foundDevice(new ScanResultItem(device, timestampMillis,
        signalFilterManager.filter(btDevice, rssi, timestampMillis, PacketType.IBEACON), -12));
  }

  private void checkForNearable(BluetoothDevice btDevice, ScanRecord scanRecord,
      long timestampMillis, int rssi) {
    if (!NearableUtils.isNearable(scanRecord)) {
      return;
    }
    Nearable nearable = NearableUtils.parse(scanRecord, rssi);
    DeviceId deviceId = DeviceId.fromString(nearable.identifier);
    MacAddress mac = null;
    // A connectable packet records its MAC for the identifier; a later non-connectable packet
    // reuses it. A nearable never seen in a connectable packet is skipped.
    if (isConnectable(scanRecord)) { // got connectable mac
      MacAddress prevMac = nearablesConnectableMac.get(deviceId);
      mac = MacAddress.fromString(btDevice.getAddress());
      if (prevMac != null && !Objects.equal(prevMac, mac)) {
        // Only logged; the new MAC overwrites the stored one.
        L.e("Device changed its connectible MAC");
      }
      nearablesConnectableMac.put(deviceId, mac);
    } else { // do we have connectable mac for this device?
      mac = nearablesConnectableMac.get(deviceId);
    }
    if (mac != null) {
      ConfigurableDevice device = new ConfigurableDevice(DeviceType.NEARABLE, deviceId, mac);
      foundDevice(new ScanResultItem(device, timestampMillis,
          signalFilterManager.filter(btDevice, rssi, timestampMillis, PacketType.NEARABLE), nearable.power.powerInDbm));
    }
  }

  /**
   * State is cleared only if scanning, but pending handler posts are always removed, which ends
   * the flush loop. nearablesConnectableMac is cleared too, so after a restart nearables must send
   * a connectable packet again.
   */
  public synchronized void stopScanning() {
    if (scanning) {
      L.i("Stopped configurable devices scanning");
      scanning = false;
      bluetoothScannerAdapter.stop();
      scanCallback = null;
      devices.clear();
      nearablesConnectableMac.clear();
    }
    handler.removeCallbacksAndMessages(null);
  }
}
