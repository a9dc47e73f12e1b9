/*
 * Keeps this device's identity: a device ID, a user ID, the push token and a user creation time,
 * each mirrored in Preferences. A single instance is made lazily by getInstance. Construction
 * loads stored values first. The instance then retries user auto-registration when the token was
 * accepted but no user is active, and applies any token parked by checkTokenRefresh. Two stored
 * flags drive the flow. "deviceActivated" is set when the server accepts a push token, and
 * "phoneActivated" is set when a user ID is registered or a phone code is validated. Token
 * listeners hear each new or cleared token. Device-ready listeners fire after user registration or
 * validation, or at once when it already holds.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessangiInstanceId {

    private static final String TAG = "MessangiInstanceId";
    private final MessangiApp messangiApp;
    private static MessangiInstanceId self;
    /**
     * Static but assigned in the constructor, so it is only usable after the first getInstance
     * call has built the singleton.
     */
    private static Preferences globalStorage;
    private String pushToken, deviceID, userID;
    private Long creationTime;

    /**
     * Holds a token that arrived before the singleton existed; it is consumed only when the
     * singleton is first created.
     */
    private static String toCheck;
    private List<OnTokenRefreshListener> listeners = new ArrayList<>();
    private List<OnDeviceReady> deviceListeners = new ArrayList<>();

    static void checkTokenRefresh(String toCheck) {
        MessangiInstanceId.toCheck = toCheck;
    }

    private MessangiInstanceId(MessangiApp app) {
        messangiApp = app;
        Context context = app.getApplicationContext();
        globalStorage = Preferences.getInstance(context);
        // An empty stored ID means first run, so a random UUID is made and persisted; later
        // launches reuse it.
        deviceID = globalStorage.getString("deviceId").trim();
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            globalStorage.saveValue("deviceId", deviceID);
        }

        // -1 marks "never registered". The current time is used in memory but is only persisted
        // after a successful registration.
        creationTime = globalStorage.getLong("userCreationTime", -1);
        if (creationTime < 0) creationTime = new Date().getTime();

        pushToken = globalStorage.getString("pushToken").trim();
        // The user ID is loaded only while the phone is activated; otherwise it stays null and
        // getUserID returns an empty string.
        if (globalStorage.getBoolean("phoneActivated", false)) userID = globalStorage.getString("userId").trim();
    }

    public static MessangiInstanceId getInstance() {
        return getInstance(MessangiApp.getInstance());
    }

    @Keep
    public static synchronized MessangiInstanceId getInstance(@NonNull MessangiApp app) {
        if (self == null) {
            self = new MessangiInstanceId(app);

            // Covers a token that was accepted on an earlier run while user registration never
            // succeeded; registration is retried on each process start until it does.
            if (globalStorage.getBoolean("deviceActivated", false) && !globalStorage.getBoolean("phoneActivated", false)) {
                self.autoRegister();
            }

            if (toCheck != null) {
                self.setPushToken(toCheck);
                toCheck = null;
            }
        }

        return self;
    }


    public String getDeviceID() {
        return deviceID;
    }

    public String getUserID() {
        return userID != null && !userID.isEmpty() ? userID : "";
    }

    public String getPushToken() {
        return pushToken;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * A null token clears the stored token and deviceActivated and notifies listeners with null. A
     * token equal to the stored non-empty one does nothing and returns a completed true task. Any
     * other token is sent to the server, and that server task is returned.
     */
    public Task<Boolean> setPushToken(String pushToken) {
        if (pushToken == null) {
            this.pushToken = "";
            globalStorage.saveValue("pushToken", "");
            globalStorage.saveValue("deviceActivated",false);
            for (OnTokenRefreshListener l : listeners) {
                l.onTokenRefresh(null);
            }
        } else {
            if (this.pushToken.isEmpty() || !pushToken.equals(this.pushToken)) {
                return MessangiAPI.pushRegister(pushToken)
                        .addOnSuccessListener(result -> {
                            // On acceptance the token is stored and the device activated, then
                            // auto-registration starts, so a user is created as soon as push is
                            // available. On rejection the stored token and flag are cleared and
                            // listeners get null.
                            if (result) {
                                this.pushToken = pushToken;
                                globalStorage.saveValue("deviceActivated",true);
                                globalStorage.saveValue("pushToken", pushToken);
                                autoRegister();
                                for (OnTokenRefreshListener l : listeners) {
                                    l.onTokenRefresh(pushToken);
                                }
                            } else {
                                MessangiLog.warning(TAG, "Server Fail Registering PushToken");
                                globalStorage.saveValue("deviceActivated",false);
                                globalStorage.saveValue("pushToken", "");
                                for (OnTokenRefreshListener l : listeners) {
                                    l.onTokenRefresh(null);
                                }
                            }
                        })
                        .addOnFailureListener(exception -> MessangiLog.error(TAG, "Fail Registering PushToken", exception));
            }
        }
        // Returned for the null-token and unchanged-token paths, which complete at once.
        return Tasks.forResult(true);
    }

    /**
     * Registers the stored user ID, or a fresh random one when none is stored. A user ID saved
     * while the device was not ready therefore gets registered here. The random ID is persisted
     * only on success, so a failed attempt uses a new one next time. continueWithTask passes the
     * server task through, so callers see the server's result.
     */
    private Task<Boolean> autoRegister() {
        String uId = globalStorage.getString("userId").trim();
        String sUserID = uId.isEmpty() ? UUID.randomUUID().toString() : uId;

        String sDeviceID = globalStorage.getString("deviceId").trim();

        return MessangiAPI.autoRegister(sDeviceID, sUserID)
                .continueWithTask(task1 -> {
                    if (task1.isSuccessful() && task1.getResult()) {
                        creationTime = new Date().getTime();
                        userID = sUserID;
                        globalStorage.saveValue("userId", userID);
                        globalStorage.saveValue("phoneActivated",true);
                        globalStorage.saveValue("userCreationTime", creationTime);
                        for (OnDeviceReady r : deviceListeners) {
                            r.onDeviceReady();
                        }
                    } else {
                        MessangiLog.warning(TAG, "Server Fail registering USER");
                    }
                    return task1;
                })
                .addOnFailureListener(exception -> {
                    MessangiLog.error(TAG, "Fail Registering USER: ", exception);
                });
    }

    /**
     * Three paths. With the device activated and a new or different ID, the ID is registered with
     * the server. Without activation, the ID is stored as pending for autoRegister and
     * phoneActivated is cleared; this returns false. With the device activated and the same ID,
     * only the ready listeners fire.
     */
    private Task<Boolean> setUserId(@NonNull String nUserID) {
        String sUserID = globalStorage.getString("userId").trim();
        boolean deviceReady = globalStorage.getBoolean("deviceActivated",false);

        if (deviceReady && (sUserID.isEmpty() || !nUserID.equals(sUserID))) {
            return MessangiAPI.userRegister(nUserID, false)
                    .continueWithTask(task1 -> {
                        if (task1.isSuccessful() && task1.getResult()) {
                            userID = nUserID;
                            creationTime = new Date().getTime();
                            globalStorage.saveValue("userId", nUserID);
                            globalStorage.saveValue("phoneActivated",true);
                            globalStorage.saveValue("userCreationTime", creationTime);
                            for (OnDeviceReady r : deviceListeners) {
                                r.onDeviceReady();
                            }
                        } else {
                            MessangiLog.warning(TAG, "Server Fail registering USER");
                        }
                        return task1;
                    })
                    .addOnFailureListener(exception -> {
                        MessangiLog.error(TAG, "Fail Registering USER: ", exception);
                    });
        } else {
            if (!deviceReady) {
                MessangiLog.info("Device it's not ready yet, the user registration was delayed");
                userID = null;
                globalStorage.saveValue("userId", nUserID);
                globalStorage.saveValue("phoneActivated",false);
                return Tasks.forResult(false);
            } else {
                for (OnDeviceReady r : deviceListeners) {
                    r.onDeviceReady();
                }
            }
            return Tasks.forResult(true);
        }
    }

    public void updateUserID(String newUserID) {
        // The returned task is dropped, so callers cannot wait for or check the registration.
        setUserId(newUserID);
    }

    public void resetUserId() {
        setUserId(UUID.randomUUID().toString());
    }

    public void addOnTokenRefreshListener(OnTokenRefreshListener listener) {
        listeners.add(listener);
    }

    public void addOnDeviceReadyListener(OnDeviceReady listener) {
        deviceListeners.add(listener);
        // Fires at once when a token exists and a user is active, so a listener added after
        // readiness is still notified.
        if ((!pushToken.isEmpty() && globalStorage.getBoolean("phoneActivated",false))) {
            listener.onDeviceReady();
        }
    }

    /**
     * Step one of phone verification; activatePhone completes it. A number equal to the stored
     * user ID counts as already registered and only fires the ready listeners.
     */
    public Task<Boolean> registerPhone(String mobile) {

        String sUserID = globalStorage.getString("userId").trim();
        if (!sUserID.isEmpty() && mobile.equals(sUserID)) {
            for (OnDeviceReady r : deviceListeners) {
                r.onDeviceReady();
            }
            return Tasks.forResult(true);
        } else {
            return MessangiAPI.phoneRegister(mobile)
                    .continueWithTask(task -> {
                        // isSuccessful reflects task completion, not the returned Boolean, so the
                        // number is parked as tempUserId whenever the call completes.
                        // phoneActivated is cleared until the code is validated.
                        if (task.isSuccessful()) {
                            globalStorage.saveValue("tempUserId", mobile);
                            globalStorage.saveValue("phoneActivated",false);
                        }
                        return task;
                    })
                    .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e));
        }
    }

    public Task<Boolean> activatePhone(String code) {
        // Once activated, no server call is made; listeners fire and true is returned.
        if (!globalStorage.getBoolean("phoneActivated",false)) {

            return MessangiAPI.userValidation(code)
                    .continueWithTask(task -> {
                        // A failed or refused validation is returned as is; the pending number
                        // stays pending.
                        if (!task.isSuccessful() || !task.getResult()) return task;
                        creationTime = new Date().getTime();

                        // Promotes the number parked by registerPhone to the user ID. If none is
                        // parked, the IllegalStateException fails the returned task, and the
                        // failure listener logs it.
                        String newUid = globalStorage.getString("tempUserId");
                        if (newUid != null && !newUid.isEmpty()) {
                            userID = newUid;
                            globalStorage.saveValue("userId", userID);
                            globalStorage.saveValue("phoneActivated",true);
                            globalStorage.saveValue("userCreationTime", creationTime);

                            for (OnDeviceReady r : deviceListeners) {
                                r.onDeviceReady();
                            }
                            return task;
                        } else {
                            throw new IllegalStateException("PhoneNumber lost, try again");
                        }
                    })
                    .addOnFailureListener(e -> MessangiLog.error(e.getLocalizedMessage(), e));
        } else {
            for (OnDeviceReady r : deviceListeners) {
                r.onDeviceReady();
            }
            return Tasks.forResult(true);
        }
    }

    private boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorNotification(context, result);
            }

            return false;
        }

        return true;
    }

    /**
     * A listener to get the regId when it is ready
     */
    public interface OnTokenRefreshListener {
        /**
         * Receives null when the token is cleared or rejected by the server.
         */
        void onTokenRefresh(String regId);
    }

    /**
     * A listener notified when the device is ready
     */
    public interface OnDeviceReady {
        /**
         * May fire more than once for the same state, for example on each repeated registerPhone
         * or activatePhone call once the user is active.
         */
        void onDeviceReady();
    }
}
