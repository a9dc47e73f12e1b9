/*
 * Groups an error report's content with two commit hashes, under the JSON keys content,
 * app_commit_hash and boot_commit_hash.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class FirmwareErrorReport {

    @SerializedName("content")
    public String content;
    @SerializedName("app_commit_hash")
    public String appCommitHash;
    @SerializedName("boot_commit_hash")
    public String bootCommitHash;

    /**
     * Leaves all three fields null, for Gson or for callers that fill the fields after creation.
     */
    public FirmwareErrorReport() {}

    public FirmwareErrorReport(String content, String appCommitHash, String bootCommitHash) {
        this.content = content;
        this.appCommitHash = appCommitHash;
        this.bootCommitHash = bootCommitHash;
    }

}
