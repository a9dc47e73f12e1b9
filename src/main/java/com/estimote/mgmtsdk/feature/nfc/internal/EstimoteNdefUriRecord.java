package com.estimote.mgmtsdk.feature.nfc.internal;

import android.annotation.TargetApi;
import android.nfc.NdefRecord;

import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;

/**
 * Represents special Estimote Ndef Record that contains URI string
 *
 */
@TargetApi(18)
public class EstimoteNdefUriRecord extends EstimoteNdefRecord {

    /**
     * The URI string as the caller gave it. getUriString returns it unchanged, and the cloud model
     * stores it.
     */
    private final String uriString;

    /**
     * Construct A Ndef URI record
     *
     * @param uriString URI string
     */
    public EstimoteNdefUriRecord(String uriString) {
        super(NfcRecordType.URI, NdefRecord.createUri(uriString));
        this.uriString = uriString;
    }

    public String getUriString() {
        return uriString;
    }
}
