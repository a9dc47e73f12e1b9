package com.estimote.mgmtsdk.feature.nfc;

import android.annotation.TargetApi;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * Represents an NFC Data Exchange Format (NDEF) message, which contains one or more
 * {@link EstimoteNdefRecord}.
 * This message is a container for records in a NDEF message; a message has one or more records.
 * <p/>
 * Redefines the <code>equals()<code/> method. In order to evaluate object equality use it
 * instead of a <code>==<code/>.
 */
@TargetApi(18)
public class EstimoteNdefMessage {

    /**
     * Always holds at least one record and no null entries. Both constructors enforce this, and
     * toNdefMessage relies on it.
     */
    private final EstimoteNdefRecord[] records;

    /**
     * Constructs an NDEF Message with one or more NDEF Records.
     *
     * @param record  the first record, which is mandatory
     * @param records the remaining records, which are optional
     */
    public EstimoteNdefMessage(EstimoteNdefRecord record, EstimoteNdefRecord... records) {
        if (record == null) {
            throw new NullPointerException("record cannot be null");
        }
        for (EstimoteNdefRecord r : records) {
            if (r == null) {
                throw new NullPointerException("record cannot be null");
            }
        }
        // The mandatory record goes at index 0 and the optional ones follow in argument order, so
        // one extra record gives an array of length 2.
        this.records = new EstimoteNdefRecord[1 + records.length];
        this.records[0] = record;
        System.arraycopy(records, 0, this.records, 1, records.length);
    }

    /**
     * Constructs an NDEF Message from an array of NDEF Records.
     *
     * @param records the array of records
     */
    public EstimoteNdefMessage(EstimoteNdefRecord[] records) {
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
     * Get a copy of all records contained in this message. Records are in the same order as in
     * NDEF Message.
     *
     * @return the array of {@link EstimoteNdefRecord}
     */
    public EstimoteNdefRecord[] getRecords() {
        EstimoteNdefRecord[] recordsToGet = new EstimoteNdefRecord[records.length];
        System.arraycopy(records, 0, recordsToGet, 0, records.length);
        return recordsToGet;
    }

    /**
     * Converts {@link EstimoteNdefRecord} to {@link android.nfc.NdefRecord}
     * and creates {@link android.nfc.NdefMessage} from it.
     *
     * @return the NDEF Message created
     */
    public NdefMessage toNdefMessage() {
        NdefRecord[] ndefRecords = new NdefRecord[records.length];
        for(int i=0; i<records.length; i++) {
            ndefRecords[i] = records[i].getNdefRecord();
        }
        return new NdefMessage(ndefRecords);
    }

    /**
     * Returns the size in bytes of this message encoded as an {@link android.nfc.NdefMessage}.
     *
     * @return the number of bytes
     */
    public int getSize() {
        // Encodes the whole message again on every call. The size counts NDEF headers as well as
        // payloads.
        return toNdefMessage().getByteArrayLength();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EstimoteNdefMessage that = (EstimoteNdefMessage) o;

        // Equal only when both hold equal records in the same order, so the same records in a
        // different order compare unequal.
        return Arrays.equals(records, that.records);
    }

    @Override
    public int hashCode() {
        // Hashes the same elements that equals compares, which keeps the two consistent.
        return Arrays.hashCode(records);
    }
}
