package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.recognition.utils.DeviceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MeshManagerTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() {
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void meshesAreCreatedListedDetailedAndRemoved() {
        MeshManager manager = new MeshManagerFactory().get();
        DeviceId device = DeviceId.fromString(Seed.DEVICE_ID);

        Mesh created = this.<Mesh>answer(cb -> manager.createMesh(Collections.singletonList(device), "Lobby", null, cb)).value;
        assertEquals("Lobby", created.getName());
        assertEquals(Collections.singletonList(device), created.getDevices());

        List<Mesh> all = this.<List<Mesh>>answer(manager::fetchMeshList).value;
        assertEquals(2, all.size());
        assertEquals("Hall", this.<Mesh>answer(cb -> manager.fetchMeshDetails(Seed.MESH_ID, cb)).value.getName());

        assertEquals(Boolean.TRUE, this.<Boolean>answer(cb -> manager.removeMesh(created.getId(), cb)).value);
        assertNull(cloud.mesh(created.getId()));
        Answer<Boolean> again = answer(cb -> manager.removeMesh(created.getId(), cb));
        assertEquals(404, ((EstimoteCloudException) again.error).errorCode);
    }

    private <T> Answer<T> answer(Consumer<MeshManager.MeshCallback<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        CloudResult.idleUntil(() -> answer.done);
        return answer;
    }

    private static class Answer<T> implements MeshManager.MeshCallback<T> {
        volatile boolean done;
        T value;
        EstimoteException error;

        @Override
        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onError(EstimoteException e) {
            error = e;
            done = true;
        }
    }
}
