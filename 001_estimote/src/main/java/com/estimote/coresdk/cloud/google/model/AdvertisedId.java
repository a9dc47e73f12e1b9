package com.estimote.coresdk.cloud.google.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * Pairs an advertised identifier with its beacon type.
 */
public class AdvertisedId {

    @SerializedName("type")
    public GoogleType type;

    @SerializedName("id")
    public String id;
}
