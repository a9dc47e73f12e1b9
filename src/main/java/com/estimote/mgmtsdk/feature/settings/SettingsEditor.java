/*
 * Collects setting values and writes them together in one commit.
 */
package com.estimote.mgmtsdk.feature.settings;

public interface SettingsEditor {

  <T> SettingsEditor set(DeviceSetting<T> setting, T value);

  CallbackHandler commit(SettingCallback callback);

}
