package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.api.EstimoteCloud;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.recognition.packets.Nearable;

/**
 * Fills a nearable's type and colour from the cloud, caching the answer per identifier. Every
 * nearable is handed on, resolved or not: without credentials, for one the cloud doesn't give, and
 * when the cloud can't be reached.
 */
public class NearableResolver {

    public interface ResolveCallback {
        void onResolved(Nearable nearable);
    }

    /**
     * Keyed by nearable identifier, so every sighting of one nearable shares the cached type and
     * colour.
     */
    private final AsyncCache<String, NearableInfo> nearableCache = new AsyncCache<>(new AsyncCache.Loader<String, NearableInfo>() {
        @Override
        public void load(String identifier, final AsyncCache.CacheCallback<NearableInfo> callback) {
            EstimoteCloud.getInstance().fetchNearableDetails(identifier, new CloudCallback<NearableInfo>() {
                @Override
                public void success(NearableInfo nearableInfo) {
                    callback.onSuccess(nearableInfo);
                }

                @Override
                public void failure(EstimoteCloudException e) {
                    // The cloud's refusal is an answer and is kept; a failed connection is retried.
                    if (e.errorCode > 0) {
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure();
                    }
                }
            });
        }
    });

    /**
     * Changes the passed nearable in place and hands back that same instance, so callers see type
     * and colour on their own object.
     */
    public void tryToResolve(final Nearable nearable, final ResolveCallback callback) {
        // Without credentials the nearable goes back unchanged, before this method returns.
        if (!InternalEstimoteCloud.isLoggedInOrUsingAuthToken()) {
            callback.onResolved(nearable);
            return;
        }
        nearableCache.get(nearable.identifier, new AsyncCache.CacheCallback<NearableInfo>() {
            @Override
            public void onSuccess(NearableInfo nearableInfo) {
                // A null answer, which the cloud's refusal produces, leaves type and colour as
                // they were.
                if (nearableInfo != null) {
                    nearable.type = nearableInfo.type;
                    nearable.color = nearableInfo.color;
                }
                callback.onResolved(nearable);
            }

            @Override
            public void onFailure() {
                callback.onResolved(nearable);
            }
        });
    }
}
