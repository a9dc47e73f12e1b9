package com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.mime;

import java.io.IOException;
import java.io.OutputStream;

/** Binary data with an associated mime type. */
public interface TypedOutput {
  /** Returns the original filename of the client's file. */
  String fileName();

  /** Returns the mime type. */
  String mimeType();

  /** Length in bytes. */
  long length();

  /** Write bytes to the given {@link java.io.OutputStream}. */
  void writeTo(OutputStream out) throws IOException;
}
