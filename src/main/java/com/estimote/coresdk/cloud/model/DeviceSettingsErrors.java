/*
 * Wraps a JSON errors array as a list of per-device DeviceSettingsError entries.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceSettingsErrors {

    @SerializedName("errors")
    public List<DeviceSettingsError> errors;

}
