/*
 * Opens a Bluetooth GATT connection to one beacon by MAC address and authenticates to it without a
 * cloud connection. After connecting, the discovered services are sorted into version, auth, cloud
 * auth and Estimote services, and the software version is read. Cloud or beacon authentication is
 * then chosen from the firmware version, and every available characteristic is read before
 * Callback.onAuthenticated fires. On the version and authentication steps, the first failure
 * triggers a single GATT cache refresh and a later one is reported as an error. The property
 * methods build DeviceProperty objects over the same BlueRock and the Estimote service
 * characteristics, so they are meant to be used after authentication succeeds.
 */
package com.estimote.sdk.connection.internal.ota;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.connection.BeaconAuthentication;
import com.estimote.sdk.connection.MotionState;
import com.estimote.sdk.connection.internal.AuthService;
import com.estimote.sdk.connection.internal.BeaconCloudAuthentication;
import com.estimote.sdk.connection.internal.BeaconPropertyConverters;
import com.estimote.sdk.connection.internal.CloudAuthService;
import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.EstimoteService;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.VersionService;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.BlueRockDevice;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.exception.EstimoteDeviceException;
import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.maven_v3_3_3.ComparableVersion;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects and authenticates to a beacon without using the cloud connection.
 */
public class BeaconNoCloudConnection {

  /**
   * Firmware version at or above which cloud authentication is used. It is compared with the
   * software version minus its leading letter, so "A3.2.0" becomes "3.2.0", which is equal and
   * selects cloud auth.
   */
  private static final ComparableVersion CLOUD_AUTH_VERSION = new ComparableVersion("3.2.0");

  /**
   * All collaborators are created once in the constructor and shared between the property methods
   * and InternalCallback, so every GATT operation goes through this one BlueRock.
   */
  public final BlueRock blueRock;
  public final VersionService versionService;
  public final EstimoteService estimoteService;
  public final BeaconAuthentication authenticator;
  public final BeaconCloudAuthentication cloudAuthenticator;
  public final AuthService authService;
  public final CloudAuthService cloudAuthService;
  /**
   * Receives the outcome of the whole connect, authenticate and read sequence, plus disconnect
   * events.
   */
  public final Callback callback;

  public BeaconNoCloudConnection(Context context,
                                 MacAddress macAddress,
                                 Callback callback) {

    this.callback = callback;

    // These services hold nothing useful until InternalCallback.onConnected passes them the
    // discovered GATT services.
    versionService = new VersionService();
    estimoteService = new EstimoteService();
    authService = new AuthService();
    cloudAuthService = new CloudAuthService();
    // BlueRock reports connection events to InternalCallback, which drives authentication. Both
    // authenticators below are given this same BlueRock, so their reads and writes share the
    // connection.
    blueRock = new BlueRock(
      context, new BlueRockDevice(context, macAddress), new InternalCallback(context));
    authenticator = new BeaconAuthentication(
      blueRock, macAddress, authService, versionService);
    cloudAuthenticator = new BeaconCloudAuthentication(
      blueRock, macAddress, cloudAuthService);
  }

  /**
   * Start authentication process.
   */
  public void authenticate() {
    // Only starts the connection. Authentication follows from InternalCallback.onConnected, and
    // the result arrives through callback.
    blueRock.connect();
  }

  public void close() {
    blueRock.close();
  }

  public boolean isConnected() {
    return blueRock.isConnected();
  }

  public Integer getBatteryPercent() {
    // Returns whatever estimoteService holds from its last update, which readCharacteristics feeds
    // after authentication.
    return estimoteService.getBatteryPercent();
  }

  /**
   * Returns broadcasting power property.
   */
  public DeviceProperty<BroadcastingPower> broadcastingPower() {

    // Each property captures getSoftwareVersion() when it is built, so a property built before the
    // version characteristic is read keeps that earlier value. "A1.9" is the minimum version the
    // property is declared for. Build properties again after onAuthenticated to get current data.
    return DeviceProperty.<BroadcastingPower>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A1.9")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(estimoteService.getCharacteristic(EstimoteUuid.POWER_CHAR))
      .converter(BeaconPropertyConverters.BROADCASTING_POWER)
      .build();
  }

