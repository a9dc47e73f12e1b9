package com.estimote.mgmtsdk.connection.api;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Pair;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.api.EstimoteCloud;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconInfoSettings;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.connection.bluerock.BlueRock;
import com.estimote.coresdk.connection.gatt.GattError;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.mgmtsdk.common.exceptions.EstimoteDeviceException;
import com.estimote.mgmtsdk.feature.fu.ota.BeaconNoCloudConnection;
import com.estimote.mgmtsdk.feature.fu.ota.BeaconOta;
import com.estimote.mgmtsdk.feature.settings.api.MotionState;
import com.estimote.mgmtsdk.feature.settings.mapping.Property;

import org.apache.maven.artifact.versioning.ComparableVersion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth LE connection to Estimote Beacon and the Estimote Cloud.
 * Currently supports reading and manipulating advertising and security.
 */
public class BeaconConnection {

  private final Context context;
  private final MacAddress macAddress;
  private final BeaconNoCloudConnection noCloudConnection;

  private final Set<ConnectionCallback> connectionCallbacks;
  private BeaconInfo beaconInfo;

  private boolean disableSavingBeaconSettingsToCloudAfterConnect;

  /**
   * Collects property changes and writes them as one batch: first a single cloud update, then one
   * device write per queued property.
   */
  public class PropertyChanger {
    private List<Pair<CloudBeaconProperty<Object>, Object>> properties = new ArrayList<>();

    public <K> PropertyChanger set(Property<K> property, K newValue) {
      Preconditions.checkArgument(property instanceof CloudBeaconProperty, "Property isn't BeaconConnection's property");
      CloudBeaconProperty<Object> cloudBeaconProperty = (CloudBeaconProperty) property;
      properties.add(Pair.<CloudBeaconProperty<Object>, Object>create(cloudBeaconProperty, newValue));

      return this;
    }

    public void commit(final WriteCallback writeCallback) {
      BeaconInfo.Builder info = new BeaconInfo.Builder();
      BeaconInfoSettings.Builder settings = new BeaconInfoSettings.Builder();

      // Properties are applied in the order they were set. A later value for the same property
      // overwrites the earlier one in the builders, but both are still written to the device
      // afterwards.
      for (Pair<CloudBeaconProperty<Object>, Object> property : properties) {
        // All properties are validated before anything is sent. The first invalid value aborts the
        // whole commit with error -4 and the property's expected format, and nothing reaches the
        // cloud or the device.
        if (property.first.isValid(property.second)) {
          property.first.decorate(info, settings, property.second);
        } else {
          writeCallback.onError(new EstimoteDeviceException(-4, property.first.getExpectedFormat()));
          return;
        }
      }

      // The cloud is updated first and the device is written only after the cloud accepts; a cloud
      // failure therefore leaves the beacon unchanged.
      getInternalEstimoteCloud().updateBeacon(macAddress, info.setSettings(settings.build()).build(), new CloudCallback<BeaconInfo>() {
        @Override public void success(BeaconInfo beaconInfo) {
          BeaconConnection.this.beaconInfo = beaconInfo;

          WriteCallback catchAllCallback = new WriteCallback() {
            // Starts at the number of queued properties; writeCallback.onSuccess fires only once
            // every property has reported success. With no properties queued it fires below.
            int counter = properties.size();
            boolean didSendError;

            @Override public void onSuccess() {
              counter--;
              if (counter == 0) writeCallback.onSuccess();
            }

            @Override public void onError(EstimoteDeviceException exception) {
              // Only the first failure reaches the caller; later property errors are dropped so
              // writeCallback.onError fires at most once per commit.
              if (didSendError == false) {
                didSendError = true;
                writeCallback.onError(exception);
              }
            }
          };

          for (Pair<CloudBeaconProperty<Object>, Object> property : properties) {
            property.first.set(property.second, catchAllCallback);
          }
          if (properties.isEmpty()) writeCallback.onSuccess();
        }

        @Override public void failure(EstimoteCloudException exception) {
          writeCallback.onError(new EstimoteDeviceException(-3, exception));
        }
      });
    }
  }

