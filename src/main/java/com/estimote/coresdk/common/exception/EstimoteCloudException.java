/*
 * Turns a failed Retrofit call, or a given status code and body, into an unchecked SDK exception
 * that keeps the HTTP status and the response body text for callers to inspect.
 */
package com.estimote.coresdk.common.exception;

import okio.Okio;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps HTTP response exceptions from Estimote Cloud to EstimoteException
 */
public class EstimoteCloudException extends EstimoteException {

  public final int errorCode;
  public final String body;

  public EstimoteCloudException(RetrofitError retrofitError) {
    super(retrofitError.getMessage(), retrofitError);

    this.errorCode = bodyCode(retrofitError.getResponse());
    this.body = bodyAsString(retrofitError.getResponse());
  }

  /**
   * Here the response body itself also serves as the exception message.
   */
  public EstimoteCloudException(int code, String responseBody) {
    super(responseBody);

    this.errorCode = code;
    this.body = responseBody;
  }

  /**
   * Yields -1 when the error carries no response.
   */
  private static int bodyCode(Response response) {
    return response != null ? response.getStatus() : -1;
  }

  private static String bodyAsString(Response response) {
    if (response == null) {
      return null;
    }
    try {
      // Reads the whole body stream as UTF-8; any failure while reading yields null instead of
      // throwing out of the constructor.
      return Okio.buffer(Okio.source(response.getBody().in())).readUtf8();
    } catch (Exception e) {
      return null;
    }
  }
}
