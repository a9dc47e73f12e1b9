/*
 * Feeds raw advertisement bytes to the RecognitionModule built by its factory and checks which
 * Packet types come out and with which decoded fields. recognize wraps the bytes in a ScanRecord
 * and an UnparsedScanRecord from a fixed address. Its return value is the module's answer for that
 * record, while decoded packets reach the listener, which appends them to packets. Tests that need
 * cloud lookups call signIn first and then wait with awaitPackets, because those packets arrive
 * after recognize returns.
 */
package com.estimote.coresdk.recognition.internal.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.os.Parcel;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.internal.parsers.UnparsedScanRecord;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okio.ByteString;
import standins.ble.BleBeacon;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The recognition module as the scanning stack builds it, fed advertisement bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionModuleTest {

    /**
     * The leading structure of every advertisement built in these tests.
     */
    private static final String FLAGS = "020106";
    /**
     * The prefix that every Eddystone frame below starts with.
     */
    private static final String EDDYSTONE = FLAGS + "0303AAFE";
    private static final String ADDRESS = "D0:A1:B2:C3:D4:E5";

    /**
     * Every recognized packet, in the order the listener receives it.
     */
    private final List<Packet> packets = new ArrayList<>();
    private RecognitionModule module;
    /**
     * Set only by signIn, so tearDown stops it only for tests that signed in.
     */
    private CloudStandIn cloud;

    @Before
    public void setUp() {
        module = new RecognitionModuleFactory().create();
        module.setListener(new RecognitionModule.Listener() {
            @Override
            public void onRecognized(Packet packet, long timestamp) {
                packets.add(packet);
            }
        });
    }

    @After
    public void tearDown() {
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void recognizesIBeaconAndIgnoresOtherRecords() {
        // The minor bytes 8001 come back as 32769, so the 16-bit field is read unsigned, and C5
        // becomes a measured power of -59 as a signed byte.
        assertTrue(recognize(-60, FLAGS + "1AFF4C000215" + "8492E75F4FD6469DB132043FE94921D8" + "0064" + "8001" + "C5"));
        // A record with no recognized frame returns false and adds nothing to packets.
        assertFalse(recognize(-60, FLAGS + "0809" + "6E6F7468696E67"));

        assertEquals(1, packets.size());
        Beacon beacon = (Beacon) packets.get(0);
        assertEquals(UUID.fromString("8492E75F-4FD6-469D-B132-043FE94921D8"), beacon.getProximityUUID());
        assertEquals(100, beacon.getMajor());
        assertEquals(32769, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-60, beacon.getRssi());
        // The MAC comes from the remote device built from ADDRESS, not from the advertisement
        // bytes.
        assertEquals(MacAddress.fromString(ADDRESS), beacon.getMacAddress());
    }

    @Test
    public void reportsASecureUuidBeaconUnderTheIdentityTheCloudResolves() {
        String secure = FLAGS + "1AFF4C000215" + "2AEE051A9D1B4B90AB0B2E58845E9234" + "1234" + "5678" + "C5";
        signIn();
        // The advertised UUID, major and minor are replaced by the identity the cloud resolves,
        // while RSSI and MAC stay from the scan.
        recognize(-61, secure);
        awaitPackets(1);
        Beacon beacon = (Beacon) packets.get(0);
        assertEquals(UUID.fromString(Seed.BEACON_UUID), beacon.getProximityUUID());
        assertEquals(Seed.BEACON_MAJOR, beacon.getMajor());
        assertEquals(Seed.BEACON_MINOR, beacon.getMinor());
        assertEquals(-61, beacon.getRssi());
        assertEquals(MacAddress.fromString(ADDRESS), beacon.getMacAddress());
    }

    @Test
    public void recognizesEddystoneUidUrlAndTelemetryFramesAsTheirOwnKinds() {
        // In the UID frame, EB gives a calibrated power of -21 as a signed byte.
        recognize(-70, EDDYSTONE + "1716AAFE" + "00EB" + "EDD1EBEAC04E5DEFA017" + "0BDB87539B67" + "0000");
        recognize(-71, EDDYSTONE + "0E16AAFE" + "10EB" + "03" + "6578616D706C65" + "07");
        // In the telemetry frame, 0BB8 is 3000 mV and 1980 is 25.5 degrees (whole part 0x19, plus
        // 0x80/256). 00000064 is 100 packets, and 0000000A is 10 tenths of a second, which is 1000
        // ms of uptime.
        recognize(-72, EDDYSTONE + "1116AAFE" + "2000" + "0BB8" + "1980" + "00000064" + "0000000A");

        assertEquals(3, packets.size());
        Eddystone uid = (Eddystone) packets.get(0);
        assertEquals(PacketType.EDDYSTONE_UID, uid.getPacketType());
        assertEquals("edd1ebeac04e5defa017", uid.namespace);
        assertEquals("0bdb87539b67", uid.instance);
        assertEquals(-21, uid.calibratedTxPower);
        Eddystone url = (Eddystone) packets.get(1);
        assertEquals(PacketType.EDDYSTONE_URL, url.getPacketType());
        assertEquals("https://example.com", url.url);
        Eddystone tlm = (Eddystone) packets.get(2);
        assertEquals(PacketType.EDDYSTONE_TELEMETRY, tlm.getPacketType());
        assertEquals(3000, tlm.telemetry.batteryVoltage);
        assertEquals(25.5, tlm.telemetry.temperature, 0);
        assertEquals(100, tlm.telemetry.packetCounter);
        assertEquals(1000, tlm.telemetry.uptimeMillis);
        // One beacon's frames stay apart in the tracker, or the telemetry would replace the UID.
        assertEquals(3, new java.util.HashSet<>(List.of(uid.getUniqueKey(), url.getUniqueKey(), tlm.getUniqueKey())).size());
    }

    @Test
    public void resolvesEddystoneEidThroughProximityBeaconApiWithEachFramesReading() {
        // Resolving EID needs both the signed-in cloud and a Google API key.
        signIn();
        EstimoteSDK.setGoogleApiKey(Seed.GOOGLE_API_KEY);
        String eid = EDDYSTONE + "0D16AAFE" + "30EB" + "1122334455667788";

        // recognize returns true at once, although the resolved packet reaches the listener later.
        assertTrue(recognize(-75, eid));
        awaitPackets(1);
        recognize(-65, eid);
        awaitPackets(2);

        Eddystone first = (Eddystone) packets.get(0);
        assertEquals(PacketType.EDDYSTONE_EID, first.getPacketType());
        assertEquals("1122334455667788", first.eid.ephemeralId);
        assertEquals("beacons/4!1122334455667788", first.eid.beaconInfo.beaconName);
        assertEquals(-75, first.rssi);
        // The second frame is answered from the cache, with its own reading.
        assertEquals(-65, ((Eddystone) packets.get(1)).rssi);
        // Exactly one lookup request was made, so the second frame did not reach the network.
        assertEquals(1, cloud.requests("POST", "/v1beta1/beaconinfo:getforobserved").size());
    }

    @Test
    public void decodesNearablesAndReportsEachWhetherOrNotTheCloudKnowsIt() {
        signIn();
        recognize(-66, BleBeacon.nearable(Seed.NEARABLE_ID));
        recognize(-67, BleBeacon.nearable("0000000000000001"));
        awaitPackets(2);

        // The two lookups can finish in either order, so the known nearable is picked by its
        // unique key.
        Nearable bike = (Nearable) (packets.get(0).getUniqueKey().equals(Seed.NEARABLE_ID) ? packets.get(0) : packets.get(1));
        assertEquals(NearableType.BIKE, bike.type);
        assertEquals(Color.LEMON_TART, bike.color);
        assertEquals(UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af41f2e3d4c"), bike.beaconRegion.getProximityUUID());
        assertEquals(Integer.valueOf(0x5b6a), bike.beaconRegion.getMajor());
        assertEquals(Integer.valueOf(0x7988), bike.beaconRegion.getMinor());
        assertEquals("SB0", bike.hardwareVersion);
        assertEquals("SA1.0.0", bike.firmwareVersion);
        assertEquals(Nearable.FirmwareState.APP, bike.firmwareState);
        assertEquals(22.5, bike.temperature, 0);
        assertFalse(bike.isMoving);
        assertEquals(1000, bike.xAcceleration, 0);
        assertEquals(-1000, bike.zAcceleration, 0);
        assertEquals(300, bike.currentMotionStateDuration);
        assertEquals(10, bike.lastMotionStateDuration);
        assertEquals(Nearable.BatteryLevel.HIGH, bike.batteryLevel);
        assertEquals(BroadcastingPower.LEVEL_8, bike.power);
        // The unknown identifier is still reported, only without a type.
        Nearable other = (Nearable) (bike == packets.get(0) ? packets.get(1) : packets.get(0));
        assertEquals("0000000000000001", other.identifier);
        assertNull(other.type);
    }

    @Test
    public void assemblesEstimoteTelemetryFromServiceFrameAndBothSubframes() {
        String id = "0123456789ABCDEF0011223344556677";
        byte[][] frames = BleBeacon.estimoteTelemetry(id);
        // The first two frames return false because no packet is complete yet. The third completes
        // the set and returns true, producing one EstimoteTelemetry.
        assertFalse(recognize(-80, frames[0]));
        assertFalse(recognize(-80, frames[1]));
        // Subframe B: uptime word 0x1096 (150 minutes, low byte above 0x7F), 25.0 degrees,
        // 2976 mV, battery percentage 0xFF (not reported).
        assertTrue(recognize(-79, frames[2]));

        assertEquals(1, packets.size());
        EstimoteTelemetry telemetry = (EstimoteTelemetry) packets.get(0);
        assertEquals(DeviceId.fromString(id), telemetry.deviceId);
        assertEquals(2, telemetry.protocolVersion);
        assertEquals(2.0, telemetry.accelerometer.x, 1e-9);
        assertEquals(-2.0, telemetry.accelerometer.z, 1e-9);
        assertEquals(TimeUnit.SECONDS, telemetry.previousMotionDuration.unit);
        assertEquals(2, telemetry.previousMotionDuration.value);
        assertEquals(TimeUnit.MINUTES, telemetry.motionDuration.unit);
        assertTrue(telemetry.motionState);
        assertEquals(101184.0, telemetry.pressure, 0);
        assertEquals(0.5, telemetry.magnetometer.x, 0);
        assertEquals(8.64, telemetry.ambientLight, 1e-9);
        assertEquals(TimeUnit.MINUTES, telemetry.uptime.unit);
        assertEquals(150, telemetry.uptime.value);
        assertEquals(25.0, telemetry.temperature, 0);
        assertEquals(2976, telemetry.batteryVoltage);
        assertNull(telemetry.batteryPercentage);
        assertEquals(-79, telemetry.rssi);
    }

    @Test
    public void telemetryWithoutBatteryPercentageSurvivesAParcel() {
        // Recognizes all three frames so that packets holds the assembled telemetry before it is
        // written.
        for (byte[] frame : BleBeacon.estimoteTelemetry("0123456789ABCDEF0011223344556677")) {
            recognize(-80, frame);
        }
        Parcel parcel = Parcel.obtain();
        packets.get(0).writeToParcel(parcel, 0);
        // Rewinds to the start so that CREATOR reads what writeToParcel just wrote.
        parcel.setDataPosition(0);
        EstimoteTelemetry copy = EstimoteTelemetry.CREATOR.createFromParcel(parcel);
        // A null battery percentage must come back as null after the round trip, and the
        // temperature is read back after it.
        assertNull(copy.batteryPercentage);
        assertEquals(25.0, copy.temperature, 0);
    }

    @Test
    public void recognizesLocationMirrorAndConfigurableDeviceFrames() {
        String id = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        recognize(-70, BleBeacon.estimoteLocation(id, -12));
        recognize(-71, BleBeacon.mirror(id, 4));
        recognize(-60, BleBeacon.connectableLocationBeacon(id));

        assertEquals(3, packets.size());
        EstimoteLocation location = (EstimoteLocation) packets.get(0);
        assertEquals(DeviceId.fromString(id), location.id);
        assertEquals(-12, location.txPower);
        // The location frame reports advertising channel 38.
        assertEquals(38, location.channel);
        // RSSI is compared with a tolerance of 1 dBm.
        assertEquals(-70, location.rssi, 1);
        Mirror mirror = (Mirror) packets.get(1);
        assertEquals(DeviceId.fromString(id), mirror.deviceId);
        assertEquals(4, mirror.power);
        ConfigurableDevice device = (ConfigurableDevice) packets.get(2);
        assertEquals(DeviceType.LOCATION_BEACON, device.type);
        assertEquals(DeviceId.fromString(id), device.deviceId);
        // Versions and the shaken and close flags come from the connectable frame that
        // BleBeacon.connectableLocationBeacon builds for the same id.
        assertEquals("4.2.1", device.appVersion);
        assertEquals("4.1.1", device.bootloaderVersion);
        assertTrue(device.isShaken);
        assertTrue(device.isClose);
        assertEquals(Integer.valueOf(-60), device.rssi);
    }

    private boolean recognize(int rssi, String hex) {
        // Converts the hex text to bytes and passes it to the byte overload.
        return recognize(rssi, ByteString.decodeHex(hex.toLowerCase()).toByteArray());
    }

    private boolean recognize(int rssi, byte[] advertisement) {
        ScanRecord record = ScanRecord.parseFromBytes(advertisement);
        // Every record comes from ADDRESS with the given RSSI and a fixed timestamp of 1000.
        return module.recognize(new UnparsedScanRecord(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), rssi, record, 1000));
    }

    private void signIn() {
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        // Initializing with the seeded app id and token lets the module's cloud lookups succeed
        // against CloudStandIn.
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
    }

    private void awaitPackets(int count) {
        // Waits until at least count packets have arrived, and the exact comparison then catches
        // any extra packet.
        CloudResult.idleUntil(() -> packets.size() >= count);
        assertEquals(count, packets.size());
    }
}
