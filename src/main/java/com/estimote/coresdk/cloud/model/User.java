/*
 * Immutable holder of a user's email and admin flag, with Gson names for both fields and a
 * toString that prints both values.
 */
package com.estimote.coresdk.cloud.model;

import com.google.gson.annotations.SerializedName;

public class User {
  @SerializedName("email") public final String email;
  @SerializedName("is_admin") public final boolean isAdmin;

  public User(String email, boolean isAdmin) {
    this.email = email;
    this.isAdmin = isAdmin;
  }

  @Override public String toString() {
    return "User{" +
        "email='" + email + '\'' +
        ", isAdmin=" + isAdmin +
        '}';
  }
}
