/*
 * Downloads the rescue and app hex images of one Firmware with OkHttp, starting both requests at
 * once. Each successful body is read whole into a String field. notifySuccess delivers both
 * strings once both fields are set, and notifyFailure reports the first error under didSendError.
 * Callbacks arrive on OkHttp's worker threads, not on the caller's thread.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownloadFirmware {

  private final FirmwaresCallback callback;
  private final OkHttpClient      client;
  private final Firmware          firmware;

  private String                  rescueFirmwareHex;
  private String                  firmwareHex;

  /**
   * Starts false; once set, later download errors are no longer reported.
   */
  private boolean                 didSendError;

  /**
   * Starts false by default; guards notifySuccess so that a success reached from both response
   * callbacks is delivered once.
   */
  private boolean                 didSendSuccess;

  public DownloadFirmware(Firmware firmware, FirmwaresCallback callback) {
    this.firmware = firmware;
    this.callback = callback;
    client = new OkHttpClient();

    // Each of connect, write and read gets its own 30-second limit, so one slow step fails its
    // request with an IOException.
    client.setConnectTimeout(30, TimeUnit.SECONDS);
    client.setWriteTimeout(30, TimeUnit.SECONDS);
    client.setReadTimeout(30, TimeUnit.SECONDS);

    // OkHttp requires HTTP/1.1 in the protocol list; HTTP/2 is used only when the server supports
    // it.
    List<Protocol> protocols = new ArrayList<>();
    protocols.add(Protocol.HTTP_1_1);
    protocols.add(Protocol.HTTP_2);
    client.setProtocols(protocols);

    didSendError = false;
  }

  public void start() {
    // Both requests are built before either is queued, so a bad URL throws here and no download
    // starts.
    Request rescueFirmwareUrl = new Request.Builder().url(firmware.rescueUrl).build();
    Request firmwareUrl = new Request.Builder().url(firmware.url).build();

    client.newCall(rescueFirmwareUrl).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        notifyFailure(e);
      }

      @Override
      public void onResponse(Response response) throws IOException {
        // A non-2xx reply has its body closed to free the connection and is reported with its
        // code, for example "Unexpected response code 404".
        if (!response.isSuccessful()) {
          response.body().close();
          notifyFailure(new IOException("Unexpected response code " + response.code()));
          return;
        }
        // string() reads the whole image into memory; notifySuccess then checks whether the other
        // image has arrived too.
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
          notifyFailure(new IOException("Unexpected response code " + response.code()));
          return;
        }
        firmwareHex = response.body().string();
        notifySuccess();
      }
    });
  }

  /**
   * Only the first failure reaches the callback; the second request's error, if any, is dropped.
   */
  private void notifyFailure(Exception e) {
    if (!didSendError) {
      didSendError = true;
      callback.onFailure(new EstimoteException("Could not download firmware", e));
    }
  }

  /**
   * Sends success only once both hex strings are set, and at most once. After an earlier failure it
   * is not sent.
   */
  private synchronized void notifySuccess() {
    if (!didSendSuccess && rescueFirmwareHex != null && firmwareHex != null) {
      didSendSuccess = true;
      callback.onSuccess(rescueFirmwareHex, firmwareHex);
    }
  }

  public interface FirmwaresCallback {
    void onSuccess(String bootloader, String app);
    void onFailure(EstimoteException e);
  }
}
