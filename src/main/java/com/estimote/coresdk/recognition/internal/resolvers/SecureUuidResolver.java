/*
 * Turns beacons that broadcast a secure UUID into their real UUID, major and minor by asking
 * Estimote Cloud through an AsyncCache. tryToResolve stops early for beacons without a secure UUID
 * or when the app has no cloud credentials; otherwise it asks the cache. The cache's loader calls
 * fetchBeaconDetails, reporting a 404 as a null success and other errors as failure. Only a
 * non-null result reaches ResolveCallback. isLoggedIn and getEstimoteCloud are protected methods
 * that subclasses can override.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.api.EstimoteCloud;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

public class SecureUuidResolver {

    private final AsyncCache<Beacon, BeaconInfo> secureBeaconCache = new AsyncCache<>(new AsyncCache.Loader<Beacon, BeaconInfo>() {

        @Override
        public void load(final Beacon beacon, final AsyncCache.CacheCallback<BeaconInfo> callback) {
            getEstimoteCloud().fetchBeaconDetails(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor(), new CloudCallback<BeaconInfo>() {

                @Override
                public void success(BeaconInfo beaconInfo) {
                    callback.onSuccess(beaconInfo);
                }

                @Override
                public void failure(EstimoteCloudException serverException) {
                    // A 404 becomes a null success, which tryToResolve drops, while any other
                    // cloud error goes to onFailure.
                    if (serverException.errorCode == 404) {
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure();
                    }
                }
            });
        }
    });

    public void tryToResolve(final Beacon beacon, final ResolveCallback callback) {
        // In each early return, and on null or failure, the ResolveCallback is never called, so
        // callers get no signal that resolution did not happen.
        if (!EstimoteBeacons.isSecureUUID(beacon)) {
            return;
        }
        if (!isLoggedIn()) {
            L.w("SecureRegion used without AppID and AppToken being set. See EstimoteSDK#initialize in order to resolve Secure UUID beacons");
            return;
        }
        secureBeaconCache.get(beacon, new AsyncCache.CacheCallback<BeaconInfo>() {

            @Override
            public void onSuccess(BeaconInfo beaconInfo) {
                if (beaconInfo != null) {
                    // The resolved beacon takes its identity from the cloud and its MAC address,
                    // measured power and RSSI from the packet passed to this call.
                    Beacon resolvedBeacon = new Beacon(beaconInfo.uuid, beacon.getMacAddress(), beaconInfo.major, beaconInfo.minor, beacon.getMeasuredPower(), beacon.getRssi());
                    callback.onResolved(resolvedBeacon);
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    protected boolean isLoggedIn() {
        return InternalEstimoteCloud.isLoggedInOrUsingAuthToken();
    }

    protected EstimoteCloud getEstimoteCloud() {
        return EstimoteCloud.getInstance();
    }

    public interface ResolveCallback {

        void onResolved(Beacon beacon);
    }
}
