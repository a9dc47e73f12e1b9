/*
 * Builds signed GET URLs for the remote messaging service and runs each request on a shared thread
 * pool, returning a Play services Task to the caller. Every method follows the same path: read
 * options from the app singleton, take a fresh timestamp, join the path segments with "/", sign
 * that unsigned path with a private key, then form host + endpoint + "/" + path + "/" + signature.
 * Device- and app-level calls sign with the configured private key, while workspace calls sign
 * with that workspace's own key and put its public key in the path. Inside the task the raw
 * response is fetched through Util.httpRequest and either parsed into an entity or scanned for
 * "true". Failures are logged with the full URL and still reach the caller as a failed task.
 */
package com.evvonia.messangi.android.sdk;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.MessangiSimpleResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MessangiAPI {

    private static final String TAG = "MessangiAPI";

    private static final MessangiAPI ourInstance = new MessangiAPI();
    /**
     * Read once at class initialization, so MessangiApp must be initialized before this class is
     * first touched; otherwise getInstance throws and class initialization fails. A later
     * MessangiApp built in the same process replaces MessangiApp's own singleton but not this
     * captured reference.
     */
    private static final MessangiApp app = MessangiApp.getInstance();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent calls never
     * queue behind each other and no network I/O runs on the caller's thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected static MessangiAPI getInstance() {
        return ourInstance;
    }

    private MessangiAPI() {
    }

    /**
     * Example: device "d1", app "app", token "t", public key "pk", timestamp "ts" give the
     * unsigned path "d1/app/t/pk/ts" and the URL host + "androidReg/d1/app/t/pk/ts/" + signature.
     * The host is concatenated with no separator, so it must already end with a slash.
     */
    protected static Task<Boolean> pushRegister(final String token) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        String url_unsigned = instanceId.getDeviceID() + "/" + options.getAppName() + "/" + token + "/" + options.getPublicKey() + "/" + timeStamp;
        // The signature covers exactly the unsigned path, so the segment order here must match
        // what the server rebuilds; reordering or inserting a segment changes the signature.
        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "androidReg" + "/" + url_unsigned + "/" + signature;

        // Tasks.call runs the callable on the pool; any exception thrown by the request or the
        // parse fails the task. The failure listener only logs, so the caller still sees the
        // exception.
        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                MessangiSimpleResponse resp = MessangiSimpleResponse.parse(xmlResponse);
                // The task result is true only when the response parses as a valid simple
                // response.
                return resp.isValid();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail in PushToken Register - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Builds the same path as userRegister with the phone number as the user segment and the
     * validation flag fixed to "true".
     */
    protected static Task<Boolean> phoneRegister(final String phoneNumber) {
        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = instanceId.getDeviceID() + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                phoneNumber + "/" +
                "true" + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "registerUser" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () ->
        {
            String xmlResponse = Util.httpRequest(url);
            MessangiSimpleResponse resp = MessangiSimpleResponse.parse(xmlResponse);
            return resp.isValid();
        })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Fail in Phone Register - FAIL URL:" + url, e);
                });
    }

    /**
     * Path layout: device id / app name / "ANDROID" / user id / "true" or "false" / public key /
     * timestamp, sent to the registerUser endpoint.
     */
    protected static Task<Boolean> userRegister(final String userId, boolean requireValidation) {
        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = instanceId.getDeviceID() + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                userId + "/" +
                (requireValidation ? "true" : "false") + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "registerUser" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () ->
        {
            String xmlResponse = Util.httpRequest(url);
            MessangiSimpleResponse resp = MessangiSimpleResponse.parse(xmlResponse);
            return resp.isValid();
        })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Fail in User Register - FAIL URL:" + url, e);
                });
    }

    /**
     * Unlike the other registration calls, the device id comes from the argument rather than the
     * instance id, and validation is always "false".
     */
    protected static Task<Boolean> autoRegister(String deviceId, final String userId) {
        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = deviceId + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                userId + "/" +
                "false" + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "registerUser" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () ->
        {
            String xmlResponse = Util.httpRequest(url);
            MessangiSimpleResponse resp = MessangiSimpleResponse.parse(xmlResponse);
            return resp.isValid();
        })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Fail in User Register - FAIL URL:" + url, e);
                });
    }

    /**
     * The activation code takes the user segment and there is no flag segment, so this path has
     * six segments against registerUser's seven.
     */
    protected static Task<Boolean> userValidation(final String activationCode) {
        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = instanceId.getDeviceID() + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                activationCode + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "activatePhone" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                MessangiSimpleResponse resp = MessangiSimpleResponse.parse(xmlResponse);
                return resp.isValid();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail in User Validation - FAIL URL:" + url, e);
                    }
                });
    }

    protected static boolean unregisterUser() {
        return true;
    }

    /**
     * No device id here; the third segment is the literal text "userid=" followed by the user id,
     * and that whole text is part of what gets signed.
     */
    protected static Task<List<Workspace>> fetchAvailableWorkspaces() {
        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                "ANDROID" + "/" +
                "userid=" + instanceId.getUserID() + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "getWorkspaces" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<List<Workspace>>() {
            @Override
            public List<Workspace> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // The raw response is parsed into workspaces; a parse exception fails the task.
                return Workspace.parse(xmlResponse);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fetch Available Workspaces - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Same endpoint as fetchAvailableWorkspaces; only the third segment differs, prefixed with
     * "subscribed=true&".
     */
    protected static Task<List<Workspace>> fetchSubscribedWorkspaces() {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                "ANDROID" + "/" +
                "subscribed=true&userid=" + instanceId.getUserID() + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "getWorkspaces" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () ->
        {
            String xmlResponse = Util.httpRequest(url);
            return Workspace.parse(xmlResponse);
        })
                .addOnFailureListener(e -> Log.e(TAG, "Fetch Subscribed Workspaces - FAIL URL:" + url, e));
    }

    /**
     * Signed with the workspace's private key rather than the app's, and the workspace's public
     * key replaces the app public key in the path.
     */
    protected static Task<Boolean> subscribeToWorkspace(final Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                "ANDROID" + "/" +
                instanceId.getUserID() + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "joinWorkspace" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // Any response text containing "true" anywhere yields true; the response is not
                // parsed.
                return xmlResponse.contains("true");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail in Workspace Register - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Identical path and signing to subscribeToWorkspace; only the endpoint name differs.
     */
    protected static Task<Boolean> unsubscribeFromWorkspace(final Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                "ANDROID" + "/" +
                instanceId.getUserID() + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "detachWorkspace" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return xmlResponse.contains("true");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail in Workspace Unregister - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * The path carries no app name or device id: message id / workspace public key / timestamp.
     */
    protected static Task<MessangiNotification> fetchMessage(String message_id, Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = message_id + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "getMessage" + "/" + url_unsigned + "/" + signature;

        // MessangiNotification.parse turns the single-message response into one notification.
        return Tasks.call(executor, new Callable<MessangiNotification>() {
            @Override
            public MessangiNotification call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiNotification.parse(xmlResponse);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail fetch message in Workspace- FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Reports one fixed status, "DELIVERED_TO_DEVICE", placed between the message id and the
     * workspace public key.
     */
    protected static Task<Boolean> notifyDelivered(String messageId, Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = messageId + "/" +
                "DELIVERED_TO_DEVICE" + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "updateMsgStatus" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return xmlResponse.contains("true");
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail in Notify Status Message - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Scoped to this device and app, signed with the configured key; parseMultiple returns every
     * pending notification across workspaces in one list.
     */
    protected static Task<List<MessangiNotification>> fetchPendingMessages() {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = instanceId.getDeviceID() + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                options.getPublicKey() + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        final String url = options.getHost() + "getPendingMessages" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<List<MessangiNotification>>() {
            @Override
            public List<MessangiNotification> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiNotification.parseMultiple(xmlResponse);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, e);
                    }
                });
    }

    /**
     * Path layout: app name / workspace public key / timestamp, signed with the workspace key.
     */
    protected static Task<List<MessangiGeofence>> getGeofences(Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "getGeoFences" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<List<MessangiGeofence>>() {
            @Override
            public List<MessangiGeofence> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiGeofence.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, e);
            }
        });
    }

    /**
     * Same layout and signing as getGeofences; only the endpoint and the parser differ.
     */
    protected static Task<List<MessangiBeacon>> getBeacons(Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        final String url_unsigned = options.getAppName() + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "getBeacons" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<List<MessangiBeacon>>() {
            @Override
            public List<MessangiBeacon> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiBeacon.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, e);
            }
        });
    }

    /**
     * The coordinates go through Java's default double-to-string conversion, so 10.5 becomes
     * "10.5" and 0.00001 becomes "1.0E-5" in the path.
     */
    protected static Task<Boolean> geoFenceEvent(String fence_id, String status, double lat, double lon, String type, Workspace workspace) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The one timestamp value fills both the fourth and the last segment, so the two always
        // match.
        final String url_unsigned = fence_id + "/" +
                instanceId.getDeviceID() + "/" +
                status + "/" +
                timeStamp + "/" +
                lat + "/" +
                lon + "/" +
                type + "/" +
                options.getAppName() + "/" +
                "ANDROID" + "/" +
                workspace.publicKey + "/" +
                timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.privateKey);
        final String url = options.getHost() + "notifyRegionEvent" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, e);
            }
        });

    }
}
