package com.estimote.mgmtsdk.feature.settings;

/**
 * Interface that help to manage cancellation of async.
 */
public interface CallbackHandler {

  /**
   * Drop all the pending asynchronous call relevant to this setting. This does not affect setting
   * listeners or notifications.
   */
  void drop();

}
