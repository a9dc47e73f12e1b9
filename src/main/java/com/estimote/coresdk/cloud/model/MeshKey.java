/*
 * Pairs a mesh key with its encrypted form, each read from its own JSON key.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class MeshKey {

    @SerializedName("mesh_key")
    public String key;

    @SerializedName("encrypted_mesh_key")
    public String encryptedKey;
}
