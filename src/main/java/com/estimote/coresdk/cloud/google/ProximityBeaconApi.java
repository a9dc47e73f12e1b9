/*
 * Retrofit interface for the beacon lookup: posts observed advertised ids and passes matching
 * beacon records to the callback asynchronously.
 */
package com.estimote.coresdk.cloud.google;

import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.google.model.Observations;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ProximityBeaconApi {
    @POST("/beaconinfo:getforobserved")
    void getForObserved(@Body Observations observations, @Query("key") String key, Callback<Beacons> callback);
}
