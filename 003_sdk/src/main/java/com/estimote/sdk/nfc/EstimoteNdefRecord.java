package com.estimote.sdk.nfc;

import android.annotation.TargetApi;
import android.nfc.NdefRecord;
import android.os.Build;

import com.estimote.sdk.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.sdk.nfc.internal.EstimoteNdefUriRecord;

/**
 * NDEF Record represents a part of a NDEF message
 *
 * For more information check <a href="http://developer.android.com/guide/topics/connectivity/nfc/index.html">NFC documentation</a>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EstimoteNdefRecord {
    private final RecordType recordType;
    private final NdefRecord ndefRecord;

    /**
     * Protected, so instances come from subclasses or same-package code such as the factory
     * methods below.
     */
    protected EstimoteNdefRecord(RecordType recordType, NdefRecord ndefRecord) {
        this.recordType = recordType;
        this.ndefRecord = ndefRecord;
    }

    /**
     * @return Standard Android NDEF record that is equivalent to an EstimoteNdefRecord object
     */
    public NdefRecord getNdefRecord() {
        // A new NdefRecord is built from the stored record's TNF, type, id and payload. Callers
        // get a separate object rather than the stored field.
        return new NdefRecord(ndefRecord.getTnf(), ndefRecord.getType(), ndefRecord.getId(), ndefRecord.getPayload());
    }

    /**
     * @return Type of NDEF record
     */
    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * Creates AppStore record that directs to application with a given package name. <br/>
     * <b>Warning: record won't be active unless the apk with these package name is installed on the phone. </b>
     * @param packageName of the app you want to link to
     */
    public static EstimoteNdefApplicationRecord createApplicationRecord(String packageName) {
        // The package name is passed on unchanged; any checks happen in the record's constructor.
        return new EstimoteNdefApplicationRecord(packageName);
    }

    /**
     * Creates record with a uri. Uri can direct to the website, or can be an intent scheme uri.
     * @param uriString scheme, domain and path to content
     */
    public static EstimoteNdefUriRecord createUriRecord(String uriString) {
        return new EstimoteNdefUriRecord(uriString);
    }

}
