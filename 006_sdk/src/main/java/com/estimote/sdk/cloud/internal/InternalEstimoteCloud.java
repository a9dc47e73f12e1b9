/*
 * Wraps the cloud REST API in a single shared client that is built lazily from the SDK's
 * application context. Two Retrofit interfaces share one Gson with custom type adapters, one
 * request interceptor and one error handler, so both send the same headers and report errors the
 * same way. Login saves the session cookie and the user as JSON in shared preferences. From then
 * on the interceptor sends that cookie with every request, or Basic credentials from the app ID
 * and token when no cookie is stored. Each public method turns its arguments into hex strings or
 * small JSON bodies and passes a callback to the API; on failure, callers receive an
 * EstimoteServerException.
 */
package com.estimote.sdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.CloudCallback;
import com.estimote.sdk.cloud.model.BeaconInfo;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.cloud.model.Color;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.cloud.model.DeviceFirmware;
import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.cloud.model.FirmwareErrorReport;
import com.estimote.sdk.cloud.model.NearableInfo;
import com.estimote.sdk.cloud.model.NearableType;
import com.estimote.sdk.cloud.model.Telemetry;
import com.estimote.sdk.exception.EstimoteServerException;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Low-level access to Estimote Cloud API.
 */
public class InternalEstimoteCloud {

  /**
   * Base URL given to both REST adapters when the singleton is created.
   */
  public static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";
  /**
   * Preference key for the raw Set-Cookie header value; whether this key exists is the whole test
   * for being logged in.
   */
  public static final String AUTH_COOKIE_PREF = "auth_cookie";
  /**
   * Preference key for the logged-in user serialized as JSON by a plain Gson.
   */
  public static final String AUTH_USER_PREF = "auth_user";
  /**
   * Default interface; beaconColorApi is the same interface but runs its HTTP work on its own
   * thread pool.
   */
  private final InternalEstimoteApi api;
  private final InternalEstimoteApi beaconColorApi;

  /**
   * Created on the first getInstance call; later calls return this same object.
   */
  private static InternalEstimoteCloud INSTANCE;
  private final Context context;

  public static InternalEstimoteCloud getInstance() {
    // Fails fast until the SDK is initialized, because the constructor needs the application
    // context for preferences and the user agent.
    Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(),
                               "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
    if (INSTANCE == null) {
      synchronized (InternalEstimoteCloud.class) {
        INSTANCE = new InternalEstimoteCloud(EstimoteSDK.getApplicationContext(), ESTIMOTE_CLOUD_ENDPOINT);
      }
    }
    return INSTANCE;
  }

  /**
   * Low-level object to communicate with Estimote Cloud API. Obtain it through the static
   * {@link #getInstance()}.
   *
   * @param context  used for persisting session cookies etc.
   * @param endpoint base URL of the cloud API
   */
  private InternalEstimoteCloud(Context context, String endpoint) {
    this.context = context;
    // One Gson, user agent and preferences object is shared by both adapters, so both serialize
    // and authenticate the same way.
    Gson gson = createCommonGsonAdapter();
    String userAgent = ApiUtils.userAgent(context);
    SharedPreferences authCookiePrefs = ApiUtils.getSharedPreferences(context);
    this.api = buildRestAdapter(endpoint, gson, userAgent, authCookiePrefs).create(InternalEstimoteApi.class);
    this.beaconColorApi = buildBeaconColorsRestAdapter(endpoint, gson, userAgent, authCookiePrefs).create(InternalEstimoteApi.class);
  }

