/*
 * Holds the result of a mesh request: the DeviceIds that succeeded, and error messages as plain
 * strings with no link from an error back to a device.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshResponse {

    @SerializedName("successes")
    public List<DeviceId> successes;

    @SerializedName("errors")
    public List<String> errors;
}
