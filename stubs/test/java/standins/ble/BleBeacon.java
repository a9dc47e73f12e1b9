// Stand-in for a BLE beacon (a device these machines don't have): it advertises a given frame, under a
// given MAC address and signal strength, to the app's Bluetooth LE scans under Robolectric. Each
// advertisement becomes a ScanResult delivered to every active scan of the BluetoothLeScanner shadow
// whose filters match (and to the legacy LeScanCallbacks of the adapter shadow), as the Bluetooth stack
// would on a device. startAdvertising repeats it on the main looper's clock until stopAdvertising, when
// the beacon is out of range and scanners stop seeing it. Frame builders for iBeacon and Eddystone-UID.
// It depends on neither SDK of this project.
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
    private final byte[] advertisement;
    private volatile int rssi;
    private Handler handler;
    private Runnable repeat;

    /** A beacon at the given address, heard at rssi dBm, advertising these raw advertisement bytes. */
    public BleBeacon(String mac, int rssi, byte[] advertisement) {
        this.mac = mac;
        this.rssi = rssi;
        this.advertisement = advertisement.clone();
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

    public String getMac() {
        return mac;
    }

    public BleBeacon setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    /** The advertisement as a scanner receives it now. */
    public ScanResult scanResult() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Advertises once: every active scan whose filters match receives it. */
    public void advertise() {
        ScanResult result = scanResult();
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
