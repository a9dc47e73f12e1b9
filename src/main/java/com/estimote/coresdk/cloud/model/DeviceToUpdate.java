/*
 * Flags one device with two Boolean markers, pending settings and pending firmware; either is null
 * when its key is absent.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.annotations.SerializedName;

public class DeviceToUpdate {
    @SerializedName("identifier")
    public DeviceId identifier;

    @SerializedName("pending_settings")
    public Boolean pendingSettings;

    @SerializedName("pending_firmware")
    public Boolean pendingFirmware;
}
