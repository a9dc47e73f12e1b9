/*
 * Turns a scanned beacon that uses a secure UUID into one that carries its real UUID, major and
 * minor as reported by the cloud. tryToResolve drops beacons that are not secure and sessions
 * without credentials. It then queries an AsyncCache keyed by the beacon, whose loader calls
 * fetchBeaconDetails. The caller's callback fires only on success, so a beacon that cannot be
 * resolved gets no reply.
 */
package com.estimote.sdk.service.internal;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.EstimoteCloud;
import com.estimote.sdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.utils.AsyncCache;
import com.estimote.sdk.internal.utils.EstimoteBeacons;
import com.estimote.sdk.internal.utils.L;

public class SecureUuidResolver {

  public interface ResolveCallback {
    void onResolved(Beacon resolved);
  }

  /**
   * A cloud failure does not pass its exception on; the cache only sees onFailure.
   */
  private final AsyncCache<Beacon, BeaconInfo> secureBeaconCache = new AsyncCache<>(new AsyncCache.Loader<Beacon, BeaconInfo>() {
    @Override
    public void load(final Beacon requested, final AsyncCache.CacheCallback<BeaconInfo> callback) {
      getEstimoteCloud().fetchBeaconDetails(requested.getProximityUUID(), requested.getMajor(), requested.getMinor(), new CloudCallback<BeaconInfo>() {
        @Override
        public void success(BeaconInfo beaconInfo) {
          callback.onSuccess(beaconInfo);
        }

        @Override
        public void failure(EstimoteServerException exception) {
          callback.onFailure();
        }
      });
    }
  });

  public void tryToResolve(final Beacon beacon, final ResolveCallback callback) {
    if (!EstimoteBeacons.isSecureUUID(beacon)) {
      return;
    }

    if (!isLoggedIn()) {
      L.w("SecureRegion used without AppID and AppToken being set. " +
              "See EstimoteSDK#initialize in order to resolve Secure UUID beacons");
      return;
    }

    secureBeaconCache.get(beacon, new AsyncCache.CacheCallback<BeaconInfo>() {
      @Override
      public void onSuccess(BeaconInfo beaconInfo) {
        // The cloud supplies the identity fields, while the MAC address, measured power and RSSI
        // come from the scanned beacon.
        Beacon resolvedBeacon = new Beacon(beaconInfo.uuid,
            beacon.getMacAddress(),
            beaconInfo.major, beaconInfo.minor,
            beacon.getMeasuredPower(), beacon.getRssi());

        callback.onResolved(resolvedBeacon);
      }

      @Override
      public void onFailure() {
      }
    });
  }

  /**
   * This is a protected hook, so a subclass can supply its own login check, and getEstimoteCloud
   * below likewise lets it supply its own cloud client.
   */
  protected boolean isLoggedIn() {
    return InternalEstimoteCloud.isLoggedInOrUsingAuthToken();
  }

  protected EstimoteCloud getEstimoteCloud() {
    return EstimoteCloud.getInstance();
  }
}
