/*
 * Result of a mesh operation: identifiers of devices that succeeded go in successes, and failures
 * come back as plain strings in errors.
 */
package com.estimote.sdk.cloud.model.mesh;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshResponse {

  @SerializedName("successes")
  public List<DeviceId> successes;

  @SerializedName("errors")
  public List<String> errors;
}
