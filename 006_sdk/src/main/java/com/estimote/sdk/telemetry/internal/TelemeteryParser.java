/*
 * Assembles complete telemetry records from Estimote service-data packets, which arrive split
 * across several advertisements. The header's low nibble selects the frame kind: an identity frame
 * carries a 16-byte device ID, while telemetry frames carry an 8-byte short ID plus one of two
 * subframes of sensor readings. Partial results accumulate in a map keyed by the 8-byte short ID,
 * the first half of the full ID. parse returns a record only on the call that supplies the last
 * missing piece, then forgets it, so all packets of one device must reach the same instance.
 */
package com.estimote.sdk.telemetry.internal;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.repackaged.android_21.ScanRecord;
import com.estimote.sdk.telemetry.Duration;
import com.estimote.sdk.telemetry.EstimoteTelemetry;
import com.estimote.sdk.telemetry.Vector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class TelemeteryParser {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            ParcelUuid.fromString("0000fe9a-0000-1000-8000-00805f9b34fb");

    private static final int SERVICE_FRAME = 0;
    private static final int PROXIMITY_FRAME = 1;
    private static final int TELEMETRY_FRAME = 2;
    private static final int TELEMETRY_SUBFRAME_A = 0;
    private static final int TELEMETRY_SUBFRAME_B = 1;

    private HashMap<DeviceId, TelemetryEntry> telemetryPackets = new HashMap<>();

    public EstimoteTelemetry parse(BluetoothDevice device, ScanRecord scanRecord, int rssi, long now) {
        // Any packet without service data under the Estimote UUID yields null and leaves the map
        // untouched.
        if (scanRecord == null || scanRecord.getServiceData() == null || scanRecord.getServiceData().size() == 0 ||
                scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID) == null) {
            return null;
        }

        byte[] serviceData = scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);
        if (serviceData == null || serviceData.length < 1) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.wrap(serviceData).order(ByteOrder.LITTLE_ENDIAN);
        byte headerByte = buf.get();
        // Low nibble is the frame type, high nibble the protocol version; for example header 0x12
        // means a telemetry frame, version 1.
        int frameType = headerByte & 0x0F;
        int protocolVersion = (headerByte & 0xF0) >> 4;

        // A proximity frame with protocol version above 0 is treated as an identity frame, the
        // same as a service frame.
        if (frameType == SERVICE_FRAME || ((frameType == PROXIMITY_FRAME) && protocolVersion > 0)) {
            if (buf.remaining() < 16) {
                return null;
            }
            byte[] deviceId = new byte[16];
            buf.get(deviceId);

            // Keying by the first 8 of the 16 ID bytes lets this identity frame meet the telemetry
            // frames, which carry only those 8 bytes.
            DeviceId shortID = DeviceId.fromBytes(deviceId, 0, 8);
            TelemetryEntry entry = getTelemetry(shortID);
            entry.telemetry.deviceId = DeviceId.fromBytes(deviceId);
            entry.hasId = true;

            return canReturn(shortID, entry);
        }
        else if (frameType == TELEMETRY_FRAME) {
            // Needs 8 short-ID bytes plus the subframe type byte.
            if (buf.remaining() < 9) {
                return null;
            }
            byte[] shortServiceId = new byte[8];
            buf.get(shortServiceId);

            DeviceId shortID = DeviceId.fromBytes(shortServiceId);
            byte subframeType = buf.get();
            // Only the low two bits pick the subframe; values 2 and 3 fall through and return null
            // after the shared fields below were already set.
            subframeType = (byte) (subframeType & 0x03);

            TelemetryEntry pair = getTelemetry(shortID);
            EstimoteTelemetry entry = pair.telemetry;
            // Version, RSSI and timestamp are overwritten by every telemetry frame, so the
            // returned record reflects the latest one.
            entry.protocolVersion = protocolVersion;
            entry.rssi = rssi;
            // Treats now as a time on the elapsedRealtime clock and shifts it to wall-clock time
            // by the current offset between the two clocks.
            entry.timestamp = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + now);

            if (subframeType == TELEMETRY_SUBFRAME_A) {
                // Subframe A needs 3 accelerometer bytes, 2 duration bytes and a flags byte, plus
                // an error byte from version 1 on.
                if (buf.remaining() < (protocolVersion > 0 ? 7 : 6)) {
                    return null;
                }
                parseSubframeA(entry, buf);
                pair.hasFrameA = true;
                return canReturn(shortID, pair);
            }
            else if (subframeType == TELEMETRY_SUBFRAME_B) {
                // Subframe B needs 3 magnetometer bytes, a light byte, 2 uptime/temperature bytes,
                // a temperature byte, a shared temperature/voltage byte, a voltage byte and a
                // final byte.
                if (buf.remaining() < 10) {
                    return null;
                }
                parseSubframeB(entry, buf);
                pair.hasFrameB = true;
                return canReturn(shortID, pair);
            }
        }
        return null;
    }

    /**
     * Returns the record only once identity and both subframes have been seen; removing the entry
     * then makes the next packets start a fresh record.
     */
    public EstimoteTelemetry canReturn(DeviceId shortID, TelemetryEntry pair) {
        if (pair.hasId && pair.hasFrameA && pair.hasFrameB) {
            telemetryPackets.remove(shortID);
            Preconditions.checkNotNull(pair.telemetry.deviceId);
            return pair.telemetry;
        }
        return null;
    }

    private void parseSubframeA(EstimoteTelemetry telemetry, ByteBuffer buf) {
        // Signed byte scaled so 127 maps to 2.0 G and -127 to -2.0 G.
        double accX = (buf.get() * 2.0) / 127;
        double accY = (buf.get() * 2.0) / 127;
        double accZ = (buf.get() * 2.0) / 127;
        telemetry.accelerometer = new Vector(accX, accY, accZ);

        byte byte9 = buf.get();
        telemetry.previousMotionDuration = parseDuration(byte9);

        byte byte10 = buf.get();
        telemetry.motionDuration = parseDuration(byte10);

        byte byte11 = buf.get();
        // Any nonzero value in the two low bits counts as moving; bits 4 to 7 are the four GPIO
        // inputs.
        telemetry.motionState = (byte11 & 0x03) > 0;
        telemetry.GPIO = new boolean[]{
                (byte11 & 0x10) > 0,
                (byte11 & 0x20) > 0,
                (byte11 & 0x40) > 0,
                (byte11 & 0x80) > 0
        };

        if (telemetry.protocolVersion > 0) {
            byte errorsByte = buf.get();
            telemetry.applicationError = (errorsByte & 0x01) > 0;
            telemetry.rtcError = (errorsByte & 0x02) > 0;
        }
    }

    private void parseSubframeB(EstimoteTelemetry telemetry, ByteBuffer buf) {
        // Signed byte divided by 128, giving values from -1.0 up to about 0.99.
        double magX = buf.get() / 128.0;
        double magY = buf.get() / 128.0;
        double magZ = buf.get() / 128.0;
        telemetry.magnetometer = new Vector(magX, magY, magZ);

        byte ambientLightByte = buf.get();

        byte ambientFactor = (byte) ((ambientLightByte & 0xF0) >>> 4);
        byte ambientPreFactor = (byte) (ambientLightByte & 0xF);

        // High nibble is a power-of-two exponent and low nibble a multiplier: 0x35 gives 2^3 * 5 *
        // 0.72 = 28.8.
        telemetry.ambientLight = Math.pow(2, ambientFactor) * ambientPreFactor * 0.72;
        short uptimeAndTempLo = buf.getShort();

        // The low 14 bits hold uptime, 2 unit bits above a 12-bit count, passed to parseDuration;
        // the top 2 bits are the lowest temperature bits.
        short uptime = (short) (uptimeAndTempLo & 0x3FFF);
        byte uptimeTimeUnit = (byte) ((uptime & 0x3000) >> 12);
        int uptimeValue = uptime & 0xFFF;
        telemetry.uptime = parseDuration(uptimeTimeUnit, uptimeValue);

        byte temperatureLo = (byte) ((uptimeAndTempLo & 0xC000) >>> 14);
        int temperatureMid = buf.get() & 0xFF;
        int temperatureHiAndBattVoltageLo = buf.get();
        int temperatureHi = (byte) (temperatureHiAndBattVoltageLo & 0x03);
        // Builds 12 bits: 2 from the top of the uptime short, 8 from the next byte and 2 from the
        // low bits of the byte after.
        int temperature = temperatureLo | temperatureMid << 2 | temperatureHi << 10;
        // Sign-extends the 12-bit value; the result is in sixteenths of a degree, so 400 gives
        // 25.0 and 0xFF0 gives -1.0.
        temperature = (temperature << 20) >> 20;
        telemetry.temperature = temperature / 16.0;

        int battVoltageHi = buf.get() & 0xFF;
        // The six high bits of the shared byte are the low voltage bits.
        int battVoltageLo = (temperatureHiAndBattVoltageLo & 0xFC) >> 2;
        // Voltage in millivolts, assembled from 8 high bits and 6 low bits; for example 3000 gives
        // 3.0 V.
        short battVoltage = (short) (battVoltageHi << 6 | battVoltageLo);
        telemetry.batteryVoltage = battVoltage / 1000.0;

        // From version 1 the last byte is battery percentage, with 0xFF meaning unknown; version 0
        // puts the error flags there instead.
        if (telemetry.protocolVersion > 0) {
            int batteryPercentage = buf.get() & 0xFF;
            if (batteryPercentage == 0xFF) {
                // no battery percentage info is available
                telemetry.batteryPercentage = null;
            } else {
                telemetry.batteryPercentage = batteryPercentage;
            }
        } else {
            byte errorsByte = buf.get();
            telemetry.applicationError = (errorsByte & 0x01) > 0;
            telemetry.rtcError = (errorsByte & 0x02) > 0;
        }
    }

    /**
     * Splits 2 unit bits above a 6-bit count: 0x45 is unit 1, value 5, so 5 minutes.
     */
    public Duration parseDuration(byte time) {
        int unit = (time & 0xC0) >> 6;
        int value = time & 0x3F;
        return parseDuration((byte) unit, value);
    }

    public Duration parseDuration(byte unit, int value) {
        switch (unit) {
            case 0:
                return new Duration(TimeUnit.SECONDS, value);
            case 1:
                return new Duration(TimeUnit.MINUTES, value);
            case 2:
                return new Duration(TimeUnit.HOURS, value);
            // Unit 3 counts days below 32 and weeks from 32 on, still reported in days: value 40
            // gives 280 days.
            case 3:
                if (value < 32) {
                    return new Duration(TimeUnit.DAYS, value);
                } else {
                    // larger values are given in weeks
                    return new Duration(TimeUnit.DAYS, value * 7);
                }
        }
        // Reached only for unit values outside 0-3, which the 2-bit fields decoded in this class
        // never produce.
        return null;
    }

    /**
     * Fetches or creates the entry for a short ID, so the first frame of any kind opens a record.
     */
    private TelemetryEntry getTelemetry(DeviceId key) {
        TelemetryEntry telemetry = telemetryPackets.get(key);
        if (telemetry == null) {
            telemetry = new TelemetryEntry();
            telemetryPackets.put(key, telemetry);
        }
        return telemetry;
    }

    /**
     * Tracks which of the three frame kinds have arrived for one short ID.
     */
    private static class TelemetryEntry {
        public EstimoteTelemetry telemetry = new EstimoteTelemetry();
        public boolean hasId;
        public boolean hasFrameA;
        public boolean hasFrameB;
    }

}
