/*
 * Fetches two firmware images, a rescue image and a main image, as text over HTTP and hands both
 * to a FirmwaresCallback. start() enqueues both requests at once, so their responses arrive on
 * OkHttp background threads in any order. Each successful response stores its body in its own
 * field and then calls notifySuccess, which fires only once both fields are set. Any transport
 * error or non-2xx status goes to notifyFailure, which reports at most once.
 */
package com.estimote.sdk.connection.internal.ota;

import com.estimote.sdk.cloud.model.Firmware;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Callback;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.OkHttpClient;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Protocol;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Request;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Downloads firmware from the network. */
public class DownloadFirmware {

  /**
   * Receives either both image bodies or one wrapped error. If either download fails, its field
   * stays null and onSuccess is never called for this instance.
   */
  public static interface FirmwaresCallback {
    void onSuccess(String rescueFirmwareHex, String firmwareHex);
    void onFailure(EstimoteException exception);
  }

  private final Firmware firmware;
  private final FirmwaresCallback callback;

  private final OkHttpClient client;
  private boolean didSendError;
  private boolean didSendSuccess;

  private String rescueFirmwareHex;
  private String firmwareHex;

  public DownloadFirmware(Firmware firmware, FirmwaresCallback callback) {
    this.firmware = firmware;
    this.callback = callback;
    this.client = new OkHttpClient();

    // Each timeout is 30 seconds, applied separately to connecting, writing and reading for both
    // requests.
    client.setConnectTimeout(30, TimeUnit.SECONDS);
    client.setWriteTimeout(30, TimeUnit.SECONDS);
    client.setReadTimeout(30, TimeUnit.SECONDS);

    // Offers HTTP/2 to the server with HTTP/1.1 still listed, so servers that only speak HTTP/1.1
    // keep working.
    List<Protocol> protocols = new ArrayList<>();
    protocols.add(Protocol.HTTP_1_1);
    protocols.add(Protocol.HTTP_2);
    client.setProtocols(protocols);

    didSendError = false;
  }

  public void start() {
    Request rescueFirmwareUrl = new Request.Builder()
        .url(firmware.rescueUrl)
        .build();
    Request firmwareUrl = new Request.Builder()
        .url(firmware.url)
        .build();
    client.newCall(rescueFirmwareUrl).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        notifyFailure(e);
      }

      @Override
      public void onResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
          // The body is closed unread so the connection is released before the status is reported;
          // for example, a 404 becomes "Unexpected HTTP status 404".
          response.body().close();
          notifyFailure(new IOException("Unexpected HTTP status " + response.code()));
          return;
        }
        rescueFirmwareHex = response.body().string();
        notifySuccess();
      }
    });
    client.newCall(firmwareUrl).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        notifyFailure(e);
      }

      @Override
      public void onResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
          response.body().close();
          notifyFailure(new IOException("Unexpected HTTP status " + response.code()));
          return;
        }
        firmwareHex = response.body().string();
        notifySuccess();
      }
    });
  }

  private void notifyFailure(Exception e) {
    if (!didSendError) {
      didSendError = true;
      callback.onFailure(new EstimoteException("Could not download firmware", e));
    }
  }

  /**
   * Synchronized so the two response threads see each other's field writes. Whichever response
   * arrives second finds both strings non-null, sets didSendSuccess and calls onSuccess a single
   * time.
   */
  private synchronized void notifySuccess() {
    if (!didSendSuccess && rescueFirmwareHex != null && firmwareHex != null) {
      didSendSuccess = true;
      callback.onSuccess(rescueFirmwareHex, firmwareHex);
    }
  }
}
