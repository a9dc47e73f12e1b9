/*
 * Chooses how to authenticate with a beacon from its firmware version. It reads the
 * software-version characteristic, then hands the same connection and callback to either a
 * cloud-based or an offline authenticator, which finishes the process and reports through that
 * callback.
 */
package com.estimote.mgmtsdk.connection.protocol.characteristic;

import android.content.Context;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;
import com.estimote.mgmtsdk.feature.settings.mapping.Version;

public class ClassicAuthenticator implements DeviceAuthenticator {

  /**
   * Lowest firmware version that uses cloud authentication; compareTo <= 0 means the beacon's
   * version is at least 3.2.
   */
  private static final Version CLOUD_AUTH_VERSION = new Version(3, 2);
  private Context context;
  private InternalEstimoteCloud cloud;
  private MacAddress macAddress;

  public ClassicAuthenticator(Context context, MacAddress macAddress) {
    this.context = context;
    this.cloud = InternalEstimoteCloud.getInstance();
    this.macAddress = macAddress;
  }

  @Override public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
    L.d("Getting challenge from beacon");
    /* Pick the authentication method based on the firmware version */
    connection.readProperty(
        new PropertyId<>(EstimoteUuid.SOFTWARE_VERSION_CHAR), new Protocol.ReadCallback() {
          @Override
          public void onSuccess(byte[] value) {
            String versionString = new String(value).trim();
            // A version string beginning with "B" marks a bootloader, which always takes the
            // offline path whatever its number.
            boolean bootloader = versionString.startsWith("B");
            Version firmwareVersion = Version.fromString(versionString);
            if (CLOUD_AUTH_VERSION.compareTo(firmwareVersion) <= 0 && !bootloader) {
              new CloudAuthenticator(ClassicAuthenticator.this.macAddress).authenticate(connection, callback);
            } else {
              // Example: firmware "2.9" fails the 3.2 check and has major 2, so the offline
              // authenticator gets the old fixed key, while "3.1" gets the new one.
              new NoCloudAuthenticator(context, macAddress, firmwareVersion.major < 3).authenticate(connection, callback);
            }
          }

          @Override
          public void onFailure(DeviceConnectionException exception) {
            L.w("Cloud auth: could not obtain auth challenge");
            callback.onFailure(exception);
          }
        });
  }
}
