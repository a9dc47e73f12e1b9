package com.estimote.sdk.repackaged.retrofit_v1_9_0.retrofit.mime;

import java.io.IOException;
import java.io.InputStream;

/** Binary data with an associated mime type. */
public interface TypedInput {
  /** Returns the mime type. */
  String mimeType();

  /** Length in bytes. */
  long length();

  /** Read bytes as stream. */
  InputStream in() throws IOException;
}
