/*
 * Converts between Android NDEF messages, the raw record bytes kept in device registers, the SDK's
 * record wrappers and the cloud settings model. Register bytes hold the records without
 * message-begin or message-end flags; toNdefMessage makes them parseable by placing a prebuilt
 * begin record before them and an end record after, then drops those two again. discoverRecord
 * maps parsed records to application, URI or unknown wrappers, while the settings methods carry
 * only application and URI records to and from the cloud list.
 */
package com.estimote.mgmtsdk.feature.nfc.internal;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@TargetApi(18)
public class NfcUtils {

    /**
     * NDEF header bits: message begin, message end, short record (one-byte payload length) and ID
     * length present.
     */
    private static final byte FLAG_MB = (byte) 0x80;
    private static final byte FLAG_ME = (byte) 0x40;
    private static final byte FLAG_SR = (byte) 0x10;
    private static final byte FLAG_IL = (byte) 0x08;

    /**
     * Complete short records used only as brackets in toNdefMessage; the first carries the begin
     * flag, the second the end flag.
     */
    private static final byte[] fakeBeginRecord;
    private static final byte[] fakeEndRecord;

    static {
        byte[] fakeType = "android.com:pkg".getBytes();
        byte[] fakePackage = "com.dummy.record".getBytes();
        // Three header bytes (flags, type length, one-byte payload length), then type and payload.
        ByteBuffer beginBuffer = ByteBuffer.allocate(3 + fakeType.length + fakePackage.length);
        ByteBuffer endBuffer = ByteBuffer.allocate(3 + fakeType.length + fakePackage.length);
        beginBuffer.put((byte) (FLAG_MB | FLAG_SR | 4));
        endBuffer.put((byte) (FLAG_ME | FLAG_SR | 4));
        beginBuffer.put((byte) fakeType.length);
        endBuffer.put((byte) fakeType.length);
        beginBuffer.put((byte) fakePackage.length);
        endBuffer.put((byte) fakePackage.length);
        beginBuffer.put(fakeType);
        endBuffer.put(fakeType);
        beginBuffer.put(fakePackage);
        endBuffer.put(fakePackage);
        fakeBeginRecord = beginBuffer.array();
        fakeEndRecord = endBuffer.array();
    }

    /**
     * Encodes each record by hand so none gets the begin or end flag; the buffer is sized by
     * getByteArrayLength, so this layout must use the same field sizes as Android's encoding.
     */
    public static byte[] wrapNdefMessage(NdefMessage ndefMessage, int maxSize) {

        int length = ndefMessage.getByteArrayLength();
        if (length > maxSize) {
            throw new IllegalArgumentException("NdefMessage size must be less than " + maxSize + " bytes. Use validate() to validate entered value.");
        }
        NdefRecord[] records = ndefMessage.getRecords();
        ByteBuffer buffer = ByteBuffer.allocate(length);

        for(int i = 0; i < records.length; i++) {
            writeRecordToByteBuffer(records[i], buffer);
        }

        return buffer.array();
    }

