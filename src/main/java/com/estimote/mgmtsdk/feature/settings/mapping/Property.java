/*
 * Read side of a device setting: a minimum version, an availability flag, a synchronous value and
 * an asynchronous read that reports through Callback.
 */
package com.estimote.mgmtsdk.feature.settings.mapping;

/**
 * Async-able property read/write interface
 *
 */
public interface Property<T> {
  String getMinimumSupportedAppVersion();
  boolean isAvailable();
  T get();
  void getAsync(Callback<T> callback);

  interface Callback<T> {
    void onValueReceived(T value);
    void onFailure();
  }
}
