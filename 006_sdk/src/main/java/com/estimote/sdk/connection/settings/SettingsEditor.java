/*
 * Chainable, typed setting writes, finished by a commit that takes a callback.
 */
package com.estimote.sdk.connection.settings;

public interface SettingsEditor {

    <T> SettingsEditor set(DeviceSetting<T> deviceSetting, T value);

    CallbackHandler commit(SettingCallback callback);
}
