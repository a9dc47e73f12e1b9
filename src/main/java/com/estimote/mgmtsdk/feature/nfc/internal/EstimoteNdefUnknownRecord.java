/*
 * Wraps an NDEF record with no dedicated subclass, keeping the given record type and Android
 * record unchanged for comparison and conversion.
 */
package com.estimote.mgmtsdk.feature.nfc.internal;

import android.nfc.NdefRecord;

import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;

/**
 * Represents NDEF record type unknown by Estimote SDK
 *
 */
public class EstimoteNdefUnknownRecord extends EstimoteNdefRecord {

    public EstimoteNdefUnknownRecord(NfcRecordType recordType, NdefRecord ndefRecord) {
        super(recordType, ndefRecord);
    }

}