  /**
   * Constructs a connection object to interact with the beacon.
   * @param context Context
   * @param macAddress MAC address of the beacon
   * @param connectionCallback Callback
   */
  public BeaconConnection(Context context, MacAddress macAddress, ConnectionCallback connectionCallback) {
    this.context = context;
    this.macAddress = macAddress;
    // LinkedHashSet keeps callbacks in the order they were added and ignores the same callback
    // added twice.
    this.connectionCallbacks = new LinkedHashSet<>();
    addConnectionCallback(connectionCallback);

    this.noCloudConnection = createNoCloudConnection(context, macAddress);
  }

  /**
   * Constructs a connection object to interact with the beacon.
   * <p>
   * Until callbacks are added using {@link #addConnectionCallback(ConnectionCallback)}, no
   * callbacks will be called while using this connection. To use connection you must add
   * callbacks and call {@link #authenticate()} method to start it. Callbacks must be added to
   * ensure you are able to handle certain events that this connection may provide.
   * </p>
   * @param context Context
   * @param macAddress MAC address of the beacon
   */
  public BeaconConnection(Context context, MacAddress macAddress) {
    this.context = context;
    this.macAddress = macAddress;
    // This constructor registers no callback, so events are dropped until addConnectionCallback is
    // called.
    this.connectionCallbacks = new LinkedHashSet<>();

    this.noCloudConnection = createNoCloudConnection(context, macAddress);
  }

  /**
   * Adds connection callback to the connection. Callbacks can be added before and after
   * {@link #authenticate()} call. Every callback added to the connection will be called, in the
   * same order as they were added.
   */
  public void addConnectionCallback(ConnectionCallback connectionCallback) {
    connectionCallbacks.add(connectionCallback);
  }

  /**
   * Removes specific callback associated with the connection.
   */
  public void removeConnectionCallback(ConnectionCallback connectionCallback) {
    connectionCallbacks.remove(connectionCallback);
  }

  /**
   * Removes all callbacks regardless of whether or not they have been added.
   */
  public void clearCallbacks() {
    connectionCallbacks.clear();
  }

  /**
   * Starts authentication process. This call is asynchronous: any results or errors will be
   * delivered using {@link ConnectionCallback}.
   */
  public void authenticate() {
    L.d("Verifying ownership of beacon");
    EstimoteCloud.getInstance().fetchBeaconDetails(macAddress, new CloudCallback<BeaconInfo>() {
      @Override
      public void success(BeaconInfo beaconInfo) {
        BeaconConnection.this.beaconInfo = beaconInfo;

        for (ConnectionCallback callback : connectionCallbacks) {
          callback.onAuthorized(beaconInfo);
        }

        // The Bluetooth authentication starts only after cloud ownership has been confirmed and
        // onAuthorized has been delivered to every callback.
        noCloudConnection.authenticate();
      }

      @Override
      public void failure(EstimoteCloudException exception) {
        // HTTP 404 from the cloud maps to error -1; every other server failure maps to -3 and
        // carries the cause.
        if (exception.errorCode == 404) {
          for (ConnectionCallback callback : connectionCallbacks) {
            callback.onAuthenticationError(new EstimoteDeviceException(-1));
          }
        } else {
          for (ConnectionCallback callback : connectionCallbacks) {
            callback.onAuthenticationError(new EstimoteDeviceException(-3, exception));
          }
        }
      }
    });
  }

  /**
   * Closes connection with the beacon.
   */
  public void close() {
    noCloudConnection.close();
  }

  /**
   * If this {@link BeaconConnection} is open.
   *
   * @return boolean
   */
  public boolean isConnected() {
    return noCloudConnection.isConnected();
  }

  public MacAddress getMacAddress() {
    return macAddress;
  }

  public Integer getBatteryPercent() {
    return noCloudConnection.getBatteryPercent();
  }

  public String getSoftwareVersion() {
    return noCloudConnection.getSoftwareVersion();
  }

  public String getHardwareVersion() {
    return noCloudConnection.getHardwareVersion();
  }

