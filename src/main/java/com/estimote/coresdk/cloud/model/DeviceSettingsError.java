/*
 * Holds the errors reported for one device's settings: its DeviceId plus a list of Error entries,
 * each with a type, a message and a Source path. All three classes implement Serializable so the
 * group can be passed as one object.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsError implements Serializable {

    @SerializedName("identifier")
    public DeviceId deviceId;

    /**
     * Starts as an empty list, so a fresh instance can be iterated without a null check; an
     * explicit JSON null still replaces it.
     */
    @SerializedName("errors")
    public List<Error> errors = new ArrayList<>();

    public static class Error implements Serializable {
        @SerializedName("type")
        public String type;
        @SerializedName("message")
        public String message;
        @SerializedName("source")
        public Source source;
    }

    public static class Source implements Serializable {
        /**
         * path is package-private, so code outside this package cannot read it directly.
         */
        @SerializedName("path")
        String path;
    }

}
