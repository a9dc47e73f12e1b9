/*
 * Lists the mesh kinds with the lowercase text each one maps to. toString returns that text, and
 * fromString reads it back.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Mesh type for sending to backend.
 */
public enum MeshType {

    STANDARD("standard"),
    CLUSTER("cluster"),
    UNKNOWN("unknown");

    public final String text;

    MeshType(String text) {
        this.text = text;
    }

    /**
     * Unlike EventType.fromString, this match ignores case, so "Cluster" gives CLUSTER. Null is
     * rejected through Preconditions, and unmatched text gives UNKNOWN.
     */
    public static MeshType fromString(String meshTypeString) {
        Preconditions.checkNotNull(meshTypeString, "meshTypeString == null");

        for (MeshType record : MeshType.values()) {
            if (meshTypeString.equalsIgnoreCase(record.text)) {
                return record;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
