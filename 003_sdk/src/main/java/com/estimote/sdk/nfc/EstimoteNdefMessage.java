package com.estimote.sdk.nfc;

import android.annotation.TargetApi;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;

/**
 * NDEF message represents a set of NDEF records.
 *
 * For more information check <a href="http://developer.android.com/guide/topics/connectivity/nfc/index.html">NFC documentation</a>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EstimoteNdefMessage {
    /**
     * Never empty and never holds a null entry; both constructors check this before storing
     * anything.
     */
    private final EstimoteNdefRecord[] records;

    /**
     * Message can store multiple NDEF records
     * @param record first NDEF record
     * @param records array of additional NDEF records
     */
    public EstimoteNdefMessage(EstimoteNdefRecord record, EstimoteNdefRecord... records) {
        // Every record is checked before any copying, so one null fails the whole call.
        if (record == null) {
            throw new NullPointerException("record cannot be null");
        }
        for (EstimoteNdefRecord r : records) {
            if (r == null) {
                throw new NullPointerException("record cannot be null");
            }
        }

        // The first record goes at index 0 and the extra records follow in order. With no extra
        // records, the array has length 1.
        this.records = new EstimoteNdefRecord[1 + records.length];
        this.records[0] = record;
        System.arraycopy(records, 0, this.records, 1, records.length);
    }

    /**
     * Message can store multiple NDEF records
     * @param records array of NDEF records
     */
    public EstimoteNdefMessage(EstimoteNdefRecord[] records) {
        // An empty array is rejected. A null array throws NullPointerException here, when its
        // length is read.
        if (records.length < 1) {
            throw new IllegalArgumentException("must have at least one record");
        }
        for (EstimoteNdefRecord r : records) {
            if (r == null) {
                throw new NullPointerException("records cannot contain null");
            }
        }

        this.records = records;
    }

    /**
     * Get all records that are put in this object
     * @return copy of the records in this object
     */
    public EstimoteNdefRecord[] getRecords() {
        // A copy is returned so callers cannot replace entries in the internal array.
        EstimoteNdefRecord[] recordsToGet = new EstimoteNdefRecord[records.length];
        System.arraycopy(records, 0, recordsToGet, 0, records.length);
        return recordsToGet;
    }

    /**
     * @return Standard NdefMessage that is equivalent to message that is put in this object
     */
    public NdefMessage toNdefMessage() {
        NdefRecord[] ndefRecords = new NdefRecord[records.length];
        for (int i=0; i<records.length; i++) {
            ndefRecords[i] = records[i].getNdefRecord();
        }
        return new NdefMessage(ndefRecords);
    }

    /**
     * Get size of this message
     * @return size of message in bytes
     */
    public int getSize() {
        // The size comes from building a full Android NdefMessage, so each call converts every
        // record again.
        return toNdefMessage().getByteArrayLength();
    }
}
