/*
 * Wraps the REST interface in a single process-wide client that keeps login state in shared
 * preferences. getInstance needs EstimoteSDK.initialize to have run, then builds two Retrofit
 * adapters that share one Gson, User-Agent and preferences store; one of them runs its HTTP work
 * on its own five-thread pool and serves only color lookups. A request interceptor reads the
 * stored cookie on every call, so login and logout change the credentials of later requests
 * without rebuilding anything. Most public methods normalize MAC addresses and pass a callback
 * adapted by wrap, which turns Retrofit failures into EstimoteServerException.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.cloud.CloudCallback;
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
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonObject;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonPrimitive;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class InternalEstimoteCloud {

  /**
   * Created lazily by getInstance and kept for the life of the process, together with the
   * application context it was built from.
   */
  private static InternalEstimoteCloud INSTANCE;
  private final InternalEstimoteApi api;
  private final InternalEstimoteApi beaconColorApi;

  private final Context context;

  public static InternalEstimoteCloud getInstance() {
    // Fails before anything is built if initialize has not stored a context.
    Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
    if (INSTANCE == null) {
      synchronized (InternalEstimoteCloud.class) {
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
    // api serves every call except color lookups; beaconColorApi uses the same settings plus a
    // dedicated HTTP executor.
    api = buildRestAdapter(gson, userAgent, prefs).create(InternalEstimoteApi.class);
    beaconColorApi = buildBeaconColorsRestAdapter(gson, userAgent, prefs).create(InternalEstimoteApi.class);
  }

  public void login(String email, String password, final CloudCallback<User> callback) {
    api.login(email, password, new Callback<User>() {
      @Override
      public void success(User user, Response response) {

        // Each Set-Cookie header overwrites the stored value, so only the last one is kept when
        // several are sent. commit writes synchronously, so the cookie is in place before the
        // callback runs and before any later request.
        for (Header header : response.getHeaders()) {
          if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
            // storing auth cookie header
            ApiUtils.getSharedPreferences(context).edit()
                .putString(AUTH_COOKIE_PREF, header.getValue()).commit();
          }
        }

        // Saved with a plain Gson rather than the common adapter, and currentlyLoggedInUser reads
        // it back the same way.
        ApiUtils.getSharedPreferences(context).edit()
            .putString(AUTH_USER_PREF, new Gson().toJson(user)).commit();

        callback.success(user);
      }

      @Override
      public void failure(RetrofitError error) {
        callback.failure(new EstimoteServerException(error));
      }
    });
  }

  public void getBeacons(CloudCallback<List<BeaconInfo>> callback) {
    api.getBeacons(wrap(callback));
  }

  public void getNearables(CloudCallback<List<NearableInfo>> callback) {
    api.getNearables(wrap(callback));
  }

  public void updateBeacon(String macAddress, BeaconInfo beaconInfo, CloudCallback<BeaconInfo> callback) {
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(beaconInfo, "beaconInfo cannot be null");
    // Strips colons and lowercases, e.g. "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", the same
    // result formatMac gives.
    String mac = macAddress.replaceAll(":", "").toLowerCase();
    api.updateBeacon(mac, beaconInfo, wrap(callback));
  }

  public void logout() {
    // Both the cookie and the stored user are removed, so currentlyLoggedInUser returns null
    // after logout.
    ApiUtils.getSharedPreferences(context).edit().remove(AUTH_COOKIE_PREF).remove(AUTH_USER_PREF).commit();
  }

  public boolean isLoggedIn() {
    // Only the cookie counts here; a stored user without a cookie is not treated as logged in.
    return ApiUtils.getSharedPreferences(context).contains(AUTH_COOKIE_PREF);
  }

  /**
   * @return User instance or null if not logged in
   */
  public User currentlyLoggedInUser() {
    // Gson returns null for a null string, which covers the case where no user was ever stored.
    String userJson = ApiUtils.getSharedPreferences(context).getString(AUTH_USER_PREF, null);
    Gson gson = new Gson();
    return gson.fromJson(userJson, User.class);
  }

  public void remindPassword(User user, CloudCallback<Void> callback) {
    api.remindPassword(user, wrap(callback));
  }

  public void getBeaconBatteryLife(String macAddress, CloudCallback<BeaconExpectedLifetime> callback) {
    api.getBeaconEstimatedLifetime(formatMac(macAddress), wrap(callback));
  }

  public void getBeaconsColor(Collection<String> beaconMacs, CloudCallback<List<BeaconPublicInfo>> callback) {
    // An empty collection is answered at once with an empty list on the caller's thread, and no
    // request is sent.
    if (beaconMacs.isEmpty()) {
      callback.success(Collections.<BeaconPublicInfo>emptyList());
      return;
    }
    // Joins the formatted MACs with commas and then drops the trailing comma, e.g.
    // "AA:BB:CC:DD:EE:FF" and "11:22:33:44:55:66" become "aabbccddeeff,112233445566".
    StringBuilder builder = new StringBuilder();
    for (String beaconMac : beaconMacs) {
      builder.append(formatMac(beaconMac)).append(",");
    }
    builder.deleteCharAt(builder.length() - 1);
    beaconColorApi.getBeaconsColor(builder.toString(), wrap(callback));
  }

  public void getFirmwares(String beaconMac, CloudCallback<List<Firmware>> callback) {
    api.getFirmwares(formatMac(beaconMac), wrap(callback));
  }

  public void getBeaconAuthorization(String beaconMac, String challengeData, CloudCallback<BeaconAuthorization> callback) {
    // The request body has the form {"challenge": challengeData}.
    JsonObject json = new JsonObject();
    json.add("challenge", new JsonPrimitive(challengeData));
    api.getBeaconAuthorization(formatMac(beaconMac), json, wrap(callback));
  }

  public void confirmNewAuthKey(String beaconMac) {
    // result of the confirmation is ignored
    api.confirmNewAuthKey(formatMac(beaconMac), new Callback<Object>() {
      @Override
      public void success(Object o, Response response) {
      }

      @Override
      public void failure(RetrofitError error) {
      }
    });
  }

  /**
   * Builds the adapter behind api, using Retrofit's default executors; its log level, converter,
   * interceptor, error handler and endpoint match the color adapter.
   */
  private RestAdapter buildRestAdapter(Gson gson, final String userAgent, final SharedPreferences prefs) {
    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(ESTIMOTE_CLOUD_ENDPOINT)
        .build();
  }

  private RestAdapter buildBeaconColorsRestAdapter(Gson gson, final String userAgent, final SharedPreferences prefs) {
    // Color requests run their HTTP work on five fixed threads of their own, separate from the
    // main adapter.
    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setExecutors(Executors.newFixedThreadPool(5), null)
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(ESTIMOTE_CLOUD_ENDPOINT)
        .build();
  }

  /**
   * Replaces a failure only when its body parses as a JSON object of strings that has a "message"
   * key: {"message":"Not found"} becomes an unexpected error whose cause carries "Not found". Any
   * other body, a body that fails to parse, or a failure with no response ends in the early return
   * or the catch and keeps the original error.
   */
  private ErrorHandler createErrorHandler() {
    return new ErrorHandler() {
      @Override
      public Throwable handleError(RetrofitError cause) {
        try {
          String bodyString = Okio.buffer(Okio.source(cause.getResponse().getBody().in())).readUtf8();
          Type errorBody = new TypeToken<Map<String, String>>() {}.getType();
          Map<String, String> bodyMap = new Gson().<Map<String, String>>fromJson(bodyString, errorBody);
          if (!bodyMap.containsKey("message")) {
            // do not override errors, when we don't
            // know what kind of error body it is
            return cause;
          }
          return RetrofitError.unexpectedError(cause.getUrl(), new Throwable(bodyMap.get("message")));
        } catch (Exception ex) {
          // do not override exception when we have one
          return cause;
        }
      }
    };
  }

  // Shared code for all Retrofit instances
  public static Gson createCommonGsonAdapter() {
    // Registers custom adapters for these model types; every other type uses Gson's default
    // mapping.
    return new GsonBuilder()
        .registerTypeAdapter(BroadcastingScheme.class, new GsonTypeAdapters.BroadcastingSchemeTypeAdapter())
        .registerTypeAdapter(Color.class, new GsonTypeAdapters.ColorTypeAdapter())
        .registerTypeAdapter(BroadcastingPower.class, new GsonTypeAdapters.BroadcastingPowerTypeAdapter())
        .registerTypeAdapter(ConditionalBroadcasting.class, new GsonTypeAdapters.ConditionalBroadcastingTypeAdapter())
        .registerTypeAdapter(NearableType.class, new GsonTypeAdapters.NearableCategoryTypeAdapter())
        .create();
  }

  // Shared code for all Retrofit instances
  public static RequestInterceptor createCommonRequestInterceptor(final String userAgent, final SharedPreferences prefs) {
    // Runs on every request, so the stored login state is read fresh each time.
    return new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {

        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", userAgent);

        // The session cookie takes precedence. Basic credentials are sent only when no cookie is
        // stored and an App ID is set, e.g. appId "id" with token "tok" sends the Base64 of
        // "id:tok".
        if (prefs.contains(AUTH_COOKIE_PREF)) {
          request.addHeader("Cookie", prefs.getString(AUTH_COOKIE_PREF, "-"));
        } else {
          // fallback to check if developer provided AppID and AppToken
          if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
            String credentials = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
            request.addHeader("Authorization", "Basic " + ByteString.encodeUtf8(credentials).base64());
          }
        }
      }
    };
  }

  /**
   * Always NONE, so neither adapter logs requests.
   */
  public static RestAdapter.LogLevel logLevel() {
    return RestAdapter.LogLevel.NONE;
  }

  private static String formatMac(String mac) {
    // Uses literal replacement, e.g. "D0:D0:12:34:56:78" becomes "d0d012345678"; a null mac throws
    // NullPointerException.
    return mac.replace(":", "").toLowerCase();
  }

  public static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";
  public static final String AUTH_COOKIE_PREF = "auth_cookie";
  public static final String AUTH_USER_PREF = "auth_user";

  /**
   * Adapts a CloudCallback to Retrofit: on success it drops the raw Response, and on failure it
   * wraps each RetrofitError in EstimoteServerException.
   */
  public static <T> Callback<T> wrap(final CloudCallback<T> callback) {
    return new Callback<T>() {
      @Override
      public void success(T t, Response response) {
        callback.success(t);
      }

      @Override
      public void failure(RetrofitError error) {
        callback.failure(new EstimoteServerException(error));
      }
    };
  }
}
