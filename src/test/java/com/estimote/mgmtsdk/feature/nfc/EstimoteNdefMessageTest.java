/*
 * EstimoteNdefMessage is round-tripped through NfcUtils with no device or cloud running. A message
 * is wrapped for the device's NFC registers, cut into 16-byte chunks and read back equal. Empty
 * registers read as no message, and a message over 64 bytes is refused. The last test reads and
 * writes the message in the cloud's Device.Settings model, parsed with the SDK's Gson.
 */
package com.estimote.mgmtsdk.feature.nfc;

import android.nfc.NdefMessage;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.mgmtsdk.feature.nfc.internal.NfcUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class EstimoteNdefMessageTest {

    /** What the device's four NFC registers of 16 bytes hold. */
    private static final int REGISTER_SIZE = 16;
    /**
     * 64 bytes, the size limit passed to wrapNdefMessage.
     */
    private static final int MAX_SIZE = 4 * REGISTER_SIZE;

    @Test
    public void messageStoredInTheNfcRegistersReadsBackEqual() {
        EstimoteNdefMessage message = new EstimoteNdefMessage(
                EstimoteNdefRecord.createUriRecord("https://example.com/hall"),
                EstimoteNdefRecord.createApplicationRecord("com.example.app"));

        byte[] data = NfcUtils.wrapNdefMessage(message.toNdefMessage(), MAX_SIZE);
        ByteArrayOutputStream registers = new ByteArrayOutputStream();
        // Chunks are taken while chunk i starts inside the data: for 40 bytes, i runs 0, 1 and 2
        // (offsets 0, 16, 32), and stops at 3 (offset 48).
        for (int i = 0; i * REGISTER_SIZE < data.length; i++) {
            // The write is capped at the bytes left, so the last chunk of 40 bytes writes only 40
            // - 32 = 8.
            registers.write(NfcUtils.getChunkFromData(data, i, REGISTER_SIZE), 0,
                    Math.min(REGISTER_SIZE, data.length - i * REGISTER_SIZE));
        }
        // The concatenated chunks are parsed as one NDEF message, as if read back from the
        // registers.
        NdefMessage read = NfcUtils.toNdefMessage(registers.toByteArray());

        EstimoteNdefMessage readBack = NfcUtils.toEstimoteNdefMessage(read);
        // Equality covers both records, and the cast below reads the URI record back as the string
        // written.
        assertEquals(message, readBack);
        assertEquals("https://example.com/hall",
                ((com.estimote.mgmtsdk.feature.nfc.internal.EstimoteNdefUriRecord) readBack.getRecords()[0]).getUriString());
    }

    @Test
    public void emptyNfcRegistersReadAsNoMessage() {
        // Zero bytes give a null message rather than an exception.
        assertNull(NfcUtils.toEstimoteNdefMessage(NfcUtils.toNdefMessage(new byte[0])));
    }

    @Test
    public void messageLargerThanTheRegistersIsRefused() {
        EstimoteNdefMessage tooLong = new EstimoteNdefMessage(
                EstimoteNdefRecord.createUriRecord("https://example.com/a/path/that/does/not/fit/in/the/sixty/four/bytes/of/the/registers"));

        // Too long a message is refused with IllegalArgumentException, not cut down to fit.
        assertThrows(IllegalArgumentException.class,
                () -> NfcUtils.wrapNdefMessage(tooLong.toNdefMessage(), MAX_SIZE));
    }

    @Test
    public void cloudSettingsHoldTheMessageOrNone() {
        Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
        // These three settings hold no usable record: an empty object, a general block with no
        // nfc_records, and a record of unknown type. Each reads as null.
        for (String withoutRecords : new String[]{"{}", "{\"general\": {\"motion_detection_enabled\": true}}",
                "{\"general\": {\"nfc_records\": [{\"type\": \"unknown\", \"data\": \"x\"}]}}"}) {
            assertNull(withoutRecords, NfcUtils.readNdefMessageFromSettings(gson.fromJson(withoutRecords, Device.Settings.class)));
        }

        // A uri record and an android_package record in nfc_records read as the same two records,
        // in the same order.
        Device.Settings settings = gson.fromJson("{\"general\": {\"nfc_records\": [{\"type\": \"uri\", \"data\": \"https://example.com/hall\"},"
                + " {\"type\": \"android_package\", \"data\": \"com.example.app\"}]}}", Device.Settings.class);
        assertEquals(new EstimoteNdefMessage(EstimoteNdefRecord.createUriRecord("https://example.com/hall"),
                EstimoteNdefRecord.createApplicationRecord("com.example.app")), NfcUtils.readNdefMessageFromSettings(settings));

        // Written again (the device's newer message into the same cloud model): the last one holds.
        EstimoteNdefMessage newer = new EstimoteNdefMessage(EstimoteNdefRecord.createUriRecord("https://example.com/door"));
        NfcUtils.writeNdefMessageToSettings(settings, newer);
        assertEquals(newer, NfcUtils.readNdefMessageFromSettings(settings));
    }
}