  /**
   * Returns advertising interval property expressed in milliseconds.
   */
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

  public DeviceProperty<Boolean> basicPowerMode() {

    // The basic and smart power modes, conditional broadcasting, broadcasting scheme,
    // accelerometer enable and secure UUID properties all use SERVICE_CONFIGURATION_CHAR. They
    // differ only in converter and minimum version, so writes through any of them go to the same
    // characteristic.
    return DeviceProperty.<Boolean>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
      .converter(BeaconPropertyConverters.BASIC_POWER_MODE)
      .build();
  }

  public DeviceProperty<Boolean> smartPowerMode() {

    return DeviceProperty.<Boolean>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
      .converter(BeaconPropertyConverters.SMART_POWER_MODE)
      .build();
  }

  public DeviceProperty<ConditionalBroadcasting> conditionalBroadcasting() {

    // Requires at least "A3.0.1", later than the power modes ("A2.1") and earlier than the
    // Eddystone and scheme properties ("A3.1").
    return DeviceProperty.<ConditionalBroadcasting>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A3.0.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
      .converter(BeaconPropertyConverters.CONDITIONAL_BROADCASTING)
      .build();
  }

  /**
   * Returns software version.
   */
  public String getSoftwareVersion() {
    return versionService.getSoftwareVersion();
  }

  public String getHardwareVersion() {
    return versionService.getHardwareVersion();
  }

  /**
   * Returns proximity UUID property.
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

    // Uses the same UUID converter as proximityUuid, but reads the motion UUID characteristic
    // instead.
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
   * Returns minor property.
   */
  public DeviceProperty<Integer> minor() {

    // Minor and major share the MAJOR_MINOR converter and differ only in the characteristic they
    // target.
    return DeviceProperty.<Integer>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A1.9")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(estimoteService.getCharacteristic(EstimoteUuid.MINOR_CHAR))
      .converter(BeaconPropertyConverters.MAJOR_MINOR)
      .build();
  }

  /**
   * Returns major property.
   */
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

  /**
   * Returns broadcasting scheme property.
   */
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

  /**
   * Returns eddystone namespace property.
   */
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

