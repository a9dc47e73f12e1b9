/*
 * Wraps a failed HTTP call as an unchecked exception that holds the status code and the raw
 * response body, or builds one directly from a code and a message.
 */
package com.estimote.sdk.exception;

import com.estimote.sdk.repackaged.okio_v1_3_0.okio.Okio;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;
import com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.client.Response;

public class EstimoteServerException extends EstimoteException {
  public final int errorCode;
  public final String body;

  public EstimoteServerException(RetrofitError retrofitError) {
    super(retrofitError.getMessage(), retrofitError);
    // With no response, the code falls back to -1 and the body stays null.
    errorCode = retrofitError.getResponse() != null ? retrofitError.getResponse().getStatus() : -1;
    body = bodyAsString(retrofitError.getResponse());
  }

  public EstimoteServerException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
    // For this constructor the body simply repeats the message.
    this.body = message;
  }

  /**
   * Reads the whole body stream as UTF-8. Any exception while reading is caught and yields null,
   * so building the exception does not fail on an unreadable body.
   */
  private static String bodyAsString(Response response) {
    if (response == null) { return null; }
    try {
      return Okio.buffer(Okio.source(response.getBody().in())).readUtf8();
    } catch (Exception e) {
      return null;
    }
  }
}
