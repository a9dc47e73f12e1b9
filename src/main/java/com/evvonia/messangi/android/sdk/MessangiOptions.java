/*
 * Holds the SDK connection settings: app name, API host, public and private keys, and a callback
 * URL. They come from the five-argument constructor, from the Builder, or from Android string
 * resources with fallbacks. Only the callback URL can change after construction. Equality and hash
 * code use only the app name and the two keys.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.res.Resources;

public class MessangiOptions {

  private String appName = null;
  private String host = null;
  private String publicKey = null;
  private String privateKey = null;
  private String callbackUrl = null;

  public MessangiOptions(
      String appName, String host, String publicKey, String privateKey, String callbackUrl) {
    this.appName = appName;
    this.host = host;
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    this.callbackUrl = callbackUrl;
  }

  private MessangiOptions(Builder builder) {
    appName = builder.appName;
    host = builder.host;
    publicKey = builder.publicKey;
    privateKey = builder.privateKey;
    callbackUrl = builder.callbackUrl;
  }

  /**
   * Each messangi_* resource counts as unset when it is empty or equals "dummyValue", and an unset
   * value falls back to another source. The fallback resources for the keys are used as read,
   * without the same check.
   */
  public static MessangiOptions fromResource(Context context) {
    Resources res = context.getResources();

    String host = res.getString(R.string.messangi_host);
    if (host.equals("dummyValue") || host.isEmpty())
      host = "https://api.vendor.example/vendor-staging/rest/message/";

    String publicKey = res.getString(R.string.messangi_public_key);
    if (publicKey.equals("dummyValue") || publicKey.isEmpty())
      publicKey = res.getString(R.string.client_id);

    String privateKey = res.getString(R.string.messangi_private_key);
    if (privateKey.equals("dummyValue") || privateKey.isEmpty())
      privateKey = res.getString(R.string.api_client_private_key);

    String callbackUrl = res.getString(R.string.messangi_callback_url);
    // The callback URL is built from the subscription resources. With subscription_url "X" and
    // subscription_id "42" it becomes "X/internal/messangiCallback/42". If either is unset it is
    // null.
    if (callbackUrl.equals("dummyValue") || callbackUrl.isEmpty()) {
      callbackUrl = res.getString(R.string.subscription_url);
      String wkId = res.getString(R.string.subscription_id);
      if (callbackUrl.equals("dummyValue")
          || callbackUrl.isEmpty()
          || wkId.equals("dummyValue")
          || wkId.isEmpty()) callbackUrl = null;
      else callbackUrl += "/internal/messangiCallback/" + wkId;
    }

    return new MessangiOptions(
        res.getString(R.string.messangi_app_name), host, publicKey, privateKey, callbackUrl);
  }

  public String getAppName() {
    return appName;
  }

  public String getHost() {
    return host;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MessangiOptions that = (MessangiOptions) o;

    // Host and callbackUrl are left out, matching hashCode, so two options differing only in those
    // are equal.
    if (!appName.equals(that.appName)) return false;
    if (!publicKey.equals(that.publicKey)) return false;
    return privateKey.equals(that.privateKey);
  }

  @Override
  public int hashCode() {
    int result = appName.hashCode();
    result = 31 * result + publicKey.hashCode();
    result = 31 * result + privateKey.hashCode();
    return result;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Copies the five option fields, so a builder can change one setting of existing options.
   */
  public static Builder newBuilder(MessangiOptions copy) {
    Builder builder = new Builder();
    builder.appName = copy.getAppName();
    builder.host = copy.getHost();
    builder.publicKey = copy.getPublicKey();
    builder.privateKey = copy.getPrivateKey();
    builder.callbackUrl = copy.getCallbackUrl();
    return builder;
  }

  /**
   * Every field starts null, and build passes the values through without validation.
   */
  public static final class Builder {
    private String gcmApiKey;
    private String gcmProjectId;
    private String appName;
    private String host;
    private String publicKey;
    private String privateKey;
    private String callbackUrl;

    private Builder() {}

    public Builder setGcmApiKey(String gcmApiKey) {
      this.gcmApiKey = gcmApiKey;
      return this;
    }

    public Builder setGcmProjectId(String gcmProjectId) {
      this.gcmProjectId = gcmProjectId;
      return this;
    }

    public Builder setAppName(String appName) {
      this.appName = appName;
      return this;
    }

    public Builder setHost(String host) {
      this.host = host;
      return this;
    }

    public Builder setPublicKey(String publicKey) {
      this.publicKey = publicKey;
      return this;
    }

    public Builder setPrivateKey(String PrivateKey) {
      this.privateKey = PrivateKey;
      return this;
    }

    public Builder setCallbackUrl(String callbackUrl) {
      this.callbackUrl = callbackUrl;
      return this;
    }

    public MessangiOptions build() {
      return new MessangiOptions(this);
    }
  }
}
