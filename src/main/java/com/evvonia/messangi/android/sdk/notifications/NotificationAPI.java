/*
 * Calls the server's message endpoints for one workspace and returns the results as Play Services
 * Tasks. Each request method builds a slash-separated path that ends in a fresh timestamp. It
 * signs that path with Util.generateSignature and a private key, then appends the endpoint name,
 * the path and the signature to the configured host. The HTTP call and XML parsing run on a shared
 * cached thread pool, and any failure is logged with the full URL before the Task fails. Instances
 * are cached per workspace public key.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.MessangiSimpleResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NotificationAPI {

    private static final String TAG = "NotificationAPI";

    /**
     * One instance per workspace public key; getInstances creates it on the first lookup and
     * returns the same object afterwards, so the workspace passed first for a key is the one kept.
     */
    private static Map<String, NotificationAPI> map = new ArrayMap<>();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * Shared by every workspace's instance; a cached pool starts a thread for each concurrent
     * request and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final MessangiApp app;
    private final Workspace workspace;

    public static NotificationAPI getInstances() {
        return NotificationAPI.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static NotificationAPI getInstances(Workspace workspace) {
        NotificationAPI self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new NotificationAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private NotificationAPI(Workspace workspace) {
        // The app is used only for its options: the host, the app name, and the key pair that
        // fetchPendingMessages signs with.
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    /**
     * Metodo usado para obtener los mensajes pendientes del dispositivo
     *
     * @return lista de objetos de tipo MessangiNotification
     */
    protected Task<List<MessangiNotification>> fetchPendingMessages() {
        //appName	STRING	Nombre de la Aplicacion
        //devOs	STRING	sistema operativo , IOS o ANDROID
        //appToken	STRING	Token Publico del Espacio de Trabajo
        //time	DATETIME	Hora del envio
        final MessangiOptions options = app.getOptions();
        // The timestamp is the last signed segment, so each call produces a different path and
        // signature.
        final String timeStamp = Util.generateTimeStamp();
        // Unlike the other requests, this path and its signature use the device ID and the public
        // and private keys from the app options, not from the workspace.
        final String url_unsigned = instanceId.getDeviceID() + "/" + options.getAppName() + "/" + "ANDROID" + "/" + options.getPublicKey() + "/" + timeStamp;
        final String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());
        // The final form is host + "getPendingMessages/" +
        // deviceId/appName/ANDROID/publicKey/timestamp + "/" + signature; the host is concatenated
        // directly, so it has to end with a slash.
        final String url = options.getHost() + "getPendingMessages" + "/" + url_unsigned + "/" + signature;

        // Tasks.call runs the lambda on the pool. An exception from the request or the parse fails
        // the Task and triggers the logging listener, which runs on the main thread because no
        // executor is passed.
        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            // The XML body can hold several messages, and parseMultiple turns them into the list.
            return MessangiNotification.parseMultiple(xmlResponse);
        }).addOnFailureListener(e ->
                MessangiLog.error(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, e));
    }

    /**
     * Metodo usado para obtener un mensaje por su id
     *
     * @return objeto de tipo MessangiNotification
     */
    protected Task<MessangiNotification> fetchMessage(@NonNull String message_id) {
        final MessangiOptions options = app.getOptions();
        final String timeStamp = Util.generateTimeStamp();
        // The path is messageId/publicKey/timestamp, signed with the workspace's own private key.
        final String url_unsigned = message_id + "/" + workspace.getPublicKey() + "/" + timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String url = options.getHost() + "getMessage" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiNotification.parse(xmlResponse);
        }).addOnFailureListener(exception ->
                MessangiLog.error(TAG, "Fail fetch message in Workspace- FAIL URL:" + url, exception));
    }

    /**
     * Metodo usado para notificar que el mensaje fue entregado al dispositivo destino
     *
     * @return true si la respuesta contiene "true"
     */
    protected Task<Boolean> notifyDelivered(String messageId) {
        final MessangiOptions options = app.getOptions();
        final String timeStamp = Util.generateTimeStamp();
        // Example: for message id 42 the signed path is
        // 42/DELIVERED_TO_DEVICE/publicKey/timestamp, sent to the updateMsgStatus endpoint.
        final String url_unsigned = messageId + "/" + "DELIVERED_TO_DEVICE" + "/" + workspace.getPublicKey() + "/" + timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String url = options.getHost() + "updateMsgStatus" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            // A plain substring test on the raw XML: any occurrence of "true" anywhere in the
            // response yields true. A response without it yields false rather than a failed Task.
            return xmlResponse.contains("true");
        }).addOnFailureListener(exception ->
                MessangiLog.error(TAG, "Fail in Notify Status Message - FAIL URL:" + url, exception));
    }

    protected Task<Boolean> updateMessage(@NonNull String message_id, @NonNull String status) {
        final MessangiOptions options = app.getOptions();
        final String timeStamp = Util.generateTimeStamp();
        // The status string goes into the path as given and is not checked here; this endpoint is
        // updateMessageStatus, not the updateMsgStatus used by notifyDelivered.
        final String url_unsigned = message_id + "/" + status + "/" + workspace.getPublicKey() + "/" + timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String url = options.getHost() + "updateMessageStatus" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            // Success is decided by MessangiSimpleResponse's isValid, not by the HTTP call
            // completing.
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception ->
                MessangiLog.error(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception));
    }

    protected Task<Boolean> sendResponse(@NonNull String text) {
        final MessangiOptions options = app.getOptions();
        try {
            // The free text is encoded before it becomes a path segment between slashes.
            text = Util.safeBase64Encode(text);
        } catch (UnsupportedEncodingException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
            // On an encoding error the method returns null instead of a Task, so callers that
            // chain listeners need a null check.
            return null;
        }

        final String timeStamp = Util.generateTimeStamp();
        // The path carries the encoded text, the user ID (not the device ID), the app name, the
        // platform, the workspace public key and the timestamp.
        final String url_unsigned = text + "/" + instanceId.getUserID() + "/" + options.getAppName() + "/" + "ANDROID" + "/" + workspace.getPublicKey() + "/" + timeStamp;
        final String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());
        final String url = options.getHost() + "sendResponse" + "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception ->
                MessangiLog.error(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception));
    }

}