  /**
   * Returns eddystone instance property.
   */
  public DeviceProperty<String> eddystoneInstance() {

    return DeviceProperty.<String>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A3.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR))
      .converter(BeaconPropertyConverters.EDDYSTONE_INSTANCE)
      .build();
  }

  /**
   * Returns eddystone url property.
   */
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

  /**
   * Returns temperature reading property.
   */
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
   * Returns temperature calibration property.
   */
  public DeviceProperty<Float> temperatureCalibration() {

    // Shares TEMP_CHAR with temperature(). Only the converter differs, so reading and calibration
    // go through the same characteristic.
    return DeviceProperty.<Float>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A1.9")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.TEMP_CHAR))
      .converter(BeaconPropertyConverters.TEMPERATURE_CALIBRATION)
      .build();
  }

  /**
   * Returns a property for enabling/disabling accelerometer.
   */
  public DeviceProperty<Boolean> accelerometerEnabled() {

    return DeviceProperty.<Boolean>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
      .converter(BeaconPropertyConverters.ACCELEROMETER_ENABLED_CONVERTER)
      .build();
  }

  /**
   * Returns accelerometer state property.
   */
  public DeviceProperty<MotionState> accelerometerState() {

    return DeviceProperty.<MotionState>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.ACCELEROMETER_STATE_CHAR))
      .converter(BeaconPropertyConverters.ACCELEROMETER_STATE_CONVERTER)
      .build();
  }

  /**
   * Returns counter used by accelerometer.
   */
  public DeviceProperty<Long> accelerometerCounter() {

    return DeviceProperty.<Long>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.1")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.ACCELEROMETER_COUNTER_CHAR))
      .converter(BeaconPropertyConverters.ACCELEROMETER_COUNTER_CONVERTER)
      .build();
  }

  /**
   * Returns a property which says if proximity uuid is secure.
   */
  public DeviceProperty<Boolean> secureUuid() {

    return DeviceProperty.<Boolean>newBuilder()
      .blueRock(blueRock)
      .minSupportedAppVersion("A2.2")
      .availableInBootloader(false)
      .currentSoftwareVersion(getSoftwareVersion())
      .characteristic(
        estimoteService.getCharacteristic(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
      .converter(BeaconPropertyConverters.SECURITY_ENABLED_CONVERTER)
      .build();
  }

  /**
   * Returns real id property of the beacon.
   */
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
   * Checks whether software version lacks a dot or does not start with "A" or "B".
   */
  private boolean doesSoftwareVersionLookStrange(String softwareVersion) {
    // A null version throws NullPointerException. For example, "A3.2.0" passes, while "3.2.0" (no
    // letter) and "A320" (no dot) both count as strange. Passing this check guarantees the leading
    // letter that startAuthentication strips with substring(1).
    return softwareVersion.indexOf('.') == -1
           || (!softwareVersion.startsWith("A")
               && !softwareVersion.startsWith("B"));
  }

  /**
   * Used to communicate with BeaconNoCloudConnection.
   */
  public interface Callback {

    /**
     * Called after authentication and after every characteristic read has succeeded. The given
     * BlueRock is ready for further operations.
     */
    void onAuthenticated(BlueRock blueRock);

    /**
     * Carries code -2 for connection, version or authentication failures and -3 for a failed
     * characteristic read. It may be called more than once, because each failed read reports
     * separately.
     */
    void onAuthenticationError(EstimoteDeviceException exception);

    void onDisconnected();
  }

  /**
   * Starts authentication process once the beacon is connected.
   */
  private class InternalCallback implements BlueRock.ConnectionCallback {

    /**
     * Main-thread handler used to post blueRock.refresh(), so the refresh runs after the current
     * GATT callback has returned rather than inside it.
     */
    private final Handler handler;
    /**
     * Set on the first refresh and never cleared here. Each connection object therefore gets at
     * most one refresh, and later failures on those paths become errors.
     */
    private boolean didRefresh = false;

    InternalCallback(Context context) {
      this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public void onConnected(List<BluetoothGattService> services) {

      // All four services must pick their characteristics out of the list before the availability
      // check below and before any authenticator uses them.
      versionService.processGattServices(services);
      authService.processGattServices(services);
      cloudAuthService.processGattServices(services);
      estimoteService.processGattServices(services);

      // Needs the version service plus at least one auth service. Which authenticator actually
      // runs is decided later from the firmware version, not from which service is present.
      if (versionService.isAvailable()
          && (authService.isAvailable() || cloudAuthService.isAvailable())) {

        // start authentication proc.
        blueRock.readCharacteristic(
          versionService.getSoftwareCharacteristic(),
          new BlueRock.OperationCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

              // Stores the version read so that getSoftwareVersion returns it. This must happen
              // before the check on the next line.
              versionService.update(characteristic);

              if (doesSoftwareVersionLookStrange(versionService.getSoftwareVersion())) {
                // The first time, this refreshes the cache. If it happens again after the refresh,
                // it reports error -2 with this reason.
                refreshCharacteristicsOnlyOnce("Software version looks scrambled", null);
              } else {
                startAuthentication();
              }
            }

            @Override
            public void onFailure() {
              refreshCharacteristicsOnlyOnce("Failed to get software version", null);
            }
          });
      } else {
        L.v("Version service or one of auth services are not available. "
            + "Refreshing characteristics");

        refreshCharacteristicsOnlyOnce(
          "Version service or one of auth services are not available",
          null);
      }
    }

    private void startAuthentication() {

      // Drops the leading letter, so "A3.1.2" becomes "3.1.2". That is below CLOUD_AUTH_VERSION,
      // so beacon auth is used.
      ComparableVersion firmwareVersion = new ComparableVersion(
        versionService.getSoftwareVersion().substring(1));

      // A device in bootloader always uses beacon authentication, whatever its version.
      if (!versionService.isBootloader()
          && firmwareVersion.compareTo(CLOUD_AUTH_VERSION) >= 0) {

        L.v("Using cloud authentication");
        cloudAuthenticator.start(new BeaconAuthentication.Callback() {
          @Override
          public void onAuthenticated() {
            // Both authentication paths end in the same characteristic read pass.
            readCharacteristics();
          }

          @Override
          public void onAuthenticationFailed(EstimoteException exception) {
            // The exception is kept as the cause if this failure turns into the final error.
            refreshCharacteristicsOnlyOnce("Failed to authenticate using cloud auth",
                                           exception);
          }
        });
      } else {
        L.v("Using beacon authentication");
        authenticator.start(new BeaconAuthentication.Callback() {
          @Override
          public void onAuthenticated() {
            readCharacteristics();
          }

          @Override
          public void onAuthenticationFailed(EstimoteException exception) {
            refreshCharacteristicsOnlyOnce("Failed to authenticated using beacon auth",
                                           exception);
          }
        });
      }
    }

    private void readCharacteristics() {

      // The list doubles as a set of pending reads. A copy-on-write list lets the success
      // callbacks remove entries while the loop below is still iterating its snapshot, without a
      // ConcurrentModificationException.
      CopyOnWriteArrayList<BluetoothGattCharacteristic> characteristics
        = new CopyOnWriteArrayList<>();
      characteristics.addAll(versionService.getAvailableCharacteristics());

      // In bootloader, only the version characteristics are read.
      if (!versionService.isBootloader()) {
        characteristics.addAll(estimoteService.getAvailableCharacteristics());
      }

      // Reads are issued one after another without waiting for results. Completion is detected in
      // the callbacks, not here.
      for (BluetoothGattCharacteristic characteristic : characteristics) {
        blueRock.readCharacteristic(
          characteristic,
          new BlueRock.OperationCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

              // Counts down the pending reads. For example, with five characteristics,
              // onAuthenticated fires on the fifth successful read.
              characteristics.remove(characteristic);
              // Each result goes to both services, so whichever one owns the characteristic
              // records its value.
              estimoteService.update(characteristic);
              versionService.update(characteristic);

              if (characteristics.isEmpty()) {
                // finished reading
                L.v("Authenticated to beacon");
                callback.onAuthenticated(blueRock);
              }
            }

            @Override
            public void onFailure() {
              // A failed read reports at once with code -3 and no refresh attempt. Reads already
              // issued still complete, and the list never empties, so onAuthenticated does not
              // follow.
              callback.onAuthenticationError(
                new EstimoteDeviceException(
                  -3,
                  "Could read beacon details"));
            }
          });
      }
    }

    /**
     * Refreshes device cache if not already refreshed.
     */
    private void refreshCharacteristicsOnlyOnce(String reason, EstimoteException exception) {

      // Decides whether to refresh the GATT cache or give up with an error.
      L.v("Refreshing characteristics: " + reason);

      if (didRefresh) {
        // Once a refresh has been spent, the failure is reported as code -2, with the
        // authentication exception attached as cause when there is one.
        if (exception != null) {
          callback.onAuthenticationError(
            new EstimoteDeviceException(
              -2,
              reason,
              exception));
        } else {
          callback.onAuthenticationError(
            new EstimoteDeviceException(
              -2,
              reason));
        }
      } else {
        didRefresh = true;
        // Sets the flag before posting, so a second failure arriving before the refresh runs still
        // reports an error instead of refreshing twice.
        handler.post(new Runnable() {
          @Override
          public void run() {
            blueRock.refresh();
          }
        });
      }
    }

    @Override
    public void onConnectionError(GattError gattError, String errorMsg) {
      // Connection errors are reported directly as code -2, without the refresh fallback.
      callback.onAuthenticationError(
        new EstimoteDeviceException(
          -2,
          errorMsg));
    }

    @Override
    public void onDisconnected() {
      callback.onDisconnected();
    }
  }
}
