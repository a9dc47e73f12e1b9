/*
 * Connects to a beacon over Bluetooth GATT, authenticates to it, reads its characteristics and
 * then exposes typed accessors for its settings. authenticate() only opens the connection, and
 * InternalCallback drives the rest in order. It parses the discovered services, reads the software
 * version, picks cloud or beacon authentication from that version, reads every available
 * characteristic, and reports onAuthenticated on the caller's Callback. A failure before
 * authentication finishes triggers one GATT refresh per instance, and a later failure is reported
 * as an error. The accessors build DeviceProperty descriptors over the shared BlueRock and the
 * service objects that those reads fill.
 */
package com.estimote.mgmtsdk.feature.fu.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.bluerock.BlueRockDevice;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import org.apache.maven.artifact.versioning.ComparableVersion;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.connection.protocol.characteristic.AuthService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.CloudAuthService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteService;
import com.estimote.mgmtsdk.connection.protocol.characteristic.EstimoteUuid;
import com.estimote.mgmtsdk.connection.protocol.characteristic.VersionService;
import com.estimote.mgmtsdk.connection.strategy.security.BeaconAuthentication;
import com.estimote.mgmtsdk.connection.strategy.security.BeaconCloudAuthentication;
import com.estimote.mgmtsdk.feature.settings.api.MotionState;
import com.estimote.mgmtsdk.feature.settings.mapping.BeaconPropertyConverters;
import com.estimote.mgmtsdk.feature.settings.mapping.DeviceProperty;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconNoCloudConnection {

  /**
   * Versions at or above 3.2.0, compared after the leading letter is dropped, use cloud
   * authentication in startAuthentication.
   */
  private static final ComparableVersion CLOUD_AUTH_VERSION = new ComparableVersion("3.2.0");

  /**
   * The service objects below are filled from the discovered services in onConnected and from read
   * results in readCharacteristics. The getters and property accessors read from them, so their
   * values reflect the latest completed reads.
   */
  public final BlueRock blueRock;
  public final Callback callback;
  public final VersionService versionService;
  public final EstimoteService estimoteService;
  public final AuthService authService;
  public final BeaconAuthentication authenticator;
  public final CloudAuthService cloudAuthService;
  public final BeaconCloudAuthentication cloudAuthenticator;

  /**
   * Builds every collaborator up front but opens no connection. Both authenticators share this
   * BlueRock and the service objects. The InternalCallback created here receives all connection
   * events for this instance.
   */
  public BeaconNoCloudConnection(Context context, MacAddress beaconAddress, Callback callback) {
    this.callback = callback;
    versionService = new VersionService();
    estimoteService = new EstimoteService();
    authService = new AuthService();
    cloudAuthService = new CloudAuthService();
    BlueRockDevice device = new BlueRockDevice(context, beaconAddress);
    blueRock = new BlueRock(context, device, new InternalCallback(context));
    authenticator = new BeaconAuthentication(blueRock, beaconAddress, authService, versionService);
    cloudAuthenticator = new BeaconCloudAuthentication(blueRock, beaconAddress, cloudAuthService);
  }

  /**
   * Only starts the connection. The outcome arrives later through Callback: onAuthenticated after
   * InternalCallback has finished its whole sequence, or onAuthenticationError.
   */
  public void authenticate() {
    blueRock.connect();
  }

  public void close() {
    blueRock.close();
  }

  public boolean isConnected() {
    return blueRock.isConnected();
  }

  /**
   * Returns what estimoteService holds from its last update. That update happens while
   * readCharacteristics processes read results.
   */
  public Integer getBatteryPercent() {
    return estimoteService.getBatteryPercent();
  }

  /**
   * Each accessor returns a new descriptor that binds one characteristic to a converter. The
   * software version is captured when the accessor is called, so the descriptor carries whatever
   * versionService held at that moment. The minimum version string is passed to the builder
   * alongside that current version.
   */
  public DeviceProperty<BroadcastingPower> broadcastingPower() {
    return DeviceProperty.<BroadcastingPower>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.POWER_CHAR))
        .converter(BeaconPropertyConverters.BROADCASTING_POWER)
        .build();
  }

  public DeviceProperty<Integer> advertisingIntervalMillis() {
    return DeviceProperty.<Integer>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.ADVERTISING_INTERVAL_CHAR))
        .converter(BeaconPropertyConverters.ADVERTISING_INTERVAL)
        .build();
  }

  /**
   * Basic and smart power mode, conditional broadcasting, broadcasting scheme, accelerometer
   * enabled and secure UUID all target the service configuration characteristic. They differ only
   * in converter and minimum version.
   */
  public DeviceProperty<Boolean> basicPowerMode() {
    return DeviceProperty.<Boolean>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.BASIC_POWER_MODE)
        .build();
  }

  public DeviceProperty<Boolean> smartPowerMode() {
    return DeviceProperty.<Boolean>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.SMART_POWER_MODE)
        .build();
  }

  public DeviceProperty<ConditionalBroadcasting> conditionalBroadcasting() {
    return DeviceProperty.<ConditionalBroadcasting>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A3.0.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.CONDITIONAL_BROADCASTING)
        .build();
  }

  /**
   * Both version strings come from versionService, which is updated with the software
   * characteristic in onConnected and with every read result in readCharacteristics.
   */
  public String getSoftwareVersion() {
    return versionService.getSoftwareVersion();
  }

  public String getHardwareVersion() {
    return versionService.getHardwareVersion();
  }

  /**
   * Proximity and motion UUID share one converter and differ only in the characteristic they
   * target.
   */
  public DeviceProperty<UUID> proximityUuid() {
    return DeviceProperty.<UUID>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.UUID_NORMAL_CHAR))
        .converter(BeaconPropertyConverters.UUID_CONVERTER)
        .build();
  }

  public DeviceProperty<UUID> motionUuid() {
    return DeviceProperty.<UUID>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.UUID_MOTION_CHAR))
        .converter(BeaconPropertyConverters.UUID_CONVERTER)
        .build();
  }

  /**
   * Major and minor share one converter and differ only in the characteristic they target.
   */
  public DeviceProperty<Integer> minor() {
    return DeviceProperty.<Integer>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.MINOR_CHAR))
        .converter(BeaconPropertyConverters.MAJOR_MINOR)
        .build();
  }

  public DeviceProperty<Integer> major() {
    return DeviceProperty.<Integer>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.MAJOR_CHAR))
        .converter(BeaconPropertyConverters.MAJOR_MINOR)
        .build();
  }

  public DeviceProperty<BroadcastingScheme> broadcastingScheme() {
    return DeviceProperty.<BroadcastingScheme>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A3.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.BROADCASTING_SCHEME)
        .build();
  }

  public DeviceProperty<String> eddystoneNamespace() {
    return DeviceProperty.<String>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A3.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_NAMESPACE)
        .build();
  }

  public DeviceProperty<String> eddystoneInstance() {
    return DeviceProperty.<String>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A3.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_INSTANCE)
        .build();
  }

  public DeviceProperty<String> eddystoneUrl() {
    return DeviceProperty.<String>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A3.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.EDDYSTONE_URL_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_URL)
        .build();
  }

  public DeviceProperty<Float> temperature() {
    return DeviceProperty.<Float>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.TEMP_CHAR))
        .converter(BeaconPropertyConverters.TEMPERATURE)
        .build();
  }

  /**
   * Shares the temperature characteristic with temperature(), so only the converter separates the
   * calibration value from the reading.
   */
  public DeviceProperty<Float> temperatureCalibration() {
    return DeviceProperty.<Float>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A1.9")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.TEMP_CHAR))
        .converter(BeaconPropertyConverters.TEMPERATURE_CALIBRATION)
        .build();
  }

  public DeviceProperty<Boolean> accelerometerEnabled() {
    return DeviceProperty.<Boolean>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.ACCELEROMETER_ENABLED_CONVERTER)
        .build();
  }

  public DeviceProperty<MotionState> accelerometerState() {
    return DeviceProperty.<MotionState>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.ACCELEROMETER_STATE_CHAR))
        .converter(BeaconPropertyConverters.ACCELEROMETER_STATE_CONVERTER)
        .build();
  }

  public DeviceProperty<Long> accelerometerCounter() {
    return DeviceProperty.<Long>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.1")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.ACCELEROMETER_COUNTER_CHAR))
        .converter(BeaconPropertyConverters.ACCELEROMETER_COUNTER_CONVERTER)
        .build();
  }

  public DeviceProperty<Boolean> secureUuid() {
    return DeviceProperty.<Boolean>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.2")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.SECURITY_ENABLED_CONVERTER)
        .build();
  }

  public DeviceProperty<Integer> realId() {
    return DeviceProperty.<Integer>newBuilder()
        .blueRock(blueRock)
        .minSupportedAppVersion("A2.2")
        .availableInBootloader(false)
        .currentSoftwareVersion(getSoftwareVersion())
        .characteristic(estimoteService.getCharacteristic(EstimoteUuid.REAL_ID))
        .converter(BeaconPropertyConverters.REAL_ID_CONVERTER)
        .build();
  }

  /**
   * Drives the connection sequence as a chain of asynchronous steps: onConnected, then the version
   * read, then startAuthentication, then readCharacteristics. Each step starts the next from its
   * success callback. Failures before authentication completes go through
   * refreshCharacteristicsOnlyOnce.
   */
  private class InternalCallback implements BlueRock.ConnectionCallback {

    private final Handler handler;
    /**
     * Set on the first refresh and never cleared, so each connection object gets at most one
     * refresh before failures are reported.
     */
    private boolean didRefresh = false;

    InternalCallback(Context context) {
      // Uses the main looper, so posted refreshes run on the main thread after the current
      // callback returns.
      handler = new Handler(context.getMainLooper());
    }

    @Override public void onConnected(List<BluetoothGattService> services) {
      // All four services parse the same discovered list. The availability checks below depend on
      // this step having run first.
      versionService.processGattServices(services);
      authService.processGattServices(services);
      cloudAuthService.processGattServices(services);
      estimoteService.processGattServices(services);

      // Continues only when the version service and at least one of the two auth services were
      // found; otherwise it refreshes, or reports an error if a refresh already happened.
      if (versionService.isAvailable() &&
          (authService.isAvailable() || cloudAuthService.isAvailable())) {

        // The software version is read before anything else because startAuthentication needs it
        // to choose an authenticator.
        blueRock.readCharacteristic(versionService.getSoftwareCharacteristic(),
            new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
              @Override public void onSuccess(
                  BluetoothGattCharacteristic characteristic) {
                versionService.update(characteristic);
                // A version such as "A3.2.0" passes this check and authentication starts. A
                // version such as "A4" (no dot) or "3.2.0" (no A or B prefix) triggers a refresh
                // instead.
                if (doesSoftwareVersionLookStrange(versionService.getSoftwareVersion())) {
                  refreshCharacteristicsOnlyOnce("Software version looks scrambled", null);
                } else {
                  startAuthentication();
                }
              }

              @Override public void onFailure(GattError gattError, int errorCode) {
                refreshCharacteristicsOnlyOnce("Failed to get software version", null);
              }
            }
        );

      } else {
        L.v("Version service or one of auth services are not available. Refreshing characteristics");
        refreshCharacteristicsOnlyOnce(
            "Version service or one of auth services are not available", null);
      }
    }

    private void startAuthentication() {
      // substring(1) drops the leading letter, for example "A3.2.0" becomes "3.2.0". That letter
      // is expected to be present because the version has already passed
      // doesSoftwareVersionLookStrange.
      ComparableVersion firmwareVersion =
          new ComparableVersion(versionService.getSoftwareVersion().substring(1));

      // For example, "A3.2.0" gives "3.2.0", which compares equal to CLOUD_AUTH_VERSION and so
      // uses cloud auth. "A3.1.1" compares below it and uses beacon auth, as does any version when
      // versionService reports bootloader.
      if (!versionService.isBootloader() &&
          firmwareVersion.compareTo(CLOUD_AUTH_VERSION) >= 0) {
        L.v("Using cloud authentication");
        cloudAuthenticator.start(new BeaconAuthentication.Callback() {
          @Override public void onAuthenticated() {
            readCharacteristics();
          }

          @Override public void onAuthenticationFailed(EstimoteException e) {
            refreshCharacteristicsOnlyOnce("Failed to authenticate using cloud auth", e);
          }
        });

      } else {
        L.v("Using beacon authentication");
        authenticator.start(new BeaconAuthentication.Callback() {
          @Override public void onAuthenticated() {
            readCharacteristics();
          }

          @Override public void onAuthenticationFailed(EstimoteException e) {
            refreshCharacteristicsOnlyOnce("Failed to authenticated using beacon auth", e);
          }
        });
      }
    }

    private void readCharacteristics() {
      // A copy-on-write list lets read callbacks remove entries while the for loop is still
      // iterating its snapshot, without a ConcurrentModificationException. The list also serves as
      // the count of reads still outstanding.
      final CopyOnWriteArrayList<BluetoothGattCharacteristic> characteristics =
          new CopyOnWriteArrayList<>();

      characteristics.addAll(versionService.getAvailableCharacteristics());

      // In bootloader only the version characteristics are read, matching the accessors, which are
      // all marked as unavailable in bootloader.
      if (!versionService.isBootloader()) {
        characteristics.addAll(estimoteService.getAvailableCharacteristics());
      }

      // Issues every read at once and leaves it to BlueRock to carry them out; completion is
      // tracked only through the shrinking list.
      for (final BluetoothGattCharacteristic characteristic : characteristics) {
        blueRock.readCharacteristic(characteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
          @Override public void onSuccess(BluetoothGattCharacteristic result) {
            // Removes the characteristic returned by the callback, so the list empties only after
            // each issued read has succeeded.
            characteristics.remove(result);

            // Each result is passed to both services, because the list mixes characteristics from
            // both.
            estimoteService.update(result);
            versionService.update(result);

            // Authentication is reported once every characteristic has been read
            if (characteristics.isEmpty()) {
              L.v("Authenticated to beacon");
              callback.onAuthenticated(blueRock);
            }
          }

          @Override public void onFailure(GattError gattError, int errorCode) {
            // Each failed read reports its own error, so several failures produce several
            // callbacks. Code -3 sets read failures apart from the -2 used for connection and
            // authentication failures.
            callback.onAuthenticationError(new EstimoteDeviceException(
                -3,
                "Could read beacon details"));
          }
        });
      }
    }

    // Refreshes the GATT cache on the first failure, reports an error on the next one
    private void refreshCharacteristicsOnlyOnce(String reason, EstimoteException e) {
      L.v("Refreshing characteristics: " + reason);
      // Once a refresh has been spent, the failure goes to the caller with code -2, keeping the
      // cause exception when there is one.
      if (didRefresh) {
        if (e != null) {
          callback.onAuthenticationError(new EstimoteDeviceException(
              -2,
              reason,
              e));
        } else {
          callback.onAuthenticationError(new EstimoteDeviceException(
              -2,
              reason));
        }
      } else {
        didRefresh = true;
        // The refresh is posted rather than called directly, so it runs on the main thread outside
        // the GATT or authentication callback that triggered it.
        handler.post(new Runnable() {
          @Override public void run() {
            blueRock.refresh();
          }
        });
      }
    }

    /**
     * Connection errors skip the refresh path and go straight to the caller.
     */
    @Override public void onConnectionError(GattError gattError, String errorMsg) {
      callback.onAuthenticationError(new EstimoteDeviceException(
          -2,
          errorMsg));
    }

    @Override public void onDisconnected() {
      callback.onDisconnected();
    }
  }

  /**
   * Receives the outcome of authenticate(). onAuthenticated hands over the connected BlueRock only
   * after every characteristic read has succeeded.
   */
  public interface Callback {

    void onAuthenticated(BlueRock blueRock);

    void onAuthenticationError(EstimoteDeviceException error);

    void onDisconnected();
  }

  /**
   * Flags a version with no dot, or one starting with neither A nor B. For example, "A3.1" and
   * "B1.0" pass, while "A31" and "3.1" are flagged.
   */
  private boolean doesSoftwareVersionLookStrange(String softwareVersion) {
    return softwareVersion.indexOf('.') == -1 ||
        (!softwareVersion.startsWith("A") && !softwareVersion.startsWith("B"));
  }
}
