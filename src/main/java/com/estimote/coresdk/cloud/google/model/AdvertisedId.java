/*
 * Advertised beacon identifier in JSON form: a type tag and base64 id text.
 */
package com.estimote.coresdk.cloud.google.model;

import com.google.gson.annotations.SerializedName;

public class AdvertisedId {

    @SerializedName("type")
    public GoogleType type;

    @SerializedName("id")
    public String id;
}
