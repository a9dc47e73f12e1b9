/*
 * Resolves an observed Eddystone-EID frame to its registered beacon records through the Proximity
 * Beacon REST service. getInstance builds the client lazily after checking that the SDK context
 * and Google API key are set, and rebuilds it whenever the endpoint system property no longer
 * matches the one the instance was built with. The constructor wires a Retrofit adapter with this
 * class's Gson setup and a JSON content-type header. getForObserved wraps the frame's EID in a
 * one-item request and sends it with the API key; results arrive only through the callback.
 */
package com.estimote.coresdk.cloud.google;

import android.content.Context;

import com.estimote.coresdk.cloud.google.model.AdvertisedId;
import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.google.model.GoogleType;
import com.estimote.coresdk.cloud.google.model.Observations;
import com.estimote.coresdk.cloud.internal.GsonTypeAdapters;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import java.util.ArrayList;

import static com.estimote.coresdk.common.internal.utils.Preconditions.checkNotNull;

// https://developers.google.com/beacons/proximity/reference/rest/v1beta1/beaconinfo/getforobserved
public class ProximityBeaconCloud {

    /**
     * No trailing slash: each path of ProximityBeaconApi begins with one.
     */
    private static final String ENDPOINT = "https://proximitybeacon.googleapis.com/v1beta1";

    /**
     * System property that, when set, replaces ENDPOINT; a changed value gives a new client.
     */
    public static final String ENDPOINT_PROPERTY = "com.estimote.coresdk.cloud.google.endpoint";

    /**
     * Wildcard value sent as namespacedTypes in every request, so attachments are not narrowed to
     * one namespace.
     */
    private static final String NAMESPACE_TYPES = "*";

    private static ProximityBeaconCloud INSTANCE;

    public static ProximityBeaconCloud getInstance() {
        checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. "
                + "EstimoteSDK.initialize(applicationContext, appId, appToken)");

        checkNotNull(EstimoteSDK.getGoogleApiKey(), "You need to initialize Google API Key first. "
                + "EstimoteSDK.setGoogleApiKey(key)");
        // The property is read again on each call, so setting it to a new value makes the next
        // call build a fresh client for that endpoint.
        if (INSTANCE == null || !INSTANCE.endpoint.equals(System.getProperty(ENDPOINT_PROPERTY, ENDPOINT))) {
            synchronized (ProximityBeaconCloud.class) {
                INSTANCE = new ProximityBeaconCloud(EstimoteSDK.getApplicationContext());
            }
        }
        return INSTANCE;
    }


    private final ProximityBeaconApi cloudApi;
    /**
     * Captured once at construction so getInstance can compare it with the current property value.
     */
    private final String endpoint = System.getProperty(ENDPOINT_PROPERTY, ENDPOINT);

    private ProximityBeaconCloud(Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(createCommonGsonAdapter()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The API key is not a header; getForObserved sends it as the key query
                        // parameter.
                        request.addHeader("Content-Type", "application/json; charset=utf-8");
                    }
                })
                .setEndpoint(endpoint)
                .build();

        this.cloudApi = restAdapter.create(ProximityBeaconApi.class);
    }

    /**
     * The frame's eid must be set, since its base64 text becomes the advertised id; the key is
     * read from EstimoteSDK at call time, not cached. Telemetry and timestampMs stay null, and
     * Gson leaves null fields out of the JSON.
     */
    public void getForObserved(EddystoneEIDFrame eddystoneEIDFrame, Callback<Beacons> callback) {

        final Observations req = new Observations();

        req.observations = new ArrayList<>();

        final Observations.Observation ob = new Observations.Observation();
        ob.advertisedId = new AdvertisedId();
        ob.advertisedId.id = eddystoneEIDFrame.eid.base64();
        ob.advertisedId.type = GoogleType.EDDYSTONE_EID;
        req.observations.add(ob);

        req.namespacedTypes = NAMESPACE_TYPES;

        cloudApi.getForObserved(req, EstimoteSDK.getGoogleApiKey(), callback);
    }

    public static Gson createCommonGsonAdapter() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(GoogleType.class, new GsonTypeAdapters.GoogleTypeAdapter())
                .create();
    }
}
