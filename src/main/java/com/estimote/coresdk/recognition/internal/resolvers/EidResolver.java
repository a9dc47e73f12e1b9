/*
 * Resolves observed Eddystone EID frames into Eddystone objects by asking ProximityBeaconCloud
 * about the frame, through an AsyncCache keyed by the frame. The loader builds an Eddystone that
 * carries only MAC address, calibrated transmit power, RSSI and the EID, and attaches the first
 * beacon returned, or null when none match. tryToResolve needs a cloud login, then builds a fresh
 * Eddystone with the current frame's readings for the caller; failures never reach the caller.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.google.ProximityBeaconCloud;
import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneEID;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EidResolver {

  public interface ResolveCallback {
    void onResolved(Eddystone beaconInfo);
  }

  private final AsyncCache<EddystoneEIDFrame, Eddystone> eidCache = new AsyncCache<>(new AsyncCache.Loader<EddystoneEIDFrame, Eddystone>() {
    @Override
    public void load(final EddystoneEIDFrame eidFrame, final AsyncCache.CacheCallback<Eddystone> callback) {
      ProximityBeaconCloud.getInstance().getForObserved(eidFrame, new Callback<Beacons>() {
        @Override
        public void success(Beacons beacons, Response response) {
          // A null or empty list still counts as success: the EID resolves with no beacon
          // attached, so a frame the cloud does not know still produces a result.
          if (beacons.beacons == null || beacons.beacons.isEmpty()) {
            callback.onSuccess(new Eddystone(eidFrame.macAddress,
                    eidFrame.calibratedTxPower,
                    eidFrame.rssi,
                    null, null, null, null, null,
                    new EddystoneEID(eidFrame.eid.hex(), null)));
          } else {
            // When several beacons come back, only the first is used.
            callback.onSuccess(new Eddystone(eidFrame.macAddress,
                    eidFrame.calibratedTxPower,
                    eidFrame.rssi,
                    null, null, null, null, null,
                    new EddystoneEID(eidFrame.eid.hex(), beacons.beacons.get(0))));
          }
        }

        @Override
        public void failure(RetrofitError error) {
          // Cloud errors go to the cache's failure path, which tryToResolve ignores, so the caller
          // is not told.
          callback.onFailure();
        }
      });
    }
  });

  public void tryToResolve(final EddystoneEIDFrame eidFrame, final ResolveCallback callback) {
    // Without a login it returns without calling the callback, so the caller gets no result at
    // all.
    if (!isLoggedIn()) {
      L.w("Eddystone EID used without AppID and AppToken being set. See EstimoteSDK#initialize in order to resolve Eddystone EID beacons");
      return;
    }

    eidCache.get(eidFrame, new AsyncCache.CacheCallback<Eddystone>() {
      @Override
      public void onSuccess(final Eddystone beaconInfo) {
        // A null result is dropped without calling the callback.
        if (beaconInfo != null) {
          // The cache holds the first frame's address and readings; this frame's are handed on.
          callback.onResolved(new Eddystone(eidFrame.macAddress, eidFrame.calibratedTxPower, eidFrame.rssi,
                  null, null, null, null, null, beaconInfo.eid));
        }
      }

      @Override
      public void onFailure() {
        // no-op
      }
    });
  }

  /**
   * Protected so the login check can be overridden; it delegates to InternalEstimoteCloud.
   */
  protected boolean isLoggedIn() {
    return InternalEstimoteCloud.isLoggedInOrUsingAuthToken();
  }
}
