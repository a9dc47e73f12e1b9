/*
 * Checks how DeviceConnectionException.fromCloudException turns each kind of cloud failure into
 * the exception a connect would report. Each case makes a real request through
 * InternalEstimoteCloud against the CloudStandIn that setUp starts. It then maps that
 * CloudResult's failure for the device the request concerns. The cases share one test and run in
 * order, because the later ones change SDK state (first the app id, then the cloud endpoint) that
 * the earlier ones need unchanged.
 */
package com.estimote.mgmtsdk.common.exceptions;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.utils.DeviceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;

import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionExceptionTest {

    private static final DeviceId DEVICE = DeviceId.fromString(Seed.DEVICE_ID);
    private static final DeviceId OTHER_DEVICE = DeviceId.fromString(Seed.OTHER_DEVICE_ID);

    private CloudStandIn cloud;

    @Before
    public void setUp() {
        // The CloudStandIn must be running and the SDK pointed at it before initialize signs in
        // with the seeded app credentials, so every request below reaches it.
        cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
    }

    @After
    public void tearDown() {
        // Each test starts its own cloud in setUp, so stopping it here keeps one test's requests
        // from reaching the next.
        cloud.stop();
    }

    @Test
    public void cloudRefusalsBecomeTheirConnectionExceptions() throws Exception {
        InternalEstimoteCloud internalCloud = InternalEstimoteCloud.getInstance();

        Device invalid = new Device();
        invalid.identifier = DEVICE;
        invalid.pendingSettings = new Device.Settings();
        invalid.pendingSettings.advertisers = new Device.Advertisers();
        invalid.pendingSettings.advertisers.iBeacon = new ArrayList<>();
        Device.BeaconAdvertiser iBeacon = new Device.BeaconAdvertiser();
        iBeacon.index = 1;
        // An iBeacon major is a 16-bit value (0 to 65535), so 70000 makes the cloud refuse these
        // pending settings as a bad request.
        iBeacon.major = 70000;
        invalid.pendingSettings.advertisers.iBeacon.add(iBeacon);
        CloudResult<Device> badRequest = new CloudResult<>();
        internalCloud.synchronizeDeviceSettings(invalid, badRequest);
        // A bad request maps to DeviceConfigurationException, whose error list carries the id of
        // the device whose settings were refused.
        DeviceConnectionException configuration = DeviceConnectionException.fromCloudException(DEVICE, badRequest.failure());
        assertEquals(DeviceConfigurationException.class, configuration.getClass());
        assertEquals(DEVICE, ((DeviceConfigurationException) configuration).getErrors().errors.get(0).deviceId);

        CloudResult<Device> notOwner = new CloudResult<>();
        // OTHER_DEVICE is seeded under another account, so the cloud refuses it, and the mapping
        // keeps that device's id in the NotOwnerException.
        internalCloud.getDeviceSettings(OTHER_DEVICE, notOwner);
        DeviceConnectionException owner = DeviceConnectionException.fromCloudException(OTHER_DEVICE, notOwner.failure());
        assertEquals(NotOwnerException.class, owner.getClass());
        assertEquals(OTHER_DEVICE, ((NotOwnerException) owner).getDeviceId());

        DeviceId unknownId = DeviceId.fromString("00112233445566778899aabbccddeeff");
        CloudResult<Device> unknown = new CloudResult<>();
        internalCloud.getDeviceSettings(unknownId, unknown);
        // An id the seed does not hold comes back as the base DeviceConnectionException, not a
        // subclass, with the message checked below.
        DeviceConnectionException notFound = DeviceConnectionException.fromCloudException(unknownId, unknown.failure());
        assertEquals(DeviceConnectionException.class, notFound.getClass());
        assertEquals("Device not found", notFound.getMessage());

        // Re-initializing with an app id the cloud does not know makes the next request
        // unauthorized; this must come after the cases above, which need the seeded app.
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "no-such-app", Seed.APP_TOKEN);
        CloudResult<Device> unauthorized = new CloudResult<>();
        internalCloud.getDeviceSettings(DEVICE, unauthorized);
        assertEquals(DeviceAuthenticationException.class,
                DeviceConnectionException.fromCloudException(DEVICE, unauthorized.failure()).getClass());

        int closedPort;
        // Port 0 lets the OS pick a free port, and try-with-resources closes the socket at once,
        // so nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CloudResult<Device> noNetwork = new CloudResult<>();
        // With the endpoint on the closed port, the request fails before any HTTP answer, so the
        // failure is a transport error rather than a cloud refusal.
        System.setProperty("com.estimote.coresdk.cloud.endpoint", "http://127.0.0.1:" + closedPort);
        InternalEstimoteCloud.getInstance().getDeviceSettings(DEVICE, noNetwork);
        DeviceConnectionException network = DeviceConnectionException.fromCloudException(DEVICE, noNetwork.failure());
        assertEquals("Network error", network.getMessage());
        // assertSame shows the network case keeps the cloud's failure object itself as the cause.
        assertSame(noNetwork.failure(), network.getCause());
    }
}
