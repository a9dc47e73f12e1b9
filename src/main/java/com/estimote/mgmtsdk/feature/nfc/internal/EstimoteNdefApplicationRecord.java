package com.estimote.mgmtsdk.feature.nfc.internal;

import android.annotation.TargetApi;
import android.nfc.NdefRecord;

import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefRecord;

/**
 * Represents special Estimote Ndef Record that contains Android application package name
 * <p>
 * This class is based on {@link EstimoteNdefRecord}.
 *
 */
@TargetApi(18)
public class EstimoteNdefApplicationRecord extends EstimoteNdefRecord {

    /**
     * The package name as the caller gave it. getPackageName returns this string, and it is what
     * gets stored in the cloud model.
     */
    private final String packageName;

    /**
     * Construct Application Record from Android package name
     *
     * @param packageName Android package name
     */
    public EstimoteNdefApplicationRecord(String packageName) {
        super(NfcRecordType.ANDROID_PACKAGE, NdefRecord.createApplicationRecord(packageName));
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
