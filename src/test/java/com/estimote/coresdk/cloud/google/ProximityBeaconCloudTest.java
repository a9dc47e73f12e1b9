/*
 * Checks that looking up an observed Eddystone EID frame through ProximityBeaconCloud fails with
 * HTTP 400 when the Google API key is one the cloud does not know. The test starts and stops its
 * own CloudStandIn and waits for the callback through CloudResult.idleUntil.
 */
package com.estimote.coresdk.cloud.google;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okio.ByteString;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standins.cloud.CloudStandIn;
import standins.cloud.CloudStandIn.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ProximityBeaconCloudTest {

    @Test
    public void aKeyTheApiDoesNotKnowIsRefused() {
        CloudStandIn cloud = CloudStandIn.start();
        cloud.pointSdkHere();
        EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), Seed.APP_ID, Seed.APP_TOKEN);
        EstimoteSDK.setGoogleApiKey("unknown-key");
        // A lambda or anonymous class can only capture effectively final locals. The one-slot
        // array lets the callback hand the error back to the test.
        final RetrofitError[] failure = new RetrofitError[1];
        ProximityBeaconCloud.getInstance().getForObserved(
                new EddystoneEIDFrame(MacAddress.fromString(Seed.BEACON_MAC), -20, -70, ByteString.decodeBase64(Seed.EID)),
                new Callback<Beacons>() {
                    @Override
                    public void success(Beacons beacons, Response response) {
                        // Any success counts as a test failure.
                        throw new AssertionError("answered " + beacons);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        failure[0] = error;
                    }
                });
        // Runs the main looper, where the callback is delivered, for at most 10 s until the
        // failure arrives.
        CloudResult.idleUntil(() -> failure[0] != null);

        // Having a response shows the server refused the request, rather than the request failing
        // on the network.
        assertNotNull(failure[0].getResponse());
        assertEquals(400, failure[0].getResponse().getStatus());
        cloud.stop();
    }
}
