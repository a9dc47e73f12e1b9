// Stand-in for a BLE beacon (a device these machines don't have): it advertises a given frame, under a
// given MAC address and signal strength, to the app's Bluetooth LE scans under Robolectric. Each
// advertisement becomes a ScanResult delivered to every active scan of the BluetoothLeScanner shadow
// whose filters match (and to the legacy LeScanCallbacks of the adapter shadow), as the Bluetooth stack
// would on a device. startAdvertising repeats it on the main looper's clock until stopAdvertising, when
// the beacon is out of range and scanners stop seeing it. A device that sends several frames (such as
// the three of the vendor telemetry) advertises each in turn. Frame builders for iBeacon, Eddystone-UID,
// nearables (stickers) and the vendor service frames (telemetry, location, mirror, a connectable
// location beacon's identity). It depends on neither SDK of this project.
package standins.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BleBeacon {

    private final String mac;
    private final byte[][] advertisements;
    private volatile int rssi;
    private Handler handler;
    private Runnable repeat;

    /** A beacon at the given address, heard at rssi dBm, advertising these raw advertisements in turn. */
    public BleBeacon(String mac, int rssi, byte[]... advertisements) {
        this.mac = mac;
        this.rssi = rssi;
        this.advertisements = advertisements.clone();
    }

    /** iBeacon advertisement: flags, then Apple's manufacturer data 02 15, UUID, major, minor, measured power (dBm at 1 m). */
    public static byte[] iBeacon(UUID proximityUuid, int major, int minor, int measuredPower) {
        return ByteBuffer.allocate(30)
                .put(new byte[]{0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(proximityUuid.getMostSignificantBits()).putLong(proximityUuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
    }

    /** Eddystone-UID advertisement: flags, service UUID FEAA, service data frame 0x00 with tx power at 0 m, namespace (10 bytes), instance (6 bytes). */
    public static byte[] eddystoneUid(byte[] namespace, byte[] instance, int txPowerAt0m) {
        if (namespace.length != 10 || instance.length != 6)
            throw new IllegalArgumentException("namespace is 10 bytes, instance 6");
        return ByteBuffer.allocate(31)
                .put(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xaa, (byte) 0xfe, 0x17, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) txPowerAt0m})
                .put(namespace).put(instance).put(new byte[]{0x00, 0x00}).array();
    }

    /**
     * Nearable (sticker), protocol 1: manufacturer data of company 0x015D with its 8-byte identifier
     * (16 hex digits), then a sticker at rest: hardware SB0, firmware SA1.0.0, 22.5 degrees, lying
     * flat (x 1000, z -1000 mg), still for 5 minutes after 10 s of motion, battery high, +4 dBm.
     */
    public static byte[] nearable(String identifier) {
        return hex(FLAGS + "17FF5D01" + "01" + identifier + "04" + "81" + "6841" + "35" + "4000C0" + "45" + "0A" + "47");
    }

    /**
     * Vendor telemetry of a device (16-byte id, 32 hex digits): its identity frame, then subframes A
     * and B of service data 0xFE9A, version 2. A: acceleration (2, 0, -2) g, in motion, pressure
     * 101184 Pa. B: magnetic field (0.5, 0, 0), light 8.64 lux, up 150 minutes,
     * 25.0 degrees, 2976 mV, battery percentage not reported.
     */
    public static byte[][] estimoteTelemetry(String deviceId) {
        String shortId = deviceId.substring(0, 16);
        return new byte[][]{
                hex(FLAGS + "1416" + "9AFE" + "00" + deviceId),
                hex(FLAGS + "1716" + "9AFE" + "22" + shortId + "00" + "7F0081" + "0241" + "11" + "00408B01"),
                hex(FLAGS + "1716" + "9AFE" + "22" + shortId + "01" + "400000" + "23" + "9610" + "64" + "80" + "2E" + "FF")};
    }

    /** Vendor location frame (service data 0xFE9A, type 1, version 1): device id, tx power in dBm, channel 38. */
    public static byte[] estimoteLocation(String deviceId, int txPower) {
        return hex(FLAGS + "1616" + "9AFE" + "11" + deviceId + String.format("%02X", txPower & 0xFF) + "02");
    }

    /** Mirror frame (service data 0xFE9A, type 6): device id and broadcasting power. */
    public static byte[] mirror(String deviceId, int power) {
        return hex(FLAGS + "1516" + "9AFE" + "06" + deviceId + String.format("%02X", power & 0xFF));
    }

    /**
     * A connectable location beacon's identity frame (service data 0xFE9A, type 0, with app 4.2.1
     * and bootloader 4.1.1) and its manufacturer data 0x81: shaken, and close when heard at -80 dBm
     * or more.
     */
    public static byte[] connectableLocationBeacon(String deviceId) {
        return hex(FLAGS + "1716" + "9AFE" + "00" + deviceId + "211441" + "09FF5D01" + "8103000000B0");
    }

    private static final String FLAGS = "020106";

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public String getMac() {
        return mac;
    }

    public BleBeacon setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    /** The (first) advertisement as a scanner receives it now. */
    public ScanResult scanResult() {
        return scanResult(advertisements[0]);
    }

    private ScanResult scanResult(byte[] advertisement) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Advertises once, each frame in turn: every active scan whose filters match receives it. */
    public void advertise() {
        for (byte[] advertisement : advertisements)
            advertise(advertisement);
    }

    private void advertise(byte[] advertisement) {
        ScanResult result = scanResult(advertisement);
        for (BluetoothAdapter adapter : adapters()) {
            for (BluetoothAdapter.LeScanCallback legacy : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                legacy.onLeScan(result.getDevice(), rssi, advertisement.clone());
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null)
                continue;
            ShadowBluetoothLeScanner shadow = shadowOf(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans()))
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result))
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }


    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty())
            return true;
        for (ScanFilter filter : filters)
            if (filter.matches(result))
                return true;
        return false;
    }

    /** The default adapter and the one BluetoothManager hands out, when they differ. */
    private static List<BluetoothAdapter> adapters() {
        Map<BluetoothAdapter, Boolean> adapters = new IdentityHashMap<>();
        adapters.put(BluetoothAdapter.getDefaultAdapter(), true);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null && manager.getAdapter() != null)
            adapters.put(manager.getAdapter(), true);
        return new ArrayList<>(adapters.keySet());
    }

    /** In range: advertises now and every intervalMillis of the main looper's clock. */
    public synchronized void startAdvertising(long intervalMillis) {
        stopAdvertising();
        handler = new Handler(Looper.getMainLooper());
        repeat = new Runnable() {
            @Override
            public void run() {
                advertise();
                handler.postDelayed(this, intervalMillis);
            }
        };
        handler.post(repeat);
    }

    /** Out of range: no more advertisements reach the scanners. */
    public synchronized void stopAdvertising() {
        if (handler != null)
            handler.removeCallbacks(repeat);
        handler = null;
    }
}
