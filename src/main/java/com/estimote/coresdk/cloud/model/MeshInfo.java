/*
 * Describes one mesh: its name, key, numeric id, MeshType, the member DeviceIds, a second DeviceId
 * list under devices_for_update, and the mesh settings.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshInfo {

    @SerializedName("mesh_name")
    public String name;
    @SerializedName("mesh_key")
    public String meshKey;
    @SerializedName("mesh_identifier")
    public Integer meshIdentifier;
    @SerializedName("mesh_type")
    public MeshType meshType;
    @SerializedName("devices")
    public List<DeviceId> devices;
    @SerializedName("devices_for_update")
    public List<DeviceId> devicesForUpdate;
    /**
     * Reuses Device.Settings, so mesh settings parse with the same advertiser and general
     * structure as a single device.
     */
    @SerializedName("settings")
    public Device.Settings settings;

}