  public void login(final String email, String password, final CloudCallback<User> callback) {
    api.login(email, password, new Callback<User>() {
      @Override public void success(User user, Response response) {
        // Each Set-Cookie header overwrites the stored value, so when several are present the last
        // one is kept, stored verbatim.
        for (Header header : response.getHeaders()) {
          if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
            ApiUtils.getSharedPreferences(context).edit().putString(AUTH_COOKIE_PREF, header.getValue()).commit();
          }
        }
        // Saved before the caller is notified, so currentlyLoggedInUser and isLoggedIn already see
        // the new session inside callback.success.
        ApiUtils.getSharedPreferences(context).edit().putString(AUTH_USER_PREF, new Gson().toJson(user)).commit();
        callback.success(user);
      }

      @Override public void failure(RetrofitError error) {
        // Unlike wrap, this always wraps the RetrofitError itself and does not unwrap an
        // EstimoteServerException built by the error handler.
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

  public void updateBeacon(MacAddress macAddress, BeaconInfo beaconInfo, CloudCallback<BeaconInfo> callback) {
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(beaconInfo, "beaconInfo cannot be null");
    // The preconditions run first, so a null argument throws on the calling thread before any
    // request is queued.
    api.updateBeacon(macAddress.toHexString(), beaconInfo, wrap(callback));
  }

  public void setBeaconSecurity(MacAddress macAddress, boolean secure, CloudCallback<BeaconSecurity> callback) {
    JsonObject data = new JsonObject();
    // Request body is a one-field object, e.g. {"security":true}.
    data.add("security", new JsonPrimitive(secure));
    api.setBeaconSecurity(macAddress.toHexString(), data, wrap(callback));
  }

  public void logout() {
    // Both the cookie and the stored user JSON are removed, so currentlyLoggedInUser returns null
    // after logout.
    ApiUtils.getSharedPreferences(context).edit().remove(AUTH_COOKIE_PREF).remove(AUTH_USER_PREF).commit();
  }

  public boolean isLoggedIn() {
    return isLoggedIn(context);
  }

  public static boolean isLoggedIn(Context context) {
    // Only checks that a cookie was stored; it does not check whether the server still accepts it.
    return ApiUtils.getSharedPreferences(context).contains(AUTH_COOKIE_PREF);
  }

  public User currentlyLoggedInUser() {
    String serializedUser = ApiUtils.getSharedPreferences(context).getString(AUTH_USER_PREF, null);
    // When no user is stored, serializedUser is null and Gson returns null for it.
    return new Gson().fromJson(serializedUser, User.class);
  }

  public static boolean isLoggedInOrUsingAuthToken() {
    // The null check keeps this usable before SDK initialization, when only a configured app ID
    // can make it true.
    return (EstimoteSDK.getApplicationContext() != null && isLoggedIn(EstimoteSDK.getApplicationContext())) ||
           !TextUtils.isEmpty(EstimoteSDK.getAppId());
  }

  public void remindPassword(User user, CloudCallback<Void> callback) {
    api.remindPassword(user, wrap(callback));
  }

  public void getBeaconBatteryLife(MacAddress macAddress, CloudCallback<BeaconExpectedLifetime> callback) {
    api.getBeaconEstimatedLifetime(macAddress.toHexString(), wrap(callback));
  }

  public void getBeaconsColor(Collection<String> macAddresses, CloudCallback<List<BeaconPublicInfo>> callback) {
    // An empty collection is answered synchronously with an empty list and sends no request.
    if (macAddresses.isEmpty()) {
      callback.success(Collections.<BeaconPublicInfo>emptyList());
      return;
    }
    // Joins the addresses with commas, e.g. ["A1","B2"] becomes "A1,B2" once the trailing comma is
    // deleted; the collection is non-empty here, so the deletion always has a character to remove.
    StringBuilder builder = new StringBuilder();
    for (String macAddress : macAddresses) {
      builder.append(macAddress).append(",");
    }
    builder.deleteCharAt(builder.length() - 1);
    // Routed through the adapter with its own five-thread pool rather than the default one.
    beaconColorApi.getBeaconsColor(builder.toString(), wrap(callback));
  }

  public void getFirmwareV2(DeviceId deviceId, CloudCallback<DeviceFirmware> callback) {
    // V2 looks firmware up by device identifier, while V1 below uses the MAC address and returns a
    // list.
    api.getFirmwareV2(deviceId.toHexString(), wrap(callback));
  }

  public void getFirmwareV1(MacAddress macAddress, CloudCallback<List<Firmware>> callback) {
    api.getFirmwareV1(macAddress.toHexString(), wrap(callback));
  }

  public void fetchNearableDetails(String nearableIdentifier, CloudCallback<NearableInfo> callback) {
    api.getNearableDetails(nearableIdentifier, wrap(callback));
  }

  public void claimBeacon(MacAddress macAddress, String userEmail, CloudCallback<Void> callback) {
    JsonObject data = new JsonObject();
    data.add("email", new JsonPrimitive(userEmail));
    // Body carries the email the beacon is claimed for, as {"email": userEmail}.
    api.claimBeacon(macAddress.toHexString(), data, wrap(callback));
  }

  public void getBeaconAuthorization(MacAddress macAddress, String challenge, CloudCallback<BeaconAuthorization> callback) {
    JsonObject data = new JsonObject();
    // Body is {"challenge": challenge}, keyed by the beacon's MAC address.
    data.add("challenge", new JsonPrimitive(challenge));
    api.getBeaconAuthorization(macAddress.toHexString(), data, wrap(callback));
  }

  public void exchangeChallenges(DeviceId deviceId, String cloudChallenge, CloudCallback<ChallengeResponse> callback) {
    JsonObject data = new JsonObject();
    // The cloudChallenge argument is sent under the key beacon_challenge.
    data.add("beacon_challenge", new JsonPrimitive(cloudChallenge));
    api.exchangeChallenges(deviceId.toHexString(), data, wrap(callback));
  }

  public void verifyChallengeResponse(DeviceId deviceId, String challengeResponse, CloudCallback<Void> callback) {
    JsonObject data = new JsonObject();
    // Body key is cloud_challenge_response.
    data.add("cloud_challenge_response", new JsonPrimitive(challengeResponse));
    api.verifyChallengeResponse(deviceId.toHexString(), data, wrap(callback));
  }

  public void confirmNewAuthKey(MacAddress macAddress) {
    // No caller callback is taken; both the response and any error are discarded.
    api.confirmNewAuthKey(macAddress.toHexString(), new Callback<Object>() {
      @Override public void success(Object o, Response response) {

      }

      @Override public void failure(RetrofitError error) {

      }
    });
  }

  public void synchronizeDeviceSettings(Device device, CloudCallback<Device> callback) {
    // The common adapter is used so the custom adapters format fields such as MAC addresses,
    // device IDs and dates the same way as responses.
    Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
    api.synchronizeDeviceSettings(device.identifier.toHexString(), gson.toJsonTree(device), wrap(callback));
  }

  public void getDeviceSettings(DeviceId device, CloudCallback<Device> callback) {
    api.getDeviceSettings(device.toHexString(), wrap(callback));
  }

  public void sendEvents(DeviceId deviceId, List<FirmwareErrorReport> errorReports, CloudCallback<Void> cloudCallback) {
    Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
    api.storeErrorReports(deviceId.toHexString(), gson.toJsonTree(errorReports), wrap(cloudCallback));
  }

  public void updateTelemetry(List<Telemetry> telemetries) {
    Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
    // No callback is exposed: failures are only logged as a warning and success is ignored.
    api.updateTelemetry(gson.toJsonTree(telemetries), wrap(new CloudCallback<Void>() {
      @Override public void success(Void result) {
      }

      @Override public void failure(EstimoteServerException e) {
        L.w("Unable to send telemetry data " + e.getMessage());
      }
    }));
  }

  private RestAdapter buildRestAdapter(String endpoint, Gson gson, String userAgent, SharedPreferences authCookiePrefs) {
    // Retrofit's default executors are used here.
    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, authCookiePrefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(endpoint)
        .build();
  }

  private RestAdapter buildBeaconColorsRestAdapter(String endpoint, Gson gson, String userAgent, SharedPreferences authCookiePrefs) {
    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setExecutors(Executors.newFixedThreadPool(5), null)
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, authCookiePrefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(endpoint)
        .build();
  }

  private ErrorHandler createErrorHandler() {
    return new ErrorHandler() {
      @Override public Throwable handleError(RetrofitError failure) {
        try {
          // Reads the whole error body as UTF-8 so its JSON can be inspected.
          String body = Okio.buffer(Okio.source(failure.getResponse().getBody().in())).readUtf8();
          Type stringToStringMap = new TypeToken<Map<String, String>>() {
          }.getType();
          // Expects a flat JSON object of strings; a body that doesn't parse that way throws and
          // the original failure is returned.
          Map<String, String> responseEntity = new Gson().fromJson(body, stringToStringMap);
          // Status is 0 when there is no HTTP response.
          final int status = failure.getResponse() == null ? 0 : failure.getResponse().getStatus();
          // For example, a 404 with body {"message":"Not found"} becomes
          // EstimoteServerException(404, "Not found"); a body without message keeps the original
          // failure.
          if (responseEntity.containsKey("message")) {
            return new EstimoteServerException(status, responseEntity.get("message"));
          }
          return failure;
        } catch (Exception parsingError) {
          return failure;
        }
      }
    };
  }

  /**
   * Builds a new Gson on each call, with adapters registered for the SDK model types that need a
   * custom JSON form.
   */
  public static Gson createCommonGsonAdapter() {
    return new GsonBuilder().registerTypeAdapter(MacAddress.class, new GsonTypeAdapters.MacAddressTypeAdapter())
        .registerTypeAdapter(DeviceId.class, new GsonTypeAdapters.DeviceIdTypeAdapter())
        .registerTypeAdapter(BroadcastingScheme.class, new GsonTypeAdapters.BroadcastingSchemeTypeAdapter())
        .registerTypeAdapter(Color.class, new GsonTypeAdapters.ColorTypeAdapter())
        .registerTypeAdapter(BroadcastingPower.class, new GsonTypeAdapters.BroadcastingPowerTypeAdapter())
        .registerTypeAdapter(ConditionalBroadcasting.class, new GsonTypeAdapters.ConditionalBroadcastingTypeAdapter())
        .registerTypeAdapter(NearableType.class, new GsonTypeAdapters.NearableCategoryTypeAdapter())
        .registerTypeAdapter(Date.class, new GsonTypeAdapters.DateTypeAdapter())
        .create();
  }

  public static RequestInterceptor createCommonRequestInterceptor(final String userAgent, final SharedPreferences authCookiePrefs) {
    return new RequestInterceptor() {
      @Override public void intercept(RequestFacade request) {
        // Added to every request from either adapter.
        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", userAgent);
        // A stored cookie takes precedence, so at most one of Cookie or Authorization is sent, and
        // neither when there is no cookie and no app ID.
        if (authCookiePrefs.contains(AUTH_COOKIE_PREF)) {
          request.addHeader("Cookie", authCookiePrefs.getString(AUTH_COOKIE_PREF, "-"));
        } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
          String appKeyPair = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
          // For example, app ID "app" and token "tok" give "Basic " followed by the base64 of
          // "app:tok".
          request.addHeader("Authorization", "Basic " + ByteString.encodeUtf8(appKeyPair).base64());
        }
      }
    };
  }

  public static RestAdapter.LogLevel logLevel() {
    // Logging is turned off for both adapters.
    return RestAdapter.LogLevel.NONE;
  }

  /**
   * Wrap internal Retrofit {@link Callback} to public {@link CloudCallback}.
   *
   * @param callback public callback to wrap
   * @param <T>      result type
   * @return callback that is compatible with Retrofit
   */
  public static <T> Callback<T> wrap(final CloudCallback<T> callback) {
    return new Callback<T>() {
      @Override public void success(T t, Response response) {
        callback.success(t);
      }

      @Override public void failure(RetrofitError error) {
        // The error handler's EstimoteServerException reaches Retrofit callbacks as the cause of a
        // RetrofitError; unwrapping it keeps the server's status and message for the caller.
        if (error.getCause() instanceof EstimoteServerException) {
          callback.failure((EstimoteServerException)error.getCause());
        } else {
          callback.failure(new EstimoteServerException(error));
        }
      }
    };
  }

}
