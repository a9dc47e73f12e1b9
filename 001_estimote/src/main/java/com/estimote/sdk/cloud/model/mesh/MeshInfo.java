/*
 * Gson-mapped description of a mesh: its name, type, numeric identifier, key, member devices, the
 * devices listed for update and shared device settings. meshIdentifier is a boxed Integer, so it
 * stays null when its JSON key is absent.
 */
package com.estimote.sdk.cloud.model.mesh;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshInfo {

  @SerializedName("mesh_name")
  public String name;

  @SerializedName("mesh_type")
  public MeshType meshType;

  @SerializedName("mesh_identifier")
  public Integer meshIdentifier;

  @SerializedName("mesh_key")
  public String meshKey;

  @SerializedName("devices")
  public List<DeviceId> devices;

  @SerializedName("devices_for_update")
  public List<DeviceId> devicesForUpdate;

  @SerializedName("settings")
  public Device.Settings settings;
}
