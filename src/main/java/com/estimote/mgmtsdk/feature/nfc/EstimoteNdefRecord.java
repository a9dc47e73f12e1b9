package com.estimote.mgmtsdk.feature.nfc;

import android.annotation.TargetApi;
import android.nfc.NdefRecord;

import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.mgmtsdk.feature.nfc.internal.EstimoteNdefApplicationRecord;
import com.estimote.mgmtsdk.feature.nfc.internal.EstimoteNdefUriRecord;

/**
 * Represents an NFC Data Exchange Format (NDEF) record.
 * Currently, only two types of NDEF records are supported: link and application package.
 * Redefines the <code>equals()<code/> method. In order to evaluate object equality use it
 * instead of a <code>==<code/>.
 *
 */
@TargetApi(18)
public class EstimoteNdefRecord {

    /**
     * Kept apart from the NDEF data because equals, hashCode and the cloud model all read it.
     */
    private final NfcRecordType recordType;
    private final NdefRecord ndefRecord;

    protected EstimoteNdefRecord(NfcRecordType recordType, NdefRecord ndefRecord) {
        this.recordType = recordType;
        this.ndefRecord = ndefRecord;
    }

    public NdefRecord getNdefRecord() {
        // Returns a new NdefRecord built from the stored one's TNF, type, id and payload, so
        // callers never hold the stored instance.
        return new NdefRecord(ndefRecord.getTnf(), ndefRecord.getType(), ndefRecord.getId(), ndefRecord.getPayload());
    }

    public NfcRecordType getRecordType() {
        return recordType;
    }

    /**
     * Create a new Application Record
     * <p/>
     * An Application Record enables a device to indicate which application should handle a
     * particular intent. Embedding an Application Record will enable Android devices to open
     * an application if it is installed on the device. Otherwise the device will be redirected
     * to an application page on Google Play.
     *
     * @param packageName android package
     */
    public static EstimoteNdefApplicationRecord createApplicationRecord(String packageName) {
        return new EstimoteNdefApplicationRecord(packageName);
    }

    /**
     * Create a new Link Record
     * <p/>
     * <p/>
     * A Link Record can specify any web link (i.e. HTTP, HTTPS, MAILTO). Embedding a Link Record
     * on the device will enable Android devices
     * (as well as iOS devices) to open a web page, an email client, and more.
     *
     * @param uriString any URI string
     */
    public static EstimoteNdefUriRecord createUriRecord(String uriString) {
        return new EstimoteNdefUriRecord(uriString);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EstimoteNdefRecord that = (EstimoteNdefRecord) o;

        // Both the type and the NDEF content must match. Because the classes must match first, a
        // subclass never equals its parent.
        if (recordType != that.recordType) return false;
        return ndefRecord != null ? ndefRecord.equals(that.ndefRecord) : that.ndefRecord == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using the usual multiply-by-31 step.
        int result = recordType != null ? recordType.hashCode() : 0;
        result = 31 * result + (ndefRecord != null ? ndefRecord.hashCode() : 0);
        return result;
    }
}
