/*
 * Assembles one telemetry reading per device from three separate advertisements: an identity frame
 * with the full 16-byte ID, telemetry sub-frame A and telemetry sub-frame B. Each frame is keyed
 * by the first 8 ID bytes, the only ID part telemetry frames carry, and merged into a per-device
 * entry in telemetryPackets, which persists between calls. tryParse decodes whichever frame
 * arrives and sets the matching flag. canReturn hands back the merged object only once all three
 * flags are set, then drops the entry so the next reading starts empty. The sub-frame decoders
 * read fixed byte sequences only after tryParse has checked the buffer is long enough.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;
import android.os.SystemClock;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Duration;
import com.estimote.coresdk.recognition.utils.Vector;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EstimoteTelemetryParser extends AbstractParser<EstimoteTelemetry> {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = new ParcelUuid(
            UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));
    /**
     * Frame codes compared against the low nibble of the first service-data byte.
     */
    private static final int SERVICE_FRAME = 0x00;
    private static final int PROXIMITY_FRAME = 0x01;
    private static final int TELEMETRY_FRAME = 0x02;
    /**
     * Sub-frame codes compared against the low two bits of the byte after the short ID.
     */
    private static final int TELEMETRY_SUBFRAME_A = 0x00;
    private static final int TELEMETRY_SUBFRAME_B = 0x01;

    /**
     * Partial readings keyed by the 8-byte short ID. An entry lives until all three parts have
     * arrived for that ID.
     */
    private HashMap<DeviceId, TelemetryEntry> telemetryPackets = new HashMap<>();

    /**
     * Flags record which of the three frames have been merged into telemetry; a frame arriving
     * twice just overwrites its fields.
     */
    private static class TelemetryEntry {
        public boolean hasId;
        public boolean hasFrameA;
        public boolean hasFrameB;
        public EstimoteTelemetry telemetry = new EstimoteTelemetry();

        public TelemetryEntry() {
        }
    }

    public EstimoteTelemetryParser(RssiCache rssiCache, Listener<EstimoteTelemetry> listener) {
        super(rssiCache, listener);
    }

    @Override
    public EstimoteTelemetry tryParse(UnparsedScanRecord unparsedScanRecord) {

        // Any record without service data under the service key yields no result and leaves the
        // map untouched.
        if (unparsedScanRecord.scanRecord == null ||
                unparsedScanRecord.scanRecord.getServiceData() == null ||
                unparsedScanRecord.scanRecord.getServiceData().size() == 0 ||
                unparsedScanRecord.scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) == null) {
            return null;
        }

        byte[] data = unparsedScanRecord.scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);

        if (data == null || data.length == 0) {
            return null;
        }

        ByteBuffer buff = ByteBuffer.wrap(data);
        byte frameType = buff.get();
        // The low nibble is the frame code and the high nibble the protocol version. For example,
        // 0x12 gives code 2 (telemetry) at version 1.
        int frameCode = frameType & 0x0f;
        int protocolVersion = (frameType & 0xf0) >> 4;

        // Both a service frame and a proximity frame of version 1 or later carry the full 16-byte
        // ID, so either can supply the identity part.
        if (frameCode == SERVICE_FRAME ||
                (frameCode == PROXIMITY_FRAME && protocolVersion > 0)) {
            ///////   SERVICE FRAME   ////////

            byte[] deviceIdBytes = new byte[16];
            if (buff.remaining() < deviceIdBytes.length) {
                return null;
            }
            buff.get(deviceIdBytes);
            // Only the first 8 bytes form the key, so this entry meets the telemetry frames that
            // carry just those 8.
            DeviceId shortDeviceId = DeviceId.fromBytes(deviceIdBytes, 0, 8);

            TelemetryEntry entry = getTelemetry(shortDeviceId);
            entry.telemetry.deviceId = DeviceId.fromBytes(deviceIdBytes);
            entry.hasId = true;

            return canReturn(shortDeviceId, entry);


        } else if (frameCode == TELEMETRY_FRAME) {
            ///////   TELEMETRY FRAME   ////////

            byte[] deviceIdBytes = new byte[8];
            // Needs the 8-byte short ID plus the sub-frame byte before anything is read.
            if (buff.remaining() < deviceIdBytes.length + 1) {
                return null;
            }
            buff.get(deviceIdBytes);
            DeviceId shortDeviceId = DeviceId.fromBytes(deviceIdBytes);

            byte subFrameType = buff.get();
            // Only the low two bits select the sub-frame. Values 2 and 3 pass the length check
            // with 0 and then return null below, after getTelemetry has already created or touched
            // the entry.
            subFrameType &= 3;

            // Checked before getTelemetry, so a truncated frame leaves the map unchanged.
            if (buff.remaining() < subframeLength(subFrameType, protocolVersion)) {
                return null;
            }

            TelemetryEntry entry = getTelemetry(shortDeviceId);
            EstimoteTelemetry telemetry = entry.telemetry;

            telemetry.protocolVersion = protocolVersion;
            // RSSI and timestamp come from the latest telemetry frame; an identity frame never
            // sets them.
            telemetry.rssi = unparsedScanRecord.rssi;

            // Treats the scan timestamp as milliseconds on the elapsedRealtime clock and converts
            // it to wall-clock time. For example, a frame seen 300 ms ago is stamped now minus 300
            // ms.
            long timeAgoMilis = SystemClock.elapsedRealtime() - unparsedScanRecord.timestamp;

            telemetry.timestamp = new java.sql.Date(System.currentTimeMillis() - timeAgoMilis);

            if (subFrameType == TELEMETRY_SUBFRAME_A) {
                parseSubframeA(telemetry, buff);
                entry.hasFrameA = true;
            } else if (subFrameType == TELEMETRY_SUBFRAME_B) {
                parseSubframeB(telemetry, buff);
                entry.hasFrameB = true;
            } else {
                return null;
            }

            return canReturn(shortDeviceId, entry);
        }

        return null;
    }

    /**
     * Returns null until identity, A and B are all present for the entry. It then removes the
     * entry, so the returned object is no longer reachable through the map.
     */
    public EstimoteTelemetry canReturn(DeviceId id, TelemetryEntry entry) {

        if (!entry.hasId || !entry.hasFrameA || !entry.hasFrameB) {
            return null;
        }

        telemetryPackets.remove(id);

        // The identity frame is the only place deviceId is set, so hasId implies it is non-null
        // here.
        Preconditions.checkNotNull(entry.telemetry.deviceId);

        return entry.telemetry;
    }

    /**
     * Bytes each sub-frame reads after its type byte. Sub-frame A needs 6 at version 0, 7 at
     * version 1 (an extra error byte) and 10 from version 2 (a 4-byte pressure). Sub-frame B needs
     * 10 at every version.
     */
    private static int subframeLength(int subFrameType, int protocolVersion) {
        if (subFrameType == TELEMETRY_SUBFRAME_A) {
            return protocolVersion == 1 ? 7 : (protocolVersion >= 2 ? 10 : 6);
        } else if (subFrameType == TELEMETRY_SUBFRAME_B) {
            return 10;
        }
        return 0;
    }

    private void parseSubframeA(EstimoteTelemetry telemetry, ByteBuffer buff) {

        // Signed byte scaled so that 127 gives 2.0 and -64 gives about -1.008.
        double accelerationX = buff.get() * 2. / 127.f;
        double accelerationY = buff.get() * 2. / 127.f;
        double accelerationZ = buff.get() * 2. / 127.f;

        telemetry.accelerometer = new Vector(accelerationX, accelerationY, accelerationZ);

        // Each duration byte uses the packed unit and value form that parseDuration(byte) decodes.
        telemetry.previousMotionDuration = parseDuration(buff.get());
        telemetry.motionDuration = parseDuration(buff.get());

        byte data = buff.get();

        // Any nonzero value in the low two bits counts as moving. Bits 2 and 3 hold error flags
        // from version 2 on, and bits 4 to 7 hold the four GPIO states.
        telemetry.motionState = (data&3) > 0;

        telemetry.GPIO = new boolean[4];
        telemetry.GPIO[0] = (data & 0x10) > 0;
        telemetry.GPIO[1] = (data & 0x20) > 0;
        telemetry.GPIO[2] = (data & 0x40) > 0;
        telemetry.GPIO[3] = (data & 0x80) > 0;

        // Version 1 keeps its error flags in a separate extra byte. Version 2 and later take them
        // from bits 2 and 3 of the status byte instead.
        if (telemetry.protocolVersion == 1) {
            byte moreData = buff.get();

            telemetry.applicationError = (moreData&0x01) > 0;
            telemetry.rtcError = (moreData&0x02) > 0;
        }

        if (telemetry.protocolVersion >= 2) {
            telemetry.applicationError = (data&0x04)>>2 > 0;
            telemetry.rtcError = (data&0x08)>>3 > 0;

            byte[] pressureBytes = new byte[4];
            buff.get(pressureBytes);

            // Little-endian 32-bit value divided by 256. For example, bytes 00 00 01 00 give
            // 65536, then 256.0.
            long fullPressure = (pressureBytes[0]&0xff)+((pressureBytes[1]&0xff)<<8)+
                    ((pressureBytes[2]&0xff)<<16)+((pressureBytes[3]&0xff)<<24);

            telemetry.pressure = fullPressure/256.;
        } else {
            // Versions before 2 carry no pressure field, so it is set to 0.0.
            telemetry.pressure=0.0;
        }
    }

    private void parseSubframeB(EstimoteTelemetry telemetry, ByteBuffer buff) {
        // Signed byte over 128, so -128 gives -1.0 and 64 gives 0.5.
        double accelerationX = buff.get() / 128.f;
        double accelerationY = buff.get() / 128.f;
        double accelerationZ = buff.get() / 128.f;

        telemetry.magnetometer = new Vector(accelerationX, accelerationY, accelerationZ);

        byte lightData = buff.get();
        // The low nibble is a mantissa and the high nibble a power-of-two exponent. For example,
        // 0x35 gives 5 times 2^3 = 40, then 28.8 after the 0.72 factor.
        double ambientLight = (lightData & 0xf) * Math.pow(2, (lightData & 0xf0) >>> 4);
        ambientLight *= 0.72;

        telemetry.ambientLight = ambientLight;

        byte[] uptimeAndTempData = new byte[2];
        buff.get(uptimeAndTempData, 0, 2);

        // Little-endian 16-bit word: the low 14 bits hold uptime and the top 2 bits hold the
        // lowest temperature bits.
        short uptimeAndTemp = (short) ((uptimeAndTempData[0] & 0xff) | (uptimeAndTempData[1] << 8));
        short uptimeBytes = (short) (uptimeAndTemp & 0x3fff);
        // The top 2 of the 14 uptime bits choose the unit, and the low 12 bits are the count.
        // Weeks are disabled, so unit 3 is always days.
        byte uptimeMSB = (byte) ((uptimeBytes & 0x3000) >> 12);
        int uptimeVal = uptimeBytes & 0xfff;

        telemetry.uptime = parseDuration(uptimeMSB, uptimeVal, false);

        int tempA = (byte) ((uptimeAndTemp & 0xc000) >>> 14);
        int tempB = (buff.get() & 0xff) << 2;
        // low 2 bits: temperature high part, top 6 bits: voltage low part
        int tempAndVoltage = buff.get();
        int tempC = tempAndVoltage & 3;
        tempC <<= 10;
        // Temperature bits 0-1 come from the word's top bits, bits 2-9 from the next byte and bits
        // 10-11 from the shared byte. The shift pair sign-extends the 12-bit result. For example,
        // raw 0x190 = 400 gives 25.0, and 0xFF0 gives -16 then -1.0.
        int fullTemp = ((tempA | tempB | tempC) << 20) >> 20;
        telemetry.temperature = fullTemp / 16.;

        // Battery voltage is 8 high bits from this byte and 6 low bits from the shared byte.
        int voltageA = buff.get() << 6;
        int voltageB = (tempAndVoltage & 0xfc) >> 2;
        // A 14-bit value stored as is, with no scaling.
        short fullVoltage = (short) (voltageA | voltageB);
        telemetry.batteryVoltage = fullVoltage;

        // After voltage, version 1 and later send a battery percentage byte, while version 0 sends
        // an error-flag byte in the same position.
        if(telemetry.protocolVersion > 0) {
            int percentage = buff.get() & 0xff;

            // 255 means no percentage is available and is stored as null.
            if(percentage != 255) {
                telemetry.batteryPercentage = percentage;
            } else {
                telemetry.batteryPercentage = null;
            }
        } else {
            byte errorData = buff.get();
            telemetry.applicationError = (errorData&0x01) > 0;
            telemetry.rtcError = (errorData&0x02) > 0;
        }
    }

    /**
     * The top 2 bits choose seconds, minutes, hours or days, and the low 6 bits are the count. For
     * example, 0x45 gives 5 minutes, and 0xE4 gives unit 3 with value 36, which becomes 28 days.
     */
    public Duration parseDuration(byte data) {
        int durationMSB = (data & 0xc0) >> 6;
        int durationVal = data & 0x3f;

        return parseDuration((byte) durationMSB, durationVal, true);
    }

    /**
     * A unit code outside 0 to 3 returns null. Both callers mask the code to two bits, so they
     * always get a value.
     */
    public Duration parseDuration(byte durationMSB, int durationVal, boolean canBeWeek) {
        Duration duration = null;
        switch (durationMSB) {
            case 0:
                duration = new Duration(TimeUnit.SECONDS, durationVal);
                break;
            case 1:
                duration = new Duration(TimeUnit.MINUTES, durationVal);
                break;
            case 2:
                duration = new Duration(TimeUnit.HOURS, durationVal);
                break;
            case 3:
                if (canBeWeek) {
                    // With weeks allowed, values 32..63 in the day unit are weeks counted from
                    // the 32 offset.
                    if (durationVal < 32) {
                        duration = new Duration(TimeUnit.DAYS, durationVal);
                    } else {
                        duration = new Duration(TimeUnit.DAYS, (durationVal - 32) * 7);
                    }
                } else {
                    duration = new Duration(TimeUnit.DAYS, durationVal);
                }
                break;
        }
        return duration;
    }

    /**
     * Creates and stores an empty entry on first sight of a short ID, so later frames for that ID
     * merge into the same object.
     */
    private TelemetryEntry getTelemetry(DeviceId deviceId) {
        TelemetryEntry telemetry = telemetryPackets.get(deviceId);

        if (telemetry == null) {
            telemetry = new TelemetryEntry();
            telemetryPackets.put(deviceId, telemetry);
        }

        return telemetry;
    }
}
