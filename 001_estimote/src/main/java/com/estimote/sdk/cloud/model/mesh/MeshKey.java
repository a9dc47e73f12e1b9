/*
 * Holds a mesh key in two forms, plain and encrypted, under the JSON keys mesh_key and
 * encrypted_mesh_key.
 */
package com.estimote.sdk.cloud.model.mesh;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class MeshKey {

  @SerializedName("mesh_key")
  public String key;

  @SerializedName("encrypted_mesh_key")
  public String encryptedKey;
}
