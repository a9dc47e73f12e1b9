// Stand-in for a phone's Bluetooth chip that filters LE scans in hardware (offloaded filtering), as
// most do; Robolectric's adapter shadow reports a chip without it. A run that wants the scan filters
// an app passes to be applied (BleBeacon delivers only what they match) uses this shadow:
// @Config(shadows = ShadowFilteringBluetoothAdapter.class).
package standins.ble;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowFilteringBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean isOffloadedFilteringSupported() {
        return true;
    }
}
