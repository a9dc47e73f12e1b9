/*
 * Converts between Android NdefMessage objects and raw NDEF bytes, and wraps parsed messages as
 * EstimoteNdefMessage values. wrapNdefMessage writes each record with only the short-record,
 * id-length and TNF bits in its header, so the bytes carry no message-begin or message-end flags.
 * toNdefMessage reverses this: it puts the two static fake records around the raw bytes, so that
 * Android's own parser sees a complete message, and then strips them off again. discoverRecordType
 * then sorts each parsed record into a RecordType for toEstimoteNdefMessage.
 */
package com.estimote.sdk.nfc.internal;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.EstimoteNdefRecord;
import com.estimote.sdk.nfc.RecordType;

import java.nio.ByteBuffer;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NfcUtils {
    private static final byte FLAG_MB = (byte) 0x80; // message begin
    private static final byte FLAG_ME = (byte) 0x40; // message end
    /**
     * An SR record stores its payload length in one byte, and a record without it uses four bytes.
     */
    private static final byte FLAG_SR = (byte) 0x10; // Flag that indicates that payload length fits in one byte
    private static final byte FLAG_IL = (byte) 0x08; // Flag that indicates that id is present

    /**
     * Upper bound in bytes, checked against the full serialized size of the message.
     */
    private static final int ESTIMOTE_NFC_MESSAGE_MAX_SIZE = 256;

    /* Beginning and end records that will help to use android library functions to parse raw data. */
    private final static byte[] fakeBeginRecord;
    /**
     * Each fake record is 3 header bytes plus a 15-byte type and a 16-byte payload, 34 bytes in
     * all.
     */
    private final static byte[] fakeEndRecord;

    static {
        byte[] fakeType = "android.com:pkg".getBytes();
        byte[] fakePackage = "com.dummy.record".getBytes();

        ByteBuffer beginBuffer = ByteBuffer.allocate(3 + fakeType.length + fakePackage.length);
        ByteBuffer endBuffer = ByteBuffer.allocate(3 + fakeType.length + fakePackage.length);

        // With the short-record bit and TNF 4 (external type), the begin flags come to 0x80 | 0x10
        // | 0x04 = 0x94 and the end flags to 0x54.
        byte beginFlags = (byte) ( FLAG_MB | FLAG_SR | NdefRecord.TNF_EXTERNAL_TYPE);
        byte endFlags = (byte) ( FLAG_ME | FLAG_SR | NdefRecord.TNF_EXTERNAL_TYPE);
        beginBuffer.put(beginFlags);
        endBuffer.put(endFlags);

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

    public static byte[] wrapNdefMessage(NdefMessage ndefMessage) {
        int length = ndefMessage.getByteArrayLength();
        if (length > ESTIMOTE_NFC_MESSAGE_MAX_SIZE) {
            throw new IllegalArgumentException("NdefMessage size must be less then 256 bytes. Use validate() to validate entered value.");
        }

        NdefRecord[] records = ndefMessage.getRecords();
        // The header bits left out here do not change the record sizes, so the length Android
        // reports for the whole message is enough room.
        ByteBuffer buffer = ByteBuffer.allocate((int) length);

        for (int i = 0; i < records.length; i++) {
            writeRecordToByteBuffer(records[i], buffer);
        }
        return buffer.array();
    }

    /**
     * Function that converts raw data into standard Android {@link android.nfc.NdefMessage}.
     * Function also cuts the first and last records (because they are fakes :)).
     *
     * @param data parsed nfc data
     * @return entered data wrapped with the fake records and parsed with android NdefMessage(byte[] data)
     */
    public static NdefMessage toNdefMessage(byte[] data) {
        // The raw bytes must not carry their own begin or end flags, because the fake records
        // supply them.
        ByteBuffer fakeData = ByteBuffer.allocate(fakeBeginRecord.length + data.length + fakeEndRecord.length);
        fakeData.put(fakeBeginRecord);
        fakeData.put(data);
        fakeData.put(fakeEndRecord);

        try {
            NdefMessage message = new NdefMessage(fakeData.array());
            // Index 0 is the fake begin record and the last index is the fake end record, so
            // copying from 1 up to length - 1 keeps only the real records.
            NdefRecord[] recordListWithoutFakeRecords = Arrays.copyOfRange(message.getRecords(),1, message.getRecords().length - 1);
            return new NdefMessage(recordListWithoutFakeRecords);
        } catch (FormatException e) {
            // A FormatException does not reach the caller: the stack trace is printed and null is
            // returned.
            e.printStackTrace();
        }
        return null;
    }

    private static void writeRecordToByteBuffer(NdefRecord record, ByteBuffer buffer) {
        // For example, a well-known record (TNF 1) with a 1-byte type, a 10-byte payload and no id
        // gets flags 0x11, then 0x01 and 0x0A, then 11 bytes of type and payload, 13 bytes in all.
        boolean sr = record.getPayload().length < 256;
        boolean il = record.getId().length > 0;

        byte flags = (byte) ((sr ? FLAG_SR : 0x00) | (il ? FLAG_IL : 0x00) | (record.getTnf()));
        buffer.put(flags);
        buffer.put((byte) record.getType().length);

        if (sr) {
            buffer.put((byte) record.getPayload().length);
        } else {
            // ByteBuffer writes in big-endian order by default, which gives the four-byte length
            // field.
            buffer.putInt(record.getPayload().length);
        }

        if (il) {
            buffer.put((byte) record.getId().length);
        }

        buffer.put(record.getType());
        // An empty id adds no bytes, which matches the id-length byte being left out above.
        buffer.put(record.getId());
        buffer.put(record.getPayload());
    }

    public static EstimoteNdefMessage toEstimoteNdefMessage(NdefMessage ndefMessage) {
        EstimoteNdefRecord[] estimoteNdefRecords = null;
        if (ndefMessage != null) {
            estimoteNdefRecords = new EstimoteNdefRecord[ndefMessage.getRecords().length];
            for (int i = 0; i < ndefMessage.getRecords().length; i++) {
                NdefRecord record = ndefMessage.getRecords()[i];
                // Each record keeps its original NdefRecord, and only the discovered type is added
                // on top.
                estimoteNdefRecords[i] = new EstimoteNdefUnknownRecord(discoverRecordType(record), record);
            }
        } else {
            estimoteNdefRecords = new EstimoteNdefRecord[0];
        }
        return new EstimoteNdefMessage(estimoteNdefRecords);
    }

    public static RecordType discoverRecordType(NdefRecord record) {
        switch (record.getTnf()) {
            case NdefRecord.TNF_WELL_KNOWN:
                if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                    return RecordType.URI;
                }
                break;
            case NdefRecord.TNF_EXTERNAL_TYPE:
                if (new String(record.getType()).equals("android.com:pkg")) {
                    return RecordType.ANDROID_PACKAGE;
                }
            // The external-type case runs on into default when the type does not match, so it ends
            // as UNKNOWN.
            default:
                break;
        }
        return RecordType.UNKNOWN;
    }
}
