/*
 * Wraps the cloud REST interface in callback-style methods and keeps one shared instance per base
 * address. The constructor builds two Retrofit adapters over the same interface, with the same
 * Gson setup, request interceptor and error handler; the second runs colour lookups on its own
 * thread pool. Most methods turn their arguments into a hex id for the path and, where needed, a
 * JSON body, then call the interface with a callback passed through wrap, which turns Retrofit
 * errors into EstimoteCloudException. Login state lives in the app's shared preferences: login
 * stores the session cookie and user, the interceptor reads the cookie on every request, and
 * logout removes both.
 */
package com.estimote.coresdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.DeviceToUpdate;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.FirmwareErrorReport;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshKey;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.cloud.model.User;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import okio.ByteString;
import okio.Okio;
import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class InternalEstimoteCloud {

  /**
   * Preference key for the raw Set-Cookie value; its presence alone is what isLoggedIn checks and
   * what makes the interceptor send a Cookie header.
   */
  private static final String AUTH_COOKIE_PREF = "auth_cookie";
  /**
   * Preference key for the logged-in User serialized as JSON by a plain Gson, read back by
   * currentlyLoggedInUser.
   */
  private static final String AUTH_USER_PREF = "auth_user";

  /**
   * Replaced with a new object, not changed in place, whenever the endpoint property differs from
   * the address the current instance was built with.
   */
  private static InternalEstimoteCloud INSTANCE;
  private final InternalEstimoteApi api;
  /**
   * Same interface as api, but built on an adapter with its own request thread pool; only
   * getBeaconsColor uses it.
   */
  private final InternalEstimoteApi beaconColorApi;
  /**
   * Kept so callbacks that run later can still reach the shared preferences, for example to store
   * the cookie after login.
   */
  private final Context context;

  public static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";

  /**
   * System property that, when set, replaces ESTIMOTE_CLOUD_ENDPOINT (a run against a cloud on this
   * machine).
   */
  public static final String ENDPOINT_PROPERTY = "com.estimote.coresdk.cloud.endpoint";
  /**
   * Base address this instance's adapters were built with, compared by getInstance against
   * endpoint() to decide whether to rebuild.
   */
  private final String endpoint;

  /**
   * The cloud's base address, read on each call; this class and EstimoteCloud build a new client
   * when it changes.
   */
  public static String endpoint() {
    return System.getProperty(ENDPOINT_PROPERTY, ESTIMOTE_CLOUD_ENDPOINT);
  }

  /**
   * @return An instance that is singleton per application.
   */
  public static InternalEstimoteCloud getInstance() {
    // The SDK must be initialized before any cloud call, since the context here is used for
    // preferences and the user agent.
    Preconditions.checkNotNull(EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");
    // A changed endpoint property also forces a rebuild, so later calls go to the new address;
    // callers still holding the old instance keep using the old address.
    if (INSTANCE == null || !INSTANCE.endpoint.equals(endpoint())) {
      synchronized (InternalEstimoteCloud.class) {
        INSTANCE = new InternalEstimoteCloud(EstimoteSDK.getApplicationContext(), endpoint());
      }
    }
    return INSTANCE;
  }

  /**
   * Both adapters share one Gson, user agent and preferences object, so request and auth handling
   * is the same for every call.
   */
  protected InternalEstimoteCloud(Context context, String endpoint) {
    this.context = context;
    this.endpoint = endpoint;
    Gson gson = createCommonGsonAdapter();
    String userAgent = ApiUtils.userAgent(context);
    SharedPreferences sharedPreferences = ApiUtils.getSharedPreferences(context);
    RestAdapter restAdapter = buildRestAdapter(endpoint, gson, userAgent, sharedPreferences);
    api = restAdapter.create(InternalEstimoteApi.class);
    RestAdapter beaconColorRestAdapter = buildBeaconColorsRestAdapter(endpoint, gson, userAgent, sharedPreferences);
    beaconColorApi = beaconColorRestAdapter.create(InternalEstimoteApi.class);
  }

  public void login(String login, String password, final CloudCallback<User> callback) {
    // Uses a raw Retrofit callback instead of wrap because the response headers are needed to
    // capture the session cookie.
    api.login(login, password, new Callback<User>() {
      @Override
      public void success(User loginResponse, Response response) {
        // Every Set-Cookie header is written to the same key, so if several arrive, the last one
        // stays stored.
        for (Header header : response.getHeaders()) {
          if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
            SharedPreferences sharedPreferences = ApiUtils.getSharedPreferences(context);
            sharedPreferences.edit()
                .putString(AUTH_COOKIE_PREF, header.getValue())
                .commit();
          }
        }
        // The user is stored even if no cookie header came back; in that case isLoggedIn stays
        // false while currentlyLoggedInUser returns the user.
        ApiUtils.getSharedPreferences(context).edit()
            .putString(AUTH_USER_PREF, new Gson().toJson(loginResponse))
            .commit();

        // Preferences are committed synchronously before the caller is told, so a request made
        // from the success callback already carries the cookie.
        callback.success(loginResponse);
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        // Errors go through the same conversion as every other call.
        wrap(callback).failure(retrofitError);
      }
    });
  }

  public void getBeacons(CloudCallback<List<BeaconInfo>> callback) {
    api.getBeacons(wrap(callback));
  }

  /**
   * Get devices owned by the user
   */
  public void getDevices(CloudCallback<List<Device>> callback) {
    api.getOwnedDevices(wrap(callback));
  }

  /**
   * Get Devices in the list of DeviceIds owned by the user
   */
  public void getDevicesWithIds(List<DeviceId> deviceIds, CloudCallback<List<Device>> callback) {
    // Each id is written as hex and followed by a comma, the last one included: two ids give
    // "a1,b2,". An empty list sends an empty string.
    StringBuilder deviceCommaSeperated = new StringBuilder();

    for (DeviceId deviceId : deviceIds) {
      deviceCommaSeperated.append(deviceId.toHexString());
      deviceCommaSeperated.append(",");
    }

    api.getOwnedDevicesWithIds(deviceCommaSeperated.toString(), wrap(callback));
  }

  /**
   * Get nearables owned by the user
   */
  public void getNearables(CloudCallback<List<NearableInfo>> callback) {
    api.getNearables(wrap(callback));
  }

  /**
   * Sync nearable with cloud
   */
  public void syncNearable(DeviceId identifier, NearableInfo nearableInfo, CloudCallback<NearableInfo> callback) {
    api.syncNearable(identifier.toHexString(), nearableInfo, wrap(callback));
  }

  /**
   * Send beacon on the cloud sync request.
   *
   * @param macAddress BLE hardware address of the beacon
   * @param beaconInfo beacon model object to send
   * @param callback   A callback wrapped for your convenience (on success you receive the updated BeaconInfo)
   */
  public void updateBeacon(MacAddress macAddress, final BeaconInfo beaconInfo,
                           CloudCallback<BeaconInfo> callback) {
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(beaconInfo, "beaconInfo cannot be null");
    api.updateBeacon(macAddress.toHexString(), beaconInfo, wrap(callback));
  }

  /**
   * Sets beacon security in the cloud.
   *
   * @param macAddress hardware address of the beacon.
   * @param security   true if you want to protect your beacon, false if you dont
   * @param callback   A callback wrapped for your convenience (on success you receive BeaconSecurity)
   */
  public void setBeaconSecurity(MacAddress macAddress, boolean security,
                                CloudCallback<BeaconSecurity> callback) {
    // Builds the body {"security": true} or {"security": false}.
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("security", new JsonPrimitive(security));
    api.setBeaconSecurity(macAddress.toHexString(), jsonObject, wrap(callback));
  }

  public void logout() {
    // Both the cookie and the stored user JSON are removed, so currentlyLoggedInUser() returns null
    // after logout.
    ApiUtils.getSharedPreferences(context).edit().remove(AUTH_COOKIE_PREF).remove(AUTH_USER_PREF).commit();
  }

  public boolean isLoggedIn() {
    return isLoggedIn(context);
  }

  /**
   * Static so it can run without an instance, as isLoggedInOrUsingAuthToken does; only the cookie
   * key is checked, not the stored user.
   */
  public static boolean isLoggedIn(Context context) {
    return ApiUtils.getSharedPreferences(context).contains(AUTH_COOKIE_PREF);
  }

  public User currentlyLoggedInUser() {
    // Returns null when nothing was stored; each call parses a fresh User from the stored JSON.
    String userJson = ApiUtils.getSharedPreferences(context).getString(AUTH_USER_PREF, null);
    if (userJson != null) {
      return new Gson().fromJson(userJson, User.class);
    }
    return null;
  }

  public static boolean isLoggedInOrUsingAuthToken() {
    // && binds tighter than ||, so this is true when a context exists and a cookie is stored, or
    // else whenever an app id is set.
    return EstimoteSDK.getApplicationContext() != null && InternalEstimoteCloud.isLoggedIn(EstimoteSDK.getApplicationContext()) ||
      !TextUtils.isEmpty(EstimoteSDK.getAppId());
  }

  public void remindPassword(User user, CloudCallback<Void> callback) {
    api.remindPassword(user, wrap(callback));
  }

  /**
   * Returns beacon's estimated battery lifetime.
   */
  public void getBeaconBatteryLife(MacAddress macAddress, CloudCallback<BeaconExpectedLifetime> callback) {
    api.getBeaconEstimatedLifetime(macAddress.toHexString(), wrap(callback));
  }

  /**
   * Returns beacons color
   *
   * @param identifiers MAC address strings
   */
  public void getBeaconsColor(Collection<String> identifiers, CloudCallback<List<BeaconPublicInfo>> callback) {
    // An empty collection is answered at once with an empty list, on the calling thread, without a
    // request.
    if (identifiers.isEmpty()) {
      callback.success(Collections.<BeaconPublicInfo> emptyList());
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Joins the addresses with commas; the trailing comma is then removed, so ["A","B"] becomes
    // "A,B".
    for (String address : identifiers) {
      sb.append(address).append(",");
    }
    if (sb.length() != 0) {
      sb.deleteCharAt(sb.length() - 1);

      beaconColorApi.getBeaconsColor(sb.toString(), wrap(callback));
    }
  }


  public void getFirmwareV2(final DeviceId deviceId, CloudCallback<DeviceFirmware> callback) {
    api.getFirmwareV2(deviceId.toHexString(), wrap(callback));
  }

  public void getFirmwareV1(final MacAddress deviceId, CloudCallback<List<Firmware>> callback) {
    api.getFirmwareV1(deviceId.toHexString(), wrap(callback));
  }

  public void fetchNearableDetails(String nid, CloudCallback<NearableInfo> callback) {
    api.getNearableDetails(nid, wrap(callback));
  }

  public void claimBeacon(final MacAddress macAddress, String email, final CloudCallback<Void> callback) {
    // Builds the body {"email": ...}; the MacAddress overload and the DeviceId overload send the
    // same body and differ only in the hex id in the path.
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("email", new JsonPrimitive(email));
    api.claimBeacon(macAddress.toHexString(), jsonObject, wrap(callback));
  }

  public void claimBeacon(DeviceId deviceId, String email, CloudCallback<Void> callback) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("email", new JsonPrimitive(email));
    api.claimBeacon(deviceId.toHexString(), jsonObject, wrap(callback));
  }

  /**
   * Get beacon's authorization data to confirm that user has permission to it.
   */
  public void getBeaconAuthorization(
    MacAddress macAddress,
    String base64Challenge,
    CloudCallback<BeaconAuthorization> callback) {
    JsonObject jsonObject = new JsonObject();
    // The challenge is passed through as given, already base64; only the field name is added.
    jsonObject.add("challenge", new JsonPrimitive(base64Challenge));
    api.getBeaconAuthorization(macAddress.toHexString(), jsonObject, wrap(callback));
  }

  /**
   * Exchange random challenges with beacon through cloud and get beacon's response/challenge.
   */
  public void exchangeChallenges(
    DeviceId deviceId,
    String base64Challenge,
    CloudCallback<ChallengeResponse> callback) {
    JsonObject jsonObject = new JsonObject();
    // Same shape as getBeaconAuthorization, but the field is named beacon_challenge and the path
    // uses a DeviceId.
    jsonObject.add("beacon_challenge", new JsonPrimitive(base64Challenge));
    api.exchangeChallenges(deviceId.toHexString(), jsonObject, wrap(callback));
  }

  /**
   * Verify that beacon has sent the right challenge response
   */
  public void verifyChallengeResponse(
    DeviceId deviceId,
    String base64cloudChallengeResponse,
    CloudCallback<Void> callback) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("cloud_challenge_response", new JsonPrimitive(base64cloudChallengeResponse));
    api.verifyChallengeResponse(deviceId.toHexString(), jsonObject, wrap(callback));
  }

  /**
   * Confirm to the cloud that beacon has received the new auth key. The result is ignored.
   */
  public void confirmNewAuthKey(MacAddress macAddress) {
    // Both outcomes are ignored and wrap is not used, so a failure is neither reported nor
    // printed.
    api.confirmNewAuthKey(macAddress.toHexString(), new Callback<Object>() {
      @Override
      public void success(Object o, Response response) {
      }

      @Override
      public void failure(RetrofitError error) {
      }
    });
  }

  public void synchronizeDeviceSettings(Device device, CloudCallback<Device> callback) {
    // The body is built as a JSON tree with the shared adapters, so ids, dates and enums inside
    // Device are written in the cloud's format.
    Gson gson = createCommonGsonAdapter();
    api.synchronizeDeviceSettings(device.identifier.toHexString(), gson.toJsonTree(device), wrap(callback));
  }

  public void getDeviceSettings(DeviceId deviceId, CloudCallback<Device> callback) {
    api.getDeviceSettings(deviceId.toHexString(), wrap(callback));
  }

  public void sendEvents(DeviceId deviceId, List<FirmwareErrorReport> events, CloudCallback<Void> callback) {
    Gson gson = createCommonGsonAdapter();
    api.storeErrorReports(deviceId.toHexString(), gson.toJsonTree(events), wrap(callback));
  }

  /**
   * Sends telemetry data async.
   *
   * @param telemetries list of telemetry data.
   */
  public void updateTelemetry(List<Telemetry> telemetries) {
    Gson gson = createCommonGsonAdapter();
    // Fire-and-forget: success does nothing, and a failure only logs a warning after wrap has
    // printed the stack trace.
    api.updateTelemetry(gson.toJsonTree(telemetries), wrap(new CloudCallback<Void>() {
      @Override
      public void success(Void aVoid) {
      }

      @Override
      public void failure(EstimoteCloudException e) {
        L.w("Unable to send telemetry data " + e.getMessage());
      }
    }));
  }

  /**
   * Sends analytics events.
   *
   * @param events   list of analytics events.
   * @param callback result callback.
   */
  public void postAnalyticsEvents(List<Event> events, CloudCallback<Void> callback) {
    Gson gson = createCommonGsonAdapter();
    api.postAnalyticsEvents(gson.toJsonTree(events), wrap(callback));
  }

  public void getAllDeviceIdsThatNeedsUpdate(final CloudCallback<List<DeviceId>> callback) {
    // A raw callback is used so that each returned entry can be reduced to its identifier before
    // the caller sees it.
    api.getDevicesToUpdate(new Callback<List<DeviceToUpdate>>() {
      @Override
      public void success(List<DeviceToUpdate> devices, Response response) {
        // Keeps the server's order; an empty response gives an empty list.
        List<DeviceId> updatedDeviceIds = new ArrayList<DeviceId>(devices.size());
        for (DeviceToUpdate device : devices) {
          updatedDeviceIds.add(device.identifier);
        }
        callback.success(updatedDeviceIds);
      }

      @Override
      public void failure(RetrofitError error) {
        // Creates a fresh wrap around the caller's callback just to reuse its error conversion.
        wrap(callback).failure(error);
      }
    });
  }

  public void createMeshNetwork(List<DeviceId> devices, String networkName, Device.Settings settingsToShare,
                                MeshType meshType, CloudCallback<MeshInfo> callback) {
    Gson gson = createCommonGsonAdapter();
    // Only devices, name, type and settings are set on the MeshInfo; any other fields keep their
    // defaults when serialized.
    MeshInfo meshInfo = new MeshInfo();
    meshInfo.devices = devices;
    meshInfo.name = networkName;
    meshInfo.meshType = meshType;
    meshInfo.settings = settingsToShare;
    api.createNewMeshNetwork(gson.toJsonTree(meshInfo), wrap(callback));
  }

  public void fetchAllMeshNetworks(CloudCallback<List<MeshInfo>> callback) {
    api.meshNetworks(wrap(callback));
  }

  public void fetchMeshNetworkWithId(Integer id, CloudCallback<MeshInfo> callback) {
    api.meshNetworkDetail(id, wrap(callback));
  }

  public void deleteMeshNetwork(String id, CloudCallback<MeshInfo> callback) {
    api.deleteMeshNetwork(id, wrap(callback));
  }

  public void addDevicesToMesh(List<DeviceId> devices, Integer mesh, CloudCallback<MeshResponse> callback) {
    Preconditions.checkNotNull(devices, "Devices list must not be null.");
    // since mesh network API expects a list of devices we have to pack list of devices into MeshInfo object.
    Gson gson = createCommonGsonAdapter();
    MeshInfo meshInfo = new MeshInfo();
    meshInfo.devices = devices;
    api.addDevicesToMesh(gson.toJsonTree(meshInfo), mesh, wrap(callback));
  }

  public void removeDevicesFromMesh(List<DeviceId> devices, Integer mesh, CloudCallback<MeshResponse> callback) {
    Preconditions.checkNotNull(devices, "Devices list must not be null.");
    // since mesh network API expects a list of devices we have to pack list of devices into MeshInfo object.
    Gson gson = createCommonGsonAdapter();
    MeshInfo meshInfo = new MeshInfo();
    meshInfo.devices = devices;
    api.removeDevicesFromMesh(gson.toJsonTree(meshInfo), mesh, wrap(callback));
  }

  public void encryptMeshKey(DeviceId deviceId, String cachedSeed, CloudCallback<MeshKey> callback) {
    Gson gson = createCommonGsonAdapter();
    // The cached seed goes in the key field of a MeshKey body, and the device's hex id is passed
    // with it.
    MeshKey meshKey = new MeshKey();
    meshKey.key = cachedSeed;
    api.encryptMeshKey(gson.toJsonTree(meshKey), deviceId.toHexString(), wrap(callback));
  }

  public void resolveSecureUuid(UUID uuid, int major, int minor, CloudCallback<BeaconInfo> callback) {
    // key format: UUID:major:minor
    StringBuilder builder = new StringBuilder(10 * 3);
    // The UUID is upper-cased and joined with major and minor: a UUID
    // 123e4567-e89b-12d3-a456-426614174000 with major 1 and minor 2 gives
    // "123E4567-E89B-12D3-A456-426614174000:1:2". The capacity given above is only an initial
    // size; the builder grows as needed.
    builder.append(uuid.toString().toUpperCase()).append(":").append(major).append(":").append(minor);
    api.resolveSecureUuid(builder.toString(), wrap(callback));
  }

  private RestAdapter buildRestAdapter(String endpoint,
                                       Gson gson,
                                       String userAgent,
                                       SharedPreferences sharedPreferences) {
    // Adapter used by almost every call: the error handler runs before wrap's failure, so server
    // messages reach callers as EstimoteCloudException.
    return new RestAdapter.Builder().setLogLevel(logLevel())
      .setConverter(new GsonConverter(gson))
      .setRequestInterceptor(createCommonRequestInterceptor(userAgent, sharedPreferences))
      .setErrorHandler(createErrorHandler())
      .setEndpoint(endpoint).build();
  }

  private RestAdapter buildBeaconColorsRestAdapter(String endpoint,
                                                   Gson gson,
                                                   String userAgent,
                                                   SharedPreferences sharedPreferences) {
    // Same setup as buildRestAdapter, plus a fixed pool of five threads that runs this adapter's
    // HTTP requests apart from the main adapter's.
    return new RestAdapter.Builder().setLogLevel(logLevel())
      .setExecutors(Executors.newFixedThreadPool(5), null)
      .setConverter(new GsonConverter(gson))
      .setRequestInterceptor(createCommonRequestInterceptor(userAgent, sharedPreferences))
      .setErrorHandler(createErrorHandler())
      .setEndpoint(endpoint).build();
  }

  private ErrorHandler createErrorHandler() {
    return new ErrorHandler() {
      @Override
      public Throwable handleError(RetrofitError cause) {
        // The response is null for network errors; then the body read below throws and the catch
        // hands back the original error.
        Response response = cause.getResponse();
        // try to get formatted error message
        try {
          // Reads the whole error body as UTF-8 and expects a flat JSON object of string values,
          // such as {"message": "..."}.
          String responseBody = Okio.buffer(Okio.source(response.getBody().in())).readUtf8();
          Type type = new TypeToken<Map<String, String>>() {
          }.getType();
          Map<String, String> errorMap = new Gson().fromJson(responseBody, type);
          // Stays 0 only if there is no response, which the read above already turns into the
          // catch branch.
          int statusCode = 0;
          if (cause.getResponse() != null) {
            statusCode = cause.getResponse().getStatus();
          }
          // Only a body with a message key becomes an EstimoteCloudException; an empty body
          // (fromJson gives null), a body that is not JSON, or one without a message key leaves
          // the original RetrofitError.
          if (errorMap.containsKey("message")) {
            return new EstimoteCloudException(statusCode, errorMap.get("message"));
          } else {
            return cause;
          }
        } catch (Exception ex) {
          return cause;
        }
      }
    };
  }

  /**
   * Public and static so other classes can serialize with the same rules; every call builds a new
   * Gson, and each method here builds its own before serializing a body.
   */
  public static Gson createCommonGsonAdapter() {
    return new GsonBuilder()
      .registerTypeAdapter(MacAddress.class, new GsonTypeAdapters.MacAddressTypeAdapter())
      .registerTypeAdapter(DeviceId.class, new GsonTypeAdapters.DeviceIdTypeAdapter())
      .registerTypeAdapter(BroadcastingScheme.class, new GsonTypeAdapters.BroadcastingSchemeTypeAdapter())
      .registerTypeAdapter(Color.class, new GsonTypeAdapters.ColorTypeAdapter())
      .registerTypeAdapter(BroadcastingPower.class, new GsonTypeAdapters.BroadcastingPowerTypeAdapter())
      .registerTypeAdapter(ConditionalBroadcasting.class, new GsonTypeAdapters.ConditionalBroadcastingTypeAdapter())
      .registerTypeAdapter(NearableType.class, new GsonTypeAdapters.NearableCategoryTypeAdapter())
      .registerTypeAdapter(Date.class, new GsonTypeAdapters.DateTypeAdapter())
      .registerTypeAdapter(EventType.class, new GsonTypeAdapters.AnalyticsEventTypeAdapter())
      .registerTypeAdapter(UUID.class, new GsonTypeAdapters.UuidTypeAdapter())
      .registerTypeAdapter(NearableMode.class, new GsonTypeAdapters.NearableModeTypeAdapter())
      .registerTypeAdapter(NfcRecordType.class, new GsonTypeAdapters.RecordTypeAdapter())
      .registerTypeAdapter(MeshType.class, new GsonTypeAdapters.MeshTypeAdapter())
      .create();
  }

  public static RequestInterceptor createCommonRequestInterceptor(final String userAgent,
                                                                  final SharedPreferences sharedPreferences) {
    return new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {
        // Runs before every request on both adapters, so auth changes from login or logout apply
        // to the next request without rebuilding anything.
        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", userAgent);

        // A stored session cookie wins; app credentials are used only when no cookie exists. The
        // "-" default is never returned, since contains was checked first.
        if (sharedPreferences.contains(AUTH_COOKIE_PREF)) {
          request.addHeader("Cookie", sharedPreferences.getString(AUTH_COOKIE_PREF, "-"));
        } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
          // HTTP Basic auth: "appId:appToken" encoded as UTF-8 then base64, sent as "Basic
          // <base64>".
          String authData = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
          request.addHeader("Authorization", "Basic " + ByteString.encodeUtf8(authData).base64());
        }
      }
    };
  }

  private static RestAdapter.LogLevel logLevel() {
    // Request and response logging is switched off for both adapters.
    return RestAdapter.LogLevel.NONE;
  }

  /**
   * An easy to use wrapper for callbacks.
   *
   * @param cloudCallback The same interface as Callback<T>.
   */
  public static <T> Callback<T> wrap(final CloudCallback<T> cloudCallback) {
    // Success passes the body on and drops the HTTP response, so callers never see headers or
    // status.
    return new Callback<T>() {
      @Override
      public void success(T t, Response response) {
        cloudCallback.success(t);
      }

      @SuppressWarnings("ThrowableResultOfMethodCallIgnored") // we do handle the throwable
      @Override
      public void failure(RetrofitError retrofitError) {
        // Every failure is printed before the caller is told, including the ones the caller
        // handles.
        retrofitError.printStackTrace();
        // When the error handler returned an EstimoteCloudException, Retrofit delivers it as the
        // cause, so the server's status and message reach the caller as is; any other error is
        // wrapped in a new EstimoteCloudException.
        if (retrofitError.getCause() instanceof EstimoteCloudException) {
          cloudCallback.failure((EstimoteCloudException) retrofitError.getCause());
        } else {
          cloudCallback.failure(new EstimoteCloudException(retrofitError));
        }
      }
    };
  }
}
