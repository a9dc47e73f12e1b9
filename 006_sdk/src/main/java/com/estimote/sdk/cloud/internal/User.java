/*
 * Account email and admin flag, mapped from the JSON keys email and is_admin, which login stores
 * and currentlyLoggedInUser reads back.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class User {

  @SerializedName("email")
  public final String email;

  @SerializedName("is_admin")
  public final boolean isAdmin;

  public User(String email, boolean admin) {
    this.email = email;
    isAdmin = admin;
  }

  @Override public String toString() {
    return "User{" +
        "email='" + email + '\'' +
        ", isAdmin=" + isAdmin +
        '}';
  }
}
