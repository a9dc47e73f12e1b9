/*
 * MeshManager's cloud calls and Mesh's device calls are each driven through answer(). answer()
 * hands an Answer callback to the call and runs the host until that callback fires. The first test
 * works only against the cloud: it creates "Lobby", lists two meshes, fetches the seed mesh
 * "Hall", removes the new mesh and sees a second removal fail with 404. The second test connects a
 * packet device and checks that its mesh settings follow addDevice and removeDevice, and that the
 * cloud's device list is empty again afterwards.
 */
package com.estimote.mgmtsdk.feature.mesh;

import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.mgmtsdk.connection.api.DeviceConnection;
import com.estimote.mgmtsdk.connection.api.DeviceRun;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;
import standins.device.Host;
import standins.device.PacketDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MeshManagerTest {

    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void meshesAreCreatedListedDetailedAndRemoved() {
        MeshManager manager = new MeshManagerFactory().get();
        DeviceId device = DeviceId.fromString(Seed.DEVICE_ID);

        // The explicit type argument fixes T, which the lambda alone doesn't give; the third
        // argument of createMesh is passed as null.
        Mesh created = this.<Mesh>answer(cb -> manager.createMesh(Collections.singletonList(device), "Lobby", null, cb)).get();
        assertEquals("Lobby", created.getName());
        assertEquals(Collections.singletonList(device), created.getDevices());

        List<Mesh> all = this.<List<Mesh>>answer(manager::fetchMeshList).get();
        // Two meshes are listed: the one just created, and another the cloud already held.
        assertEquals(2, all.size());
        assertEquals("Hall", this.<Mesh>answer(cb -> manager.fetchMeshDetails(Seed.MESH_ID, cb)).get().getName());

        assertEquals(Boolean.TRUE, this.<Boolean>answer(cb -> manager.removeMesh(created.getId(), cb)).get());
        // The cloud no longer has the removed mesh, so its lookup gives null.
        assertNull(run.cloud.mesh(created.getId()));
        // The second removal is read through error rather than get(), since get() would throw on
        // the failure.
        Answer<Boolean> again = answer(cb -> manager.removeMesh(created.getId(), cb));
        assertEquals(404, ((EstimoteCloudException) again.error).errorCode);
    }

    @Test
    public void connectedDeviceJoinsAndLeavesAMesh() {
        PacketDevice device = new PacketDevice(Seed.DEVICE_ID, "D0:0F:1E:2D:3C:4B", Seed.DEVICE_AUTH_KEY);
        DeviceConnection connection = run.connected(device);
        MeshManager manager = new MeshManagerFactory().get();
        // The mesh starts with no devices, so the device's membership comes only from addDevice.
        Mesh mesh = this.<Mesh>answer(cb -> manager.createMesh(Collections.<DeviceId>emptyList(), "Lobby", null, cb)).get();

        assertEquals(Boolean.TRUE, this.<Boolean>answer(cb -> mesh.addDevice(device.deviceId, connection, cb)).get());
        assertEquals(mesh.getId(), device.get(SettingId.MESH_NET_ID));
        // The device's key is lower-cased before comparing, so the check holds whatever case the
        // device reports it in.
        assertEquals(run.cloud.mesh(mesh.getId()).get("mesh_key").getAsString(), device.get(SettingId.MESH_NET_KEY).toLowerCase());

        assertEquals(Boolean.TRUE, this.<Boolean>answer(cb -> mesh.removeDevice(device.deviceId, connection, cb)).get());
        // After removal the device's mesh net id reads back as 0.
        assertEquals(Integer.valueOf(0), device.get(SettingId.MESH_NET_ID));
        assertEquals(0, run.cloud.mesh(mesh.getId()).getAsJsonArray("devices").size());
    }

    /**
     * The callback is registered before the host runs, so an answer that arrives during the run is
     * caught; an answer that never comes keeps runUntil waiting.
     */
    private <T> Answer<T> answer(Consumer<MeshManager.MeshCallback<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        Host.runUntil(() -> answer.done);
        return answer;
    }

    /**
     * done is volatile and written after value or error, so the result is visible once the wait
     * sees done.
     */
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

        /** The value; fails with the error when the call failed. */
        T get() {
            // A failed call fails the test with the error's message, instead of handing back a
            // null value.
            if (error != null) {
                throw new AssertionError("failed: " + error.getMessage(), error);
            }
            return value;
        }
    }
}