    public static NdefMessage toNdefMessage(byte[] data) {

        // Example: register bytes holding one URI record parse as three records, and copying
        // indices 1 to length-1 keeps just the URI record.
        ByteBuffer fakeData = ByteBuffer.allocate(fakeBeginRecord.length + data.length + fakeEndRecord.length);
        fakeData.put(fakeBeginRecord);
        fakeData.put(data);
        fakeData.put(fakeEndRecord);
        try {
            NdefMessage message = new NdefMessage(fakeData.array());
            NdefRecord[] recordListWithoutFakeRecords = Arrays.copyOfRange(message.getRecords(), 1, message.getRecords().length-1);

            // Empty register data leaves only the two bracket records and gives null; a
            // FormatException also gives null, so callers must handle a null message.
            if (recordListWithoutFakeRecords.length == 0) {
                return null;
            }
            return new NdefMessage(recordListWithoutFakeRecords);
        } catch (FormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeRecordToByteBuffer(NdefRecord record, ByteBuffer buffer) {

        // Payloads under 256 bytes use the short form with a one-byte length; longer ones get a
        // four-byte length from putInt.
        boolean sr = record.getPayload().length < 256;
        boolean il = record.getId().length > 0;
        byte flags = (byte) ((sr ? FLAG_SR : (byte) 0) | (il ? FLAG_IL : (byte) 0) | record.getTnf());
        buffer.put(flags);
        buffer.put((byte) record.getType().length);
        if (sr) buffer.put((byte) record.getPayload().length);
        else buffer.putInt(record.getPayload().length);
        // The ID length byte appears only for a non-empty ID; putting an empty ID array writes
        // nothing.
        if (il) buffer.put((byte) record.getId().length);
        buffer.put(record.getType());
        buffer.put(record.getId());
        buffer.put(record.getPayload());
    }


    /**
     * Returns null for a null message; otherwise each record is wrapped in order through
     * discoverRecord, keeping the record count.
     */
    public static EstimoteNdefMessage toEstimoteNdefMessage(NdefMessage ndefMessage) {

        EstimoteNdefRecord estimoteNdefRecords[] = null;

        if (ndefMessage != null) {
            estimoteNdefRecords = new EstimoteNdefRecord[ndefMessage.getRecords().length];
            for (int i = 0; i < ndefMessage.getRecords().length; i++) {
                NdefRecord record = ndefMessage.getRecords()[i];
                estimoteNdefRecords[i] = discoverRecord(record);
            }
        } else {
            return null;
        }

        return new EstimoteNdefMessage(estimoteNdefRecords);
    }


    public static EstimoteNdefRecord discoverRecord(NdefRecord record) {

        // No break between cases: an external-type record whose type is not the package type falls
        // into the URI check, which tests only the type bytes, and ends up unknown, as do records
        // of any other type name format.
        switch (record.getTnf()) {
            case NdefRecord.TNF_EXTERNAL_TYPE:
                if (new String(record.getType()).equals("android.com:pkg")) {
                    return new EstimoteNdefApplicationRecord(new String(record.getPayload()));
                }
            case NdefRecord.TNF_WELL_KNOWN:
                if (new String(record.getType()).equals(new String(NdefRecord.RTD_URI))) {
                    return new EstimoteNdefUriRecord(record.toUri().toString());
                }
        }
        return new EstimoteNdefUnknownRecord(NfcRecordType.UNKNOWN, record);
    }

    /**
     * Returns null without general settings or a record list, for an empty list, or when no entry
     * is an application or URI record; other entries are dropped.
     */
    public static EstimoteNdefMessage readNdefMessageFromSettings(Device.Settings settings) {

        EstimoteNdefRecord record;
        if (settings.generalSettings == null || settings.generalSettings.nfcRecords == null) {
            return null;
        }
        int size = settings.generalSettings.nfcRecords.size();

        if (size == 0) {
            return null;
        }

        List<EstimoteNdefRecord> recordsTmp = new LinkedList<>();

        for (Device.NdefRecord recordModel : settings.generalSettings.nfcRecords)
        {
            record = createNdefRecordFromCloudModel(recordModel);

            if (record != null) {
                recordsTmp.add(record);
            }
        }

        return recordsTmp.isEmpty() ? null : new EstimoteNdefMessage(recordsTmp.toArray(new EstimoteNdefRecord[recordsTmp.size()]));
    }

    /**
     * Replaces the records in the settings with the message's (a setting written twice into one
     * cloud model keeps the last value). A null value leaves no records.
     */
    public static void writeNdefMessageToSettings(Device.Settings settings, Object value) {

        if (settings.generalSettings == null) {
            settings.generalSettings = new Device.GeneralSettings();
        }

        settings.generalSettings.nfcRecords = new LinkedList<>();

        if (value != null) {
            // The cast requires an EstimoteNdefMessage; anything else throws ClassCastException.
            EstimoteNdefMessage ndefMessage = (EstimoteNdefMessage) value;
            for (EstimoteNdefRecord record : ndefMessage.getRecords()) {
                Device.NdefRecord cloudRecord = createCloudModelFromNdefRecord(record);
                settings.generalSettings.nfcRecords.add(cloudRecord);
            }
        }
    }

    /**
     * Example: 70 bytes, chunk size 32, chunk 2 runs from 64 to min(70, 96) = 70, giving the last
     * 6 bytes.
     */
    public static byte[] getChunkFromData(byte[] data, int chunkNumber, int chunkSize) {
        int start = chunkNumber*chunkSize;
        int end = Math.min(data.length, start+chunkSize);
        return Arrays.copyOfRange(data, start, end);
    }

    private static EstimoteNdefRecord createNdefRecordFromCloudModel(Device.NdefRecord r) {

        // A null from the default case makes readNdefMessageFromSettings skip the entry.
        switch (r.type) {
            case ANDROID_PACKAGE: return EstimoteNdefRecord.createApplicationRecord(r.data);
            case URI: return EstimoteNdefRecord.createUriRecord(r.data);
            default: return null;
        }
    }

    /**
     * Keeps the record's type in every case; data holds the package name or URI string for the two
     * typed wrappers and an empty string otherwise.
     */
    private static Device.NdefRecord createCloudModelFromNdefRecord(EstimoteNdefRecord record) {

        Device.NdefRecord cloudRecord = new Device.NdefRecord();
        cloudRecord.type = record.getRecordType();
        if (record instanceof EstimoteNdefApplicationRecord) {
            cloudRecord.data = ((EstimoteNdefApplicationRecord)record).getPackageName();
        } else if (record instanceof EstimoteNdefUriRecord) {
            cloudRecord.data = ((EstimoteNdefUriRecord)record).getUriString();
        } else {
            cloudRecord.data = "";
        }

        return cloudRecord;
    }

}