  public Property<BroadcastingPower> broadcastingPower() {
    return new CloudBeaconProperty<BroadcastingPower>(noCloudConnection.broadcastingPower()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, BroadcastingPower newValue) {
        settings.setBroadcastingPower(newValue);
      }
    };
  }

  public Property<Integer> advertisingIntervalMillis() {
    return new CloudBeaconProperty<Integer>(noCloudConnection.advertisingIntervalMillis()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Integer newValue) {
        settings.setAdvertisingIntervalMillis(newValue);
      }
    };
  }

  public Property<UUID> proximityUuid() {
    return new CloudBeaconProperty<UUID>(noCloudConnection.proximityUuid()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, UUID newValue) {
        info.setUuid(newValue);

        // If other update values will be unset, add from cached beacon info, as they are mandatory for cloud
        if (info.major == null) info.setMajor(beaconInfo.major);
        if (info.minor == null) info.setMinor(beaconInfo.minor);
      }
    };
  }

  public Property<Integer> major() {
    return new CloudBeaconProperty<Integer>(noCloudConnection.major()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Integer newValue) {
        info.setMajor(newValue);

        // If other update values will be unset, add from cached beacon info, as they are mandatory for cloud
        if (info.uuid == null) info.setUuid(beaconInfo.uuid);
        if (info.minor == null) info.setMinor(beaconInfo.minor);
      }
    };
  }

  public Property<Integer> minor() {
    return new CloudBeaconProperty<Integer>(noCloudConnection.minor()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Integer newValue) {
        info.setMinor(newValue);

        // If other update values will be unset, add from cached beacon info, as they are mandatory for cloud
        if (info.uuid == null) info.setUuid(beaconInfo.uuid);
        if (info.major == null) info.setMajor(beaconInfo.major);
      }
    };

  }

  public Property<Boolean> basicPowerMode() {
    return new CloudBeaconProperty<Boolean>(noCloudConnection.basicPowerMode()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Boolean newValue) {
        settings.setBasicPowerMode(newValue);
      }
    };
  }

  public Property<Boolean> smartPowerMode() {
    return new CloudBeaconProperty<Boolean>(noCloudConnection.smartPowerMode()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Boolean newValue) {
        settings.setSmartPowerMode(newValue);
      }
    };
  }

  public Property<ConditionalBroadcasting> conditionalBroadcasting() {
    return new CloudBeaconProperty<ConditionalBroadcasting>(noCloudConnection.conditionalBroadcasting()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, ConditionalBroadcasting newValue) {
        settings.setConditionalBroadcasting(newValue);
      }
    };
  }

  public Property<Float> temperature() {
    return new CloudBeaconProperty<Float>(noCloudConnection.temperature()) {
      // Temperature is never sent to the cloud, so decorate adds nothing.
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Float newValue) {}

      @Override public void getAsync(final Callback<Float> callback) {
        // The beacon takes a fresh reading only after the trigger characteristic is written; the
        // value is read once that write has succeeded.
        if (isConnected() && noCloudConnection.temperature().isAvailable()) {
          BluetoothGattCharacteristic temperatureReadTriggerCharacteristic = noCloudConnection.estimoteService.getTemperatureReadTriggerCharacteristic();
          noCloudConnection.blueRock.writeCharacteristic(temperatureReadTriggerCharacteristic, new BlueRock.OperationCallback<BluetoothGattCharacteristic>() {
            @Override public void onSuccess(BluetoothGattCharacteristic characteristic) {
              noCloudConnection.temperature().getAsync(callback);
            }

            @Override public void onFailure(GattError gattError, int errorCode) {
              callback.onFailure();
            }
          });
        } else {
          callback.onFailure();
        }
      }
    };
  }

  public Property<Float> temperatureCalibration() {
    return new CloudBeaconProperty<Float>(noCloudConnection.temperatureCalibration()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Float newValue) {}
    };
  }

  public Property<Boolean> motionDetectionEnabled() {
    return new CloudBeaconProperty<Boolean>(noCloudConnection.accelerometerEnabled()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Boolean newValue) {}
    };
  }

  public Property<MotionState> motionState() {
    return new CloudBeaconProperty<MotionState>(noCloudConnection.accelerometerState()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, MotionState newValue) {}
    };
  }

  public Property<Boolean> secureUUID() {
    return new CloudBeaconProperty<Boolean>(noCloudConnection.secureUuid()) {
      @Override public void set(final Boolean newValue, final WriteCallback callback) {
        // An unchanged value needs no write and counts as success.
        if (newValue == get()) {
          callback.onSuccess();
          return;
        }

        getInternalEstimoteCloud().setBeaconSecurity(beaconInfo.macAddress, newValue, new CloudCallback<BeaconSecurity>() {
          @Override public void success(BeaconSecurity beaconSecurity) {
            if (newValue) {
              // Enabling secure UUID needs a non-zero real ID from the cloud. Without one the
              // cloud flag is rolled back before the error is reported.
              if (beaconSecurity.realId == null || beaconSecurity.realId == 0) {

                wrapSecureUUIDRollback(callback).onError(new EstimoteDeviceException(-3, "Missing real ID from Cloud"));
                return;
              }

              // Order matters here: the real ID is written to the device before secure mode is
              // switched on. Each step is wrapped, so a failure turns cloud security back off
              // before the error reaches the caller.
              noCloudConnection.realId().set(beaconSecurity.realId, wrapSecureUUIDRollback(new WriteCallback() {
                @Override public void onSuccess() {
                  noCloudConnection.secureUuid().set(newValue, wrapSecureUUIDRollback(callback));
                }

                @Override public void onError(EstimoteDeviceException exception) {
                  callback.onError(exception);
                }
              }));
            } else {
              // Disabling only writes the device flag; no rollback is attempted if that write
              // fails.
              noCloudConnection.secureUuid().set(newValue, callback);
            }
          }

          @Override public void failure(EstimoteCloudException serverException) {
            callback.onError(new EstimoteDeviceException(-3, serverException.getMessage()));
          }
        });
      }

      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, Boolean newValue) {
        settings.secure = newValue;
      }
    };
  }

  /**
   * Wraps a write callback so that any error first sets cloud security back to false. The original
   * exception is reported whether or not that rollback succeeds.
   */
  private WriteCallback wrapSecureUUIDRollback(final WriteCallback callback) {
    return new WriteCallback() {
      @Override public void onSuccess() {
        callback.onSuccess();
      }

      @Override public void onError(final EstimoteDeviceException exception) {
        // The rollback result is ignored; the caller always sees the original device exception.
        getInternalEstimoteCloud().setBeaconSecurity(beaconInfo.macAddress, false, new CloudCallback<BeaconSecurity>() {
          @Override public void success(BeaconSecurity beaconSecurity) {
            callback.onError(exception);
          }

          @Override public void failure(EstimoteCloudException serverException) {
            callback.onError(exception);
          }
        });
      }
    };
  }

  /**
   * Updates beacon's name in Estimote cloud service
   * @param locationName new location name
   * @param writeCallback bare minimum callback for tracking the write status
   */
  public void writeLocationName(String locationName, final WriteCallback writeCallback) {
    if (isConnected() == false) {
      writeCallback.onError(new EstimoteDeviceException(-3, "Not connected to beacon. Discarding changing location."));
      return;
    }

    // Only the name is sent; the cached beaconInfo is replaced with what the cloud returns. The
    // method refuses to run unless the beacon is connected over Bluetooth.
    getInternalEstimoteCloud().updateBeacon(macAddress, new BeaconInfo.Builder().setName(locationName).build(), new CloudCallback<BeaconInfo>() {
      @Override
      public void success(BeaconInfo beaconInfo) {
        BeaconConnection.this.beaconInfo = beaconInfo;
        writeCallback.onSuccess();
      }

      @Override
      public void failure(EstimoteCloudException exception) {
        L.e("Cloud error", exception);
        writeCallback.onError(new EstimoteDeviceException(-3, exception));
      }
    });
  }

  /**
   * Gets information about most recent firmware of {@link BeaconConnection} from Estimote Cloud
   * @param callback callback with latest firmware
   */
  public void checkFirmwareUpdate(final CheckFirmwareCallback callback) {
    if (!noCloudConnection.isConnected()) {
      callback.onError(new EstimoteDeviceException(-3, "Not connected to beacon. Could not check firmware status."));
      return;
    }

    InternalEstimoteCloud.getInstance().getFirmwareV1(macAddress, new CloudCallback<List<Firmware>>() {
      @Override public void success(List<Firmware> firmwares) {
        Firmware result = findLatestFirmware(firmwares);

        if (result == null) {
          callback.onError(new EstimoteException("Could not find firmware for your beacon"));
          return;
        }

        // substring(1) drops the first character of both version strings before comparing them, so
        // both are assumed to start with a one-character prefix. An empty string would throw here.
        ComparableVersion cloudSoftware = new ComparableVersion(result.software.substring(1));
        ComparableVersion deviceSoftware = new ComparableVersion(getSoftwareVersion().substring(1));

        // A cloud version equal to or older than the device version counts as up to date.
        if (cloudSoftware.compareTo(deviceSoftware) <= 0) {
          callback.onBeaconUpToDate(result);
        } else {
          callback.onBeaconNeedsUpdate(result);
        }
      }

      @Override public void failure(EstimoteCloudException exception) {
        callback.onError(new EstimoteException("Could not check firmware status"));
      }
    });
  }

  public Property<BroadcastingScheme> broadcastingScheme() {
    return new CloudBeaconProperty<BroadcastingScheme>(noCloudConnection.broadcastingScheme()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, BroadcastingScheme newValue) {
        settings.setBroadcastingScheme(newValue);
      }
    };
  }

  public Property<String> eddystoneNamespace() {
    return new CloudBeaconProperty<String>(noCloudConnection.eddystoneNamespace()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, String newValue) {
        settings.setEddystoneNamespace(newValue);
      }
    };
  }

  public Property<String> eddystoneInstance() {
    return new CloudBeaconProperty<String>(noCloudConnection.eddystoneInstance()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, String newValue) {
        settings.setEddystoneInstance(newValue);
      }
    };
  }

  public Property<String> eddystoneUrl() {
    return new CloudBeaconProperty<String>(noCloudConnection.eddystoneUrl()) {
      @Override public void decorate(BeaconInfo.Builder info, BeaconInfoSettings.Builder settings, String newValue) {
        settings.setEddystoneUrl(newValue);
      }
    };
  }

  /**
   * Update beacon firmware
   * @param callback callback with progress information
   */
  public void updateBeacon(final BeaconOta.Callback callback) {
    // The BLE link is closed before the update starts, so the update can use the device.
    close();
    new BeaconOta(context, macAddress, new BeaconOta.Callback() {
      @Override public void onSuccess() {
        callback.onSuccess();
        // Reconnect to the beacon once the update has finished.
        authenticate();
      }

      @Override public void onProgress(float percentage, String message) {
        callback.onProgress(percentage, message);
      }

      @Override public void onFailure(EstimoteException e) {
        callback.onFailure(e);
        // Authentication is restarted after failure as well as after success, so the connection is
        // re-established in both cases.
        authenticate();
      }
    }).start();
  }

  /**
   * Method returns latest firmware that can be selected for update.
   * @param firmwares list of firmwares returned by cloud
   * @return first firmware matching the beacon's hardware version
   */
  private Firmware findLatestFirmware(List<Firmware> firmwares) {
    // Returns the first entry whose hardware matches, so this relies on the cloud listing newer
    // firmware first. It returns null when nothing matches or the list is empty.
    for (Firmware firmware : firmwares) {
      if (!firmware.hardware.equals(getHardwareVersion())) continue;
      return firmware;
    }
    return null;
  }

  /**
   * Method for easy replacement in the testing or for custom use cases.
   */
  protected BeaconNoCloudConnection createNoCloudConnection(Context context, MacAddress macAddress) {
    return new BeaconNoCloudConnection(context, macAddress, new BeaconNoCloudConnection.Callback() {
      @Override
      public void onAuthenticated(BlueRock blueRock) {
        final BeaconInfo updatedInfo = beaconInfoFromCharacteristics();

        // This flag is never set in the shown code, so by default every connection pushes the
        // values read from the device to the cloud before onConnected is reported.
        if (disableSavingBeaconSettingsToCloudAfterConnect) {
          // Do not update beacon value in Estimote Cloud
          for (ConnectionCallback callback : connectionCallbacks) {
            callback.onConnected(updatedInfo);
          }
        } else {
          getInternalEstimoteCloud().updateBeacon(macAddress, updatedInfo, new CloudCallback<BeaconInfo>() {
            @Override
            public void success(BeaconInfo beaconInfo) {
              // onConnected receives the cloud's copy of the beacon info, not updatedInfo. Unlike
              // commit, this path does not store that copy in the cached beaconInfo field.
              for (ConnectionCallback callback : connectionCallbacks) {
                callback.onConnected(beaconInfo);
              }
            }

            @Override
            public void failure(EstimoteCloudException exception) {
              L.e("Cloud error", exception);

              // A cloud failure after a successful Bluetooth authentication is still reported as
              // an authentication error with code -3.
              for (ConnectionCallback callback : connectionCallbacks) {
                callback.onAuthenticationError(new EstimoteDeviceException(-3, exception));
              }
            }
          });
        }
      }

      @Override
      public void onAuthenticationError(EstimoteDeviceException e) {
        for (ConnectionCallback callback : connectionCallbacks) {
          // Device-side authentication failures are wrapped with code -2, which separates them
          // from the cloud errors -1 and -3.
          callback.onAuthenticationError(new EstimoteDeviceException(-2, e));
        }
      }

      @Override
      public void onDisconnected() {
        for (ConnectionCallback callback : connectionCallbacks) {
          callback.onDisconnected();
        }
      }
    });
  }

  /**
   * Method is used for mocking Estimote Cloud calls in testing.
   */
  protected InternalEstimoteCloud getInternalEstimoteCloud() {
    return InternalEstimoteCloud.getInstance();
  }

  private BeaconInfo beaconInfoFromCharacteristics() {
    BeaconInfoSettings.Builder settingsBuilder = new BeaconInfoSettings.Builder()
        .setHardware(getHardwareVersion())
        .setFirmware(getSoftwareVersion());

    BeaconInfo.Builder infoBuilder = new BeaconInfo.Builder();

    // Read power mode & power levels, then save them to cloud database

    if (advertisingIntervalMillis().isAvailable()) {
      settingsBuilder.setAdvertisingIntervalMillis(advertisingIntervalMillis().get());
    }
    if (broadcastingPower().isAvailable()) {
      settingsBuilder.setBroadcastingPower(broadcastingPower().get());
    }
    if (getBatteryPercent() != null) {
      settingsBuilder.setBatteryLevel(getBatteryPercent());
    }
    // An unavailable power mode is reported to the cloud as false rather than left out.
    settingsBuilder.setBasicPowerMode(basicPowerMode().isAvailable() && basicPowerMode().get());
    settingsBuilder.setSmartPowerMode(smartPowerMode().isAvailable() && smartPowerMode().get());

    // Availability of broadcasting power is used to decide whether the scheme and Eddystone values
    // can be read. When it is unavailable, the scheme is reported as ESTIMOTE_DEFAULT.
    if (broadcastingPower().isAvailable()) {
      settingsBuilder.setBroadcastingScheme(broadcastingScheme().get());
      settingsBuilder.setEddystoneInstance(eddystoneInstance().get());
      settingsBuilder.setEddystoneNamespace(eddystoneNamespace().get());
      settingsBuilder.setEddystoneUrl(eddystoneUrl().get());
    } else {
      settingsBuilder.setBroadcastingScheme(BroadcastingScheme.ESTIMOTE_DEFAULT);
    }

    return infoBuilder.setSettings(settingsBuilder.build()).build();
  }

  /**
   * Set callback for motion events which allows to get information when beacon is moved ot stand.
   * Use null for <code>callback</code> to disable listening.
   */
  public void setMotionListener(Property.Callback<MotionState> callback) {
    // Passing null always clears the listener, even when the device is not connected. A non-null
    // callback registers only while connected and when the firmware supports motion state;
    // otherwise onFailure is called.
    if ((isConnected() && noCloudConnection.accelerometerState().isAvailable()) || callback == null) {
      noCloudConnection.accelerometerState().setIndicationListener(callback);
    } else {
      L.w("Callback was not registered because connection is closed or property is not available for this firmware." );
      callback.onFailure();
    }
  }

  public PropertyChanger edit() {
    return new PropertyChanger();
  }

  /**
   * Callback of {@link BeaconConnection}
   */
  public interface ConnectionCallback {

    /**
     * When beacon is authorized, with the latest settings stored
     */
    public void onAuthorized(BeaconInfo beaconInfo);

    /**
     * When beacon is connected, with the latest device and cloud settings stored
     */
    public void onConnected(BeaconInfo beaconInfo);

    /**
     * Callback methods with the exception.
     * @param e exception from the device
     */
    public void onAuthenticationError(EstimoteDeviceException e);

    /**
     * Callback when the device is disconnected. You get no more events after that.
     */
    public void onDisconnected();
  }

  /**
   * A callback for writing to the device.
   */
  public interface WriteCallback {
    public void onSuccess();
    public void onError(EstimoteDeviceException exception);
  }

  public interface CheckFirmwareCallback {
    public void onBeaconUpToDate(Firmware latestFirmware);
    public void onBeaconNeedsUpdate(Firmware latestFirmware);
    public void onError(EstimoteException exception);
  }
}
