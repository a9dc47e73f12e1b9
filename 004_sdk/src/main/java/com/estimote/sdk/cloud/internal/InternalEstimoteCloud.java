/*
 * Wraps the beacon cloud's REST API for account login and logout, listing beacons, nearables and
 * firmwares, updating a beacon, and reading a beacon's battery lifetime and colour. A lazily
 * created singleton builds two Retrofit clients that share one Gson setup, one error handler and
 * one request interceptor, so auth state saved in shared preferences applies to both. Login stores
 * the Set-Cookie header and the user JSON in those preferences; on each request the interceptor
 * sends that cookie, or else Basic credentials made from the app id and token. Each async call
 * goes through wrap, which turns Retrofit callbacks into CloudCallback calls and failures into
 * server exceptions.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.BeaconColor;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.cloud.model.Color;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.cloud.model.NearableType;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.Gson;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.GsonBuilder;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.reflect.TypeToken;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.Okio;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.ErrorHandler;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RequestInterceptor;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RestAdapter;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.client.Header;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.client.Response;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.converter.GsonConverter;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class InternalEstimoteCloud {

    public static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";
    public static final String AUTH_COOKIE_PREF = "auth_cookie";
    public static final String AUTH_USER_PREF = "auth_user";

    private static InternalEstimoteCloud INSTANCE;
    private final InternalEstimoteApi api;
    private final InternalEstimoteApi beaconColorApi;
    private final Context context;

    public static InternalEstimoteCloud getInstance() {
        // The SDK's application context must already be set, or checkNotNull fails here before any
        // instance is created.
        Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(),
                "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
        if (INSTANCE == null) {
            synchronized (InternalEstimoteCloud.class) {
                // The instance keeps the application context from the SDK, not a caller's context,
                // so it can be held for the life of the process.
                INSTANCE = new InternalEstimoteCloud(EstimoteSDK.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    private InternalEstimoteCloud(Context context) {
        this.context = context;

        Gson gson = createCommonGsonAdapter();
        String userAgent = ApiUtils.userAgent(context);
        SharedPreferences prefs = ApiUtils.getSharedPreferences(context);
        // Both clients get the same prefs object, and the interceptor reads the cookie from it on
        // every request, so a later login or logout affects both clients.
        this.api = buildRestAdapter(gson, userAgent, prefs).create(InternalEstimoteApi.class);

        // Colour lookups go through this second client, which has its own HTTP thread pool.
        this.beaconColorApi = buildBeaconColorsRestAdapter(gson, userAgent, prefs).create(InternalEstimoteApi.class);
    }

    public void login(String email, String password, final CloudCallback<User> callback) {
        api.login(email, password, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Each Set-Cookie header overwrites the stored pref, so when there are several,
                // the last one is kept.
                for (Header header : response.getHeaders()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                        ApiUtils.getSharedPreferences(context).edit().putString(AUTH_COOKIE_PREF, header.getValue()).commit();
                    }
                }
                // commit writes synchronously, so the cookie and user are stored before the
                // caller's success callback runs.
                ApiUtils.getSharedPreferences(context).edit().putString(AUTH_USER_PREF, new Gson().toJson(user)).commit();
                callback.success(user);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(new EstimoteServerException(error));
            }
        });
    }

    /**
     * Returns a list of {@link BeaconInfo} objects.
     * If user is signed in, beacons will be listed for that user.
     * Otherwise, beacons will get retrieved based on your app id.
     */
    public void getBeacons(CloudCallback<List<BeaconInfo>> callback) {
        api.getBeacons(wrap(callback));
    }

    public void getNearables(CloudCallback<List<NearableInfo>> callback) {
        api.getNearables(wrap(callback));
    }

    /**
     * Updates the cloud info of the requested beacon.
     *
     * @param macAddress Mac address of the beacon - for example: "cd:2d:b8:1d:7f:9c"
     */
    public void updateBeacon(String macAddress, BeaconInfo beaconInfo, CloudCallback<BeaconInfo> callback) {
        Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
        Preconditions.checkNotNull(beaconInfo, "beaconInfo cannot be null");
        // The colons are removed and the letters lowercased: "CD:2D:B8:1D:7F:9C" becomes
        // "cd2db81d7f9c".
        String lowerMac = macAddress.replaceAll(":", "").toLowerCase();
        api.updateBeacon(lowerMac, beaconInfo, wrap(callback));
    }

    public void logout() {
        // Both the cookie and the saved user JSON are removed, so currentlyLoggedInUser returns
        // null afterwards.
        ApiUtils.getSharedPreferences(context).edit().remove(AUTH_COOKIE_PREF).remove(AUTH_USER_PREF).commit();
    }

    public boolean isLoggedIn() {
        // Only the stored cookie counts as logged in; the stored user JSON is not checked.
        return ApiUtils.getSharedPreferences(context).contains(AUTH_COOKIE_PREF);
    }

    /**
     * Returns a previously signed in user.
     */
    public User currentlyLoggedInUser() {
        String userJson = ApiUtils.getSharedPreferences(context).getString(AUTH_USER_PREF, null);
        // With no stored user, userJson is null and Gson returns null for a null string.
        return new Gson().fromJson(userJson, User.class);
    }

    public void remindPassword(User user, CloudCallback<Void> callback) {
        api.remindPassword(user, wrap(callback));
    }

    public void getBeaconBatteryLife(String macAddress, CloudCallback<BeaconExpectedLifetime> callback) {
        // formatMac does not check for null, so a null address throws NullPointerException before
        // any request is made.
        api.getBeaconEstimatedLifetime(formatMac(macAddress), wrap(callback));
    }

    public void getBeaconColor(String macAddress, CloudCallback<BeaconColor> callback) {
        beaconColorApi.getBeaconColor(formatMac(macAddress), wrap(callback));
    }

    public void getFirmwares(CloudCallback<List<Firmware>> callback) {
        api.getFirmwares(wrap(callback));
    }

    private RestAdapter buildRestAdapter(Gson gson, String userAgent, SharedPreferences prefs) {
        return new RestAdapter.Builder()
                .setLogLevel(logLevel())
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
                .setErrorHandler(createErrorHandler())
                .setEndpoint(ESTIMOTE_CLOUD_ENDPOINT)
                .build();
    }

    private RestAdapter buildBeaconColorsRestAdapter(Gson gson, String userAgent, SharedPreferences prefs) {
        return new RestAdapter.Builder()
                .setLogLevel(logLevel())
                .setExecutors(Executors.newFixedThreadPool(5), null)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
                .setErrorHandler(createErrorHandler())
                .setEndpoint(ESTIMOTE_CLOUD_ENDPOINT)
                .build();
    }

    private ErrorHandler createErrorHandler() {
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                try {
                    // The whole error body is read as UTF-8. If there is no response or body, the
                    // exception is caught below and the original error is returned.
                    String json = Okio.buffer(Okio.source(cause.getResponse().getBody().in())).readUtf8();
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> errorMap = new Gson().fromJson(json, type);
                    // Only a JSON object of string values with a "message" key is rewritten. For
                    // example, {"message":"Not found"} becomes an unexpected error carrying "Not
                    // found". Non-string values, or an empty body that parses to null, end in the
                    // catch.
                    if (errorMap.containsKey("message")) {
                        return RetrofitError.unexpectedError(cause.getUrl(), new Throwable(errorMap.get("message")));
                    }
                } catch (Exception e) {
                    // unreadable error body: fall back to the original error
                }
                return cause;
            }
        };
    }

    public static Gson createCommonGsonAdapter() {
        // Registers custom adapters for the model enums and types, so JSON in requests and
        // responses goes through them.
        return new GsonBuilder()
                .registerTypeAdapter(BroadcastingScheme.class, new GsonTypeAdapters.BroadcastingSchemeTypeAdapter())
                .registerTypeAdapter(Color.class, new GsonTypeAdapters.ColorTypeAdapter())
                .registerTypeAdapter(BroadcastingPower.class, new GsonTypeAdapters.BroadcastingPowerTypeAdapter())
                .registerTypeAdapter(ConditionalBroadcasting.class, new GsonTypeAdapters.ConditionalBroadcastingTypeAdapter())
                .registerTypeAdapter(NearableType.class, new GsonTypeAdapters.NearableCategoryTypeAdapter())
                .create();
    }

    public static RequestInterceptor createCommonRequestInterceptor(final String userAgent, final SharedPreferences prefs) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Accept", "application/json");
                request.addHeader("User-Agent", userAgent);
                // A stored cookie takes precedence over app credentials. With neither a cookie nor
                // an app id, the request goes out with no auth header.
                if (prefs.contains(AUTH_COOKIE_PREF)) {
                    request.addHeader("Cookie", prefs.getString(AUTH_COOKIE_PREF, "-"));
                } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
                    String creds = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
                    // App id "app" and token "tok" give "app:tok", which is sent as "Basic
                    // YXBwOnRvaw==".
                    request.addHeader("Authorization", "Basic " + ByteString.encodeUtf8(creds).base64());
                }
            }
        };
    }

    public static RestAdapter.LogLevel logLevel() {
        // Both clients use this level, so HTTP logging is off for every request.
        return RestAdapter.LogLevel.NONE;
    }

    private static String formatMac(String macAddress) {
        // This removes literal colons; updateBeacon's regex replaceAll gives the same result for
        // ":".
        return macAddress.replace(":", "").toLowerCase();
    }

    /**
     * The Retrofit Response, and its headers, are dropped; callers get only the parsed body or the
     * wrapped error.
     */
    public static <T> Callback<T> wrap(final CloudCallback<T> cloudCallback) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                cloudCallback.success(t);
            }

            @Override
            public void failure(RetrofitError error) {
                cloudCallback.failure(new EstimoteServerException(error));
            }
        };
    }
}
