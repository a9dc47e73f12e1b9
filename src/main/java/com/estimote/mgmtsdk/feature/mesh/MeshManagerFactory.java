/*
 * Returns a new cloud-backed MeshManager on each call, using the shared cloud instance.
 */
package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;

public class MeshManagerFactory {

    public MeshManager get() {
        return new CloudMeshManager(InternalEstimoteCloud.getInstance());
    }
}
