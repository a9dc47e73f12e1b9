/*
 * Scans Bluetooth LE advertisements for connectable beacons and nearables, keeps the latest
 * reading per device, and periodically reports them sorted by signal strength. The constructor
 * picks a platform scanner adapter and gives it a callback whose onLeScan sends each packet
 * through the per-type check methods. Those methods build ScanResultItem objects and store them
 * through foundDevice in the shared devices set. scanForDevices sets adapter filters, starts the
 * adapter and begins a self-repeating handler task that flushes, sometimes restarts the scan, and
 * reschedules itself. flushDevices drops stale entries, sorts the rest and hands them to filter,
 * which may fetch owned devices from the cloud before calling the ScannerCallback.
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
import com.estimote.sdk.service.internal.NearableUtils;
import com.estimote.sdk.service.internal.bluetooth.BluetoothScanScheduler;
import com.estimote.sdk.service.internal.bluetooth.BluetoothScannerAdapter;
import com.estimote.sdk.service.internal.bluetooth.JellyBeanBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.LollipopBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.NougatBluetoothAdapter;
import com.estimote.sdk.service.internal.bluetooth.ScanPeriodData;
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

public class ConfigurableDevicesScanner {
  /**
   * Service UUID whose service data checkForLocationBeacon reads; it is built from a two-byte
   * short form.
   */
  private static final ParcelUuid DEVICE_ID_SERVICE = BluetoothUuid.parseUuidFrom(new byte[]{-102, -2});
  /**
   * Service-data key that checkForProximityBeacon uses to recognise a bootloader advertisement,
   * which must carry exactly seven bytes under it.
   */
  private static final ParcelUuid BEACON_SERVICE_DATA = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  /**
   * Manufacturer ID whose manufacturer-specific data marks a packet as iBeacon in
   * checkForProximityBeacon; the last byte of that data is taken as transmit power.
   */
  private static final int IBEACON_MANUF_ID = 76;
  private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;
  /**
   * flushDevices drops entries whose discoveryTime is more than 30 seconds older than
   * SystemClock.elapsedRealtime() at flush time.
   */
  private static final long DEVICE_EXPIRATION_TIME_MS = 30000L;
  /**
   * Default scan cycle length below API 24, or when the old scanning API is forced; the
   * constructor also always passes it to the adapter.
   */
  private static final int SCAN_PERIOD_MILLIS = 2000;

  /**
   * Evaluates to 6000 ms and is used as the flush interval on API 24 and above, while the adapter
   * still receives SCAN_PERIOD_MILLIS through scanPeriodData.
   */
  private static final int NOUGAT_SCAN_PERIOD_MILLIS = (18 * 1000) / 3;

  /**
   * restartScan's counter cycles through 0 and 1, so the adapter is restarted on every second
   * flush.
   */
  private static final int SCAN_RESTART_IN_CYCLES = 2;

  /** Length of scanning cycles in milliseconds. */
  private long scanPeriod;
  /**
   * Set by scanForDevices and cleared by stopScanning; flushDevices prunes but reports nothing
   * while it is null.
   */
  private ScannerCallback scanCallback;

  /**
   * Allows to receive callbacks when a device is discovered during scanning with
   * {@link ConfigurableDevicesScanner#scanForDevices(ScannerCallback)}
   */
  public interface ScannerCallback {
    /**
     * Receives the whole sorted list (or its owned subset) on each flush, not only new devices,
     * and can receive an empty list when the account has no devices.
     */
    void onDevicesFound(List<ScanResultItem> configurableDevices);
  }

  /**
   * Represents scan result that consists of a device and some metadata.
   */
  public static class ScanResultItem implements Parcelable {
    /**
     * Equality and hash code use only this field, so a set of items holds at most one entry per
     * device.
     */
    public final ConfigurableDevice device;
    /**
     * Value returned by SignalFilterManager.filter for the raw RSSI; flushDevices sorts on it.
     */
    public final Integer rssi;
    public final Integer txPower;
    /**
     * Timestamp from the scan callback; flushDevices compares it with
     * SystemClock.elapsedRealtime(), so both must share that clock for expiry to work.
     */
    public final Long discoveryTime;

    public ScanResultItem(ConfigurableDevice device, Long discoveryTime, Integer rssi, Integer txPower) {
      Preconditions.checkNotNull(device);
      this.device = device;
      this.discoveryTime = discoveryTime;
      this.rssi = rssi;
      this.txPower = txPower;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * corrupts parcelled items.
     */
    private ScanResultItem(Parcel in) {
      device = in.readParcelable(ConfigurableDevice.class.getClassLoader());
      rssi = in.readInt();
      txPower = in.readInt();
      discoveryTime = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ScanResultItem that = (ScanResultItem) o;
      return device != null ? device.equals(that.device) : that.device == null;
    }

    @Override
    public int hashCode() {
      return device != null ? device.hashCode() : 0;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(device, flags);
      dest.writeInt(rssi);
      dest.writeInt(txPower);
      dest.writeLong(discoveryTime);
    }

    public static final Creator<ScanResultItem> CREATOR = new Creator<ScanResultItem>() {
      public ScanResultItem createFromParcel(Parcel in) {
        return new ScanResultItem(in);
      }

      public ScanResultItem[] newArray(int size) {
        return new ScanResultItem[size];
      }
    };
  }

  /**
   * Insertion-ordered store of the latest item per device; foundDevice re-adds an updated item at
   * the end, and flushDevices prunes it and sorts a copy.
   */
  private final Set<ScanResultItem> devices = new LinkedHashSet<>();
  /**
   * Remembers the last MAC seen in a connectable packet for each nearable ID, so checkForNearable
   * can still report a nearable from its non-connectable packets.
   */
  private final Map<DeviceId, MacAddress> nearablesConnectableMac = new HashMap<>();
  /**
   * Read on every packet by onLeScan and once by scanForDevices to build the adapter filters.
   */
  private final Set<DeviceType> acceptedDeviceTypes = new HashSet<>();
  private BluetoothScannerAdapter bluetoothScannerAdapter;
  /**
   * Created in the constructor with no Looper argument, so it posts to the constructing thread's
   * Looper; the constructor must run on a thread that has one.
   */
  private Handler handler;
  private SignalFilterManager signalFilterManager;
  /**
   * Account device IDs fetched from the cloud; filter keeps only results whose deviceId is in
   * here, and treats an empty set as not fetched yet.
   */
  private final Set<DeviceId> ownedDevices = Collections.synchronizedSet(new HashSet<DeviceId>());
  private DeviceFilterSet deviceFilterSet = new DeviceFilterSet();

  /**
   * Should the devices not present in the account be filtered out.
   *
   * By default disabled. To enable please use setOwnDevicesFiltering method.
   */
  private boolean ownDevicesFiltering;
  /**
   * True between a successful adapter start and stopScanning; restartScan does nothing while it is
   * false.
   */
  private boolean scanning;
  /**
   * Keeps fetchOwnedDevices to one chain of cloud requests at a time; reset on success or on
   * either failure.
   */
  private boolean ownedDevicesInProgress;
  /**
   * Cycles through 0 to SCAN_RESTART_IN_CYCLES - 1 across flushes.
   */
  private int scanRestartCounter;

  public ConfigurableDevicesScanner(Context context) {
    signalFilterManager = new SignalFilterManager(context);

    ScanPeriodData scanPeriodData = new ScanPeriodData(SCAN_PERIOD_MILLIS, 0);

    // API 24+ gets the Nougat adapter and a 6000 ms flush interval, API 21 to 23 the Lollipop
    // adapter, and older versions the Jelly Bean one; the FORCE_OLD_SCANNING_API flag drops
    // straight to Jelly Bean.
    if (Build.VERSION.SDK_INT >= 24 && !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
      scanPeriod = NOUGAT_SCAN_PERIOD_MILLIS;
      bluetoothScannerAdapter = new NougatBluetoothAdapter(context.getApplicationContext(), scanPeriodData, createCallback());
    } else if (Build.VERSION.SDK_INT >= 21 && !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
      scanPeriod = ConfigurableDevicesScanner.SCAN_PERIOD_MILLIS;
      bluetoothScannerAdapter = new LollipopBluetoothAdapter(context.getApplicationContext(), scanPeriodData, createCallback());
    } else {
      scanPeriod = ConfigurableDevicesScanner.SCAN_PERIOD_MILLIS;
      // This adapter takes no period data here; the updateScanSettings call below passes it the
      // same data as the other branches.
      bluetoothScannerAdapter = new JellyBeanBluetoothAdapter(context.getApplicationContext(), createCallback());
    }

    bluetoothScannerAdapter.updateScanSettings(scanPeriodData, false, true);
    handler = new Handler();

    // Default types: all three check methods run until setDeviceTypes narrows them.
    acceptedDeviceTypes.add(DeviceType.PROXIMITY_BEACON);
    acceptedDeviceTypes.add(DeviceType.LOCATION_BEACON);
    acceptedDeviceTypes.add(DeviceType.NEARABLE);
  }

  /**
   * Sets the accepted devices types that this instance will scan and detect.
   * By default it is set to <pre>DeviceType.PROXIMITY_BEACON, DeviceType.NEARABLE, DeviceType.LOCATION_BEACON</pre>
   * <p>
   * Note: should not be called during scanning (must be called before it)
   *
   * @param deviceTypes accepted device types
   */
  public void setDeviceTypes(Collection<DeviceType> deviceTypes) {
    // Replaces rather than merges; an empty collection makes onLeScan ignore every packet.
    acceptedDeviceTypes.clear();
    acceptedDeviceTypes.addAll(deviceTypes);
  }

  /**
   * Overrides the default scan period.
   * @param scanPeriodMillis millis of scan cycle (stop->start->stop)
   */
  public void setScanPeriodMillis(long scanPeriodMillis) {
    this.scanPeriod = scanPeriodMillis;
    // Changes both the flush interval used by scheduleFlush and the adapter's scan period; a flush
    // already posted keeps its old delay.
    bluetoothScannerAdapter.updateScanSettings(new ScanPeriodData(scanPeriodMillis, 0), false, true);
  }

  /**
   * Sets the accepted devices types that this instance will scan and detect.
   * By default it is set to <code>DeviceType.PROXIMITY_BEACON, DeviceType.NEARABLE, DeviceType.LOCATION_BEACON</code>
   *
   */
  public void setDeviceTypes(DeviceType... deviceTypes) {
    acceptedDeviceTypes.clear();
    acceptedDeviceTypes.addAll(Arrays.asList(deviceTypes));
  }

  /**
   * Determines whether this instance is filtering our own devices (that there registered in the account)
   */
  public boolean isOwnDevicesFiltering() {
    return ownDevicesFiltering;
  }

  /**
   * Sets whether this instance should filter out the devices not registered in the account.
   * Disabled by default.
   * <p>
   * Note: the feature (when enabled) should not be changed during scanning
   */
  public void setOwnDevicesFiltering(boolean ownDevicesFiltering) {
    this.ownDevicesFiltering = ownDevicesFiltering;
  }

  /**
   * Instantiates and creates callbacks which are used for detection of any supported devices (given by
   * {@link #setDeviceTypes(Collection)}).
   */
  private BluetoothScanScheduler.ScannerCallback createCallback() {
    return new BluetoothScanScheduler.ScannerCallback() {
      @Override
      public void onLeScan(BluetoothDevice btDevice, int rssi, ScanRecord scanRecord, long timestamp) {
        // The three checks are independent, so a packet is recorded under each accepted type it
        // matches.
        if (acceptedDeviceTypes.contains(DeviceType.LOCATION_BEACON)) {
          checkForLocationBeacon(btDevice, scanRecord, timestamp, rssi);
        }
        if (acceptedDeviceTypes.contains(DeviceType.PROXIMITY_BEACON)) {
          checkForProximityBeacon(btDevice, scanRecord, timestamp, rssi);
        }
        if (acceptedDeviceTypes.contains(DeviceType.NEARABLE)) {
          checkForNearable(btDevice, scanRecord, timestamp, rssi);
        }
      }

      @Override
      public void onScanCycleCompleted() {
        // Posts the flush to the handler instead of running it on the scanner callback's thread;
        // this flush comes on top of the timed one from scheduleFlush.
        handler.post(new Runnable() {
          @Override
          public void run() {
            flushDevices();
          }
        });
      }

      @Override
      public void onError(int errorCode) {
        L.e("Configurable device scan error: " + errorCode);
      }
    };
  }

  private void scheduleFlush() {
    // Self-rescheduling loop: each run flushes, maybe restarts the adapter, then posts itself
    // again after scanPeriod; only handler.removeCallbacksAndMessages in stopScanning ends it.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        flushDevices();
        restartScan();
        scheduleFlush();
      }
    }, scanPeriod);
  }

  private void restartScan() {
    // With SCAN_RESTART_IN_CYCLES at 2 the counter goes 0 to 1 (no restart), then 1 to 0
    // (restart).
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
   * All stored devices are rejected if obsolete and returned sorted from strongest in terms of current connection
   * capabilities.
   */
  private synchronized void flushDevices() {
    // An item discovered at 100000 ms survives a flush at 130000 ms (difference 30000, not
    // greater) and is removed at 130001 ms.
    long currentTime = SystemClock.elapsedRealtime();
    Set<ScanResultItem> removedDevices = new HashSet<>();
    // Stale items are gathered first and removed afterwards, because removing inside the for-each
    // loop would throw ConcurrentModificationException.
    for (ScanResultItem scanResultItem : devices) {
      if (currentTime - scanResultItem.discoveryTime > DEVICE_EXPIRATION_TIME_MS) {
        removedDevices.add(scanResultItem);
      }
    }
    devices.removeAll(removedDevices);

    List<ScanResultItem> sortedDevices = new ArrayList<>(devices);
    // Orders by descending rssi, then by MAC hex string ascending: rssi -60 sorts before -70
    // because -60 - (-70) = 10 > 0 returns -1.
    Collections.sort(sortedDevices, new Comparator<ScanResultItem>() {
      @Override
      public int compare(ScanResultItem lhs, ScanResultItem rhs) {
        int rssiCompare = lhs.rssi - rhs.rssi;
        if (rssiCompare < 0) {
          return 1;
        } else if (rssiCompare > 0) {
          return -1;
        } else {
          return lhs.device.macAddress.toHexString().compareTo(rhs.device.macAddress.toHexString());
        }
      }
    });

    if (scanCallback != null) {
      filter(sortedDevices);
    }
  }

  /**
   * Fetches devices configured in the Estimote Cloud
   */
  private void fetchOwnedDevices() {
    if (ownedDevicesInProgress) {
      return;
    }

    ownedDevicesInProgress = true;

    // Beacons are fetched first and nearables only after that succeeds; a failure at either step
    // leaves ownedDevices untouched, and while it stays empty the next flush with filtering on
    // calls here again.
    InternalEstimoteCloud.getInstance().getBeacons(new CloudCallback<List<BeaconInfo>>() {
      @Override
      public void success(final List<BeaconInfo> beaconInfos) {
        InternalEstimoteCloud.getInstance().getNearables(new CloudCallback<List<NearableInfo>>() {
          @Override
          public void success(List<NearableInfo> nearableInfos) {
            ownedDevicesInProgress = false;
            // The previous contents are replaced by the union of the two fetched lists.
            ownedDevices.clear();

            for (BeaconInfo beaconInfo : beaconInfos) {
              // Beacons are keyed by MAC bytes and nearables by identifier string; these must
              // equal the deviceId values the check methods give scan results, or filter drops
              // those results.
              ownedDevices.add(DeviceId.fromBytes(beaconInfo.macAddress.toBytes()));
            }
            for (NearableInfo nearableInfo : nearableInfos) {
              ownedDevices.add(DeviceId.fromString(nearableInfo.identifier));
            }

            // An empty account reports an empty list at once, since calling flushDevices here
            // would only reach fetchOwnedDevices again through filter.
            if (ownedDevices.isEmpty()) {
              L.d("No owned devices");
              ScannerCallback callback = scanCallback;
              if (callback != null) {
                callback.onDevicesFound(new ArrayList<ScanResultItem>());
              }
            } else {
              flushDevices();
            }
          }

          @Override
          public void failure(EstimoteServerException e) {
            ownedDevicesInProgress = false;
            L.e("Unable to obtain owned devices", e);
          }
        });
      }

      @Override
      public void failure(EstimoteServerException e) {
        ownedDevicesInProgress = false;
        L.e("Unable to obtain owned devices", e);
      }
    });
  }

  /**
   * Filters devices basing on account owned devices if needed and notifies the callback with the filter (or original)
   * list.
   */
  private synchronized void filter(List<ScanResultItem> scanResults) {
    // With filtering off the sorted list is reported unchanged.
    if (!ownDevicesFiltering) {
      scanCallback.onDevicesFound(scanResults);
    } else if (!ownedDevices.isEmpty()) { // We've got devices, so let's remove foreign ones
      List<ScanResultItem> ownedDevicesToNotifyWith = new ArrayList<>();
      for (ScanResultItem scanResult : scanResults) {
        if (ownedDevices.contains(scanResult.device.deviceId)) {
          ownedDevicesToNotifyWith.add(scanResult);
        }
      }
      scanCallback.onDevicesFound(ownedDevicesToNotifyWith);
    } else { // No owned devices known yet, so fetch them
      // Nothing is reported on this flush; the fetch callback flushes again once the IDs arrive.
      fetchOwnedDevices();
    }
  }

  /**
   * Starts scan taking into account set device types (look at {@link #setDeviceTypes(Collection)}) and {@link
   * #setOwnDevicesFiltering(boolean)}. The callback <code>ScannerCallback</code> will be notified when devices are
   * discovered.
   *
   * @param scanCallback callback for device discovery
   * @return <code>true</code> if scanning was successfully started, <code>false</code> otherwise
   */
  public boolean scanForDevices(ScannerCallback scanCallback) {
    this.scanCallback = scanCallback;

    // Filter flags follow the accepted types at this moment, so setDeviceTypes must be called
    // before this method.
    deviceFilterSet.filterNearables = acceptedDeviceTypes.contains(DeviceType.NEARABLE);
    deviceFilterSet.filterEstimoteService = acceptedDeviceTypes.contains(DeviceType.LOCATION_BEACON);

    // Filter out only Estimote devices - both iBeacon and Eddystone packets
    if (acceptedDeviceTypes.contains(DeviceType.PROXIMITY_BEACON)) {
      // Proximity beacons are matched through both the iBeacon and Eddystone filters, with a
      // single region that sets no identifiers.
      deviceFilterSet.estimoteBeaconsOnly = true;
      deviceFilterSet.filterEddystone = true;
      deviceFilterSet.regions = new ArrayList<>();
      deviceFilterSet.regions.add(new Region("all", null, null, null));
    }
    bluetoothScannerAdapter.updateFilters(deviceFilterSet);

    // On success the flush loop starts; on failure nothing is scheduled and scanning stays false.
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

  private boolean isConnectable(ScanRecord scanRecord) {
    // Tests only bit 0x02 of the advertised flags; proximity and location beacon packets without
    // it are skipped, and nearables fall back to a cached MAC.
    return (scanRecord.getAdvertiseFlags() & 0x02) == 0x02;
  }

  private synchronized void foundDevice(ScanResultItem scanResultItem) {
    // Items are equal by device alone, so removing first makes add store the new rssi and time and
    // move the device to the end of insertion order; add alone would keep the old item.
    if (devices.contains(scanResultItem)) {
      devices.remove(scanResultItem);
    }

    devices.add(scanResultItem);
  }

  private void checkForProximityBeacon(BluetoothDevice btDevice, ScanRecord scanRecord, long timestamp, int rssi) {
    byte[] scanRecordBytes = scanRecord.getBytes();
    // Null when the record has no manufacturer data at all, or none under IBEACON_MANUF_ID.
    byte[] manufacturerData = scanRecord.getManufacturerSpecificData() != null ? scanRecord.getManufacturerSpecificData(IBEACON_MANUF_ID) : null;

    boolean isEddystone = EddystoneUtils.isEddystone(scanRecord);
    boolean isIBeacon = manufacturerData != null && manufacturerData.length > 0;
    // A bootloader packet has exactly one service-data entry, seven bytes long under
    // BEACON_SERVICE_DATA, and no iBeacon manufacturer data.
    boolean isBootloader = scanRecord.getServiceData() != null && scanRecord.getServiceData().size() == 1
        && scanRecord.getServiceData().containsKey(BEACON_SERVICE_DATA)
        && scanRecord.getServiceData().get(BEACON_SERVICE_DATA).length == 7 && manufacturerData == null;

    // Each packet kind qualifies only if the advertised name is exactly EST or estimote and the
    // flags bit tested by isConnectable is set.
    if ((isIBeacon || isEddystone || isBootloader)
        && (Objects.equal("EST", scanRecord.getDeviceName()) || Objects.equal("estimote", scanRecord.getDeviceName()))
        && isConnectable(scanRecord)) {
      // DeviceId comes from the MAC text with colons removed, so AA:BB:CC:DD:EE:FF becomes
      // AABBCCDDEEFF; app and bootloader versions are left empty.
      ConfigurableDevice device = new ConfigurableDevice(DeviceType.PROXIMITY_BEACON,
          DeviceId.fromString(btDevice.getAddress().replaceAll(":", "")),
          MacAddress.fromString(btDevice.getAddress()),
          "", "");

      int rawPower = 0;

      // Eddystone is checked first, so a packet that is both Eddystone and iBeacon takes its power
      // from the raw record bytes; the outer check ensures one branch runs.
      if (isEddystone) {
        rawPower = scanRecordBytes[12] - 41;
      } else if (isIBeacon) {
        rawPower = manufacturerData[manufacturerData.length - 1];
      } else if (isBootloader) {
        rawPower = scanRecord.getServiceData(BEACON_SERVICE_DATA)[6];
      }

      // RSSI is filtered under PacketType.IBEACON for every packet kind here, Eddystone included.
      ScanResultItem scanResultItem = new ScanResultItem(device,
          timestamp,
          signalFilterManager.filter(btDevice, rssi, timestamp, PacketType.IBEACON),
          rawPower);

      foundDevice(scanResultItem);
    }
  }

  private void checkForLocationBeacon(BluetoothDevice btDevice, ScanRecord scanRecord, long timestamp, int rssi) {
    byte[] estimoteLocationBeaconData = scanRecord.getServiceData() != null ? scanRecord.getServiceData(DEVICE_ID_SERVICE) : null;

    // At least 20 bytes are needed: byte 0 holds the frame type and bytes 17 to 19 hold the
    // version data.
    if (estimoteLocationBeaconData != null && estimoteLocationBeaconData.length >= 20) {
      // lower nibble of the first byte is the frame type
      int protocolVersion = estimoteLocationBeaconData[0] & 0b1111;

      if (protocolVersion != 0x00) {
        return;
      }
      if (!isConnectable(scanRecord)) {
        return;
      }

      // For a 20-byte payload this copies 16 bytes, indexes 1 to 16, as the device ID.
      byte[] deviceIdBytes = new byte[estimoteLocationBeaconData.length - 4];
      System.arraycopy(estimoteLocationBeaconData, 1, deviceIdBytes, 0, estimoteLocationBeaconData.length - 4);

      byte[] versions = new byte[3];
      System.arraycopy(estimoteLocationBeaconData, 17, versions, 0, 3);

      ConfigurableDevice device = new ConfigurableDevice(DeviceType.LOCATION_BEACON,
          DeviceId.fromBytes(deviceIdBytes),
          MacAddress.fromString(btDevice.getAddress()),
          getAppVersionFromBytes(versions),
          getBootloaderVersionFromBytes(versions));

      // Transmit power is the fixed value -12, not read from the packet.
      ScanResultItem scanResultItem = new ScanResultItem(device,
          timestamp,
          signalFilterManager.filter(btDevice, rssi, timestamp, PacketType.IBEACON),
          -12);

      foundDevice(scanResultItem);
    }
  }

  private void checkForNearable(BluetoothDevice btDevice, ScanRecord scanRecord, long timestamp, int rssi) {
    if (NearableUtils.isNearable(scanRecord)) {
      Nearable nearable = NearableUtils.parse(scanRecord, rssi);
      DeviceId nearableId = DeviceId.fromString(nearable.identifier);
      MacAddress connectableMac = null;

      // A connectable packet records its MAC for this nearable ID; a non-connectable one reuses
      // the last recorded MAC, and the packet is dropped if none was seen yet.
      if (isConnectable(scanRecord)) {
        MacAddress oldConnectableMac = nearablesConnectableMac.get(nearableId);

        connectableMac = MacAddress.fromString(btDevice.getAddress());
        if (oldConnectableMac != null && !Objects.equal(oldConnectableMac, connectableMac)) {
          // Only logged; the new MAC replaces the old one below.
          L.e("Device changed its connectible MAC");
        }
        nearablesConnectableMac.put(nearableId, connectableMac);
      } else {
        connectableMac = nearablesConnectableMac.get(nearableId);
      }

      if (connectableMac != null) {
        ConfigurableDevice device = new ConfigurableDevice(DeviceType.NEARABLE,
            nearableId,
            connectableMac,
            nearable.firmwareVersion,
            nearable.bootloaderVersion);

        ScanResultItem scanResultItem = new ScanResultItem(device,
            timestamp,
            signalFilterManager.filter(btDevice, rssi, timestamp, PacketType.NEARABLE),
            nearable.power.powerInDbm);

        foundDevice(scanResultItem);
      }
    }
  }

  private String getAppVersionFromBytes(byte[] versions) {
    // For versions {0x23, 0x51, 0x47} this gives 1.2.3: major from the low nibble of byte 1, minor
    // and patch from byte 0.
    int major = versions[1] & 0b1111;
    int minor = (versions[0] & 0b11110000) >> 4;
    int patch = (versions[0] & 0b00001111);

    return major + "." + minor + "." + patch;
  }

  private String getBootloaderVersionFromBytes(byte[] versions) {
    // For versions {0x23, 0x51, 0x47} this gives 4.7.5: major and minor from byte 2, patch from
    // the high nibble of byte 1.
    int major = (versions[2] & 0b11110000) >> 4;
    int minor = (versions[2] & 0b00001111);
    int patch = (versions[1] & 0b11110000) >> 4;

    return major + "." + minor + "." + patch;
  }

  /**
   * Stops scanning and empties the list of discovered devices
   */
  public synchronized void stopScanning() {

    // The callback and caches are cleared only when a scan was running.
    if (scanning) {
      L.i("Stopped configurable devices scanning");
      scanning = false;
      bluetoothScannerAdapter.stop();
      scanCallback = null;

      devices.clear();
      nearablesConnectableMac.clear();
    }
    // Runs even when not scanning, cancelling the flush loop and any flush posted by
    // onScanCycleCompleted.
    handler.removeCallbacksAndMessages(null);
  }
}
