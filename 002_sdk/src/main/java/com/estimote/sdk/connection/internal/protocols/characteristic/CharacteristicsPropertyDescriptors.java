/*
 * Builds a fixed table of property descriptors for beacon settings. Each descriptor ties a setting
 * to a characteristic, to a converter that turns the characteristic's bytes into a value and back,
 * and to the first firmware version that offers it. The table is filled once in a static
 * initializer and exposed as a shared list. The one method supplies the converter for the three
 * broadcasting-scheme entries. Several settings share the service configuration characteristic, so
 * those entries need the previous value, and their converters change only part of the prior bytes.
 */
package com.estimote.sdk.connection.internal.protocols.characteristic;

import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.BasicTypesConverters;
import com.estimote.sdk.connection.internal.BeaconPropertyConverters;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.DeviceProperty;
import com.estimote.sdk.connection.internal.EstimoteUuid;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.protocols.CustomReadHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicsPropertyDescriptors {

  /**
   * Bit positions passed to bitFlipConverter, one per flag setting (0, 10 and 16), so three
   * separate flags can live in the same service configuration characteristic.
   */
  private static final int ACCELEROMETER_ENABLE_BIT = 0;
  private static final int SMART_POWER_MODE_BIT = 10;
  private static final int SECURITY_ENABLE_BIT = 16;

  /**
   * Entries appear in the order added below. The same characteristic can back several entries: the
   * advertising interval characteristic serves four interval settings, and the service
   * configuration characteristic serves seven entries.
   */
  public static final List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

  static {
    // Entries available from firmware 1.9 are the earliest in the table; other entries need 2.0,
    // 2.1, 3.0 or 3.1.
    descriptors.add(PropertyDescriptor.builder(SettingId.APPLICATION_VERSION)
        .propertyId(new PropertyId<>(EstimoteUuid.SOFTWARE_VERSION_CHAR))
        .converter(BasicTypesConverters.VERSION_CONVERTER).availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.HARDWARE_VERSION)
        .propertyId(new PropertyId<>(EstimoteUuid.HARDWARE_VERSION_CHAR))
        .converter(BasicTypesConverters.VERSION_STRING_CONVERTER).availableFrom(new Version(1, 9))
        .build());

    // Temperature readings bypass a plain characteristic read and go through the custom read
    // handler below.
    descriptors.add(PropertyDescriptor.builder(SettingId.TEMPERATURE_VALUE)
        .propertyId(new PropertyId<>(EstimoteUuid.TEMP_CHAR))
        .converter(BeaconPropertyConverters.TEMPERATURE).availableFrom(new Version(1, 9))
        .customReadHandler(new CustomReadHandler<Float>() {
          @Override public void read(final DeviceConnectionInternal connection,
              final PropertyDescriptor<Float> propertyDescriptor,
              final SettingCallback<Float> callback) {
            // Writes the two bytes {-1, -1} (0xFF 0xFF) to the temperature characteristic first.
            // The read starts only from this write's success callback, so when the write fails
            // nothing is read.
            connection.writeProperty(propertyDescriptor.propertyId, new byte[] { -1, -1 },
                new Protocol.WriteCallback() {
                  @Override public void onSuccess() {
                    connection.readProperty(propertyDescriptor.propertyId,
                        new Protocol.ReadCallback() {
                          @Override public void onSuccess(byte[] data) {
                            // The raw bytes pass through the descriptor's own converter, the
                            // temperature converter here, so the caller receives a Float.
                            callback.onSuccess(propertyDescriptor.converter.fromBytes(data));
                          }

                          // A failed read after a successful write is handed to the caller
                          // unchanged.
                          @Override public void onFailure(DeviceConnectionException exception) {
                            callback.onFailure(exception);
                          }
                        });
                  }

                  // A failed write goes straight to the caller's callback, and no read follows.
                  @Override public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                  }
                });
          }
        })
        .build());

    // Shares the temperature characteristic with the entry above but uses the calibration
    // converter and has no custom read handler, so it is read without the preceding write.
    descriptors.add(PropertyDescriptor.builder(SettingId.TEMPERATURE_OFFSET)
        .propertyId(new PropertyId<>(EstimoteUuid.TEMP_CHAR))
        .converter(BeaconPropertyConverters.TEMPERATURE_CALIBRATION)
        .availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_ADVERTISING_INTERVAL)
        .propertyId(new PropertyId<>(EstimoteUuid.ADVERTISING_INTERVAL_CHAR))
        .converter(BeaconPropertyConverters.ADVERTISING_INTERVAL).availableFrom(new Version(1, 9))
        .build());

    // The iBeacon, Eddystone UID and Eddystone URL enable entries all decode the same two bits of
    // the service configuration bytes, so at most one of them reads as true at a time.
    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(getBroadcastingSchemeConverter(BroadcastingScheme.ESTIMOTE_DEFAULT))
        .requiresPreviousValue()
        .availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_TX_POWER)
        .propertyId(new PropertyId<>(EstimoteUuid.POWER_CHAR))
        .converter(BasicTypesConverters.UINT8_CONVERTER).availableFrom(new Version(1, 9)).build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_UUID)
        .propertyId(new PropertyId<>(EstimoteUuid.UUID_NORMAL_CHAR))
        .converter(BeaconPropertyConverters.UUID_CONVERTER).availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_MOTION_UUID)
        .propertyId(new PropertyId<>(EstimoteUuid.UUID_MOTION_CHAR))
        .converter(BeaconPropertyConverters.UUID_CONVERTER).availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_MAJOR)
        .propertyId(new PropertyId<>(EstimoteUuid.MAJOR_CHAR))
        .converter(BeaconPropertyConverters.MAJOR_MINOR).availableFrom(new Version(1, 9)).build());

    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_MINOR)
        .propertyId(new PropertyId<>(EstimoteUuid.MINOR_CHAR))
        .converter(BeaconPropertyConverters.MAJOR_MINOR).availableFrom(new Version(1, 9)).build());

    // Unlike the other flag entries, this one also has a custom write handler; its flag sits at
    // bit 16 and it needs firmware 2.0.
    descriptors.add(PropertyDescriptor.builder(SettingId.IBEACON_SECURE_UUID_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .customWriteHandler(new SecureUUIDWriteHandler()).requiresPreviousValue()
        .converter(BasicTypesConverters.bitFlipConverter(SECURITY_ENABLE_BIT))
        .availableFrom(new Version(2, 0))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(getBroadcastingSchemeConverter(BroadcastingScheme.EDDYSTONE_UID))
        .requiresPreviousValue()
        .availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(getBroadcastingSchemeConverter(BroadcastingScheme.EDDYSTONE_URL))
        .requiresPreviousValue()
        .availableFrom(new Version(3, 1))
        .build());

    // All Eddystone UID, URL and TLM entries start at firmware 3.1.
    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL)
        .propertyId(new PropertyId<>(EstimoteUuid.ADVERTISING_INTERVAL_CHAR))
        .converter(BeaconPropertyConverters.ADVERTISING_INTERVAL).availableFrom(new Version(3, 1))
        .build());

    // The transmit power entries use the power characteristic, the same one as the iBeacon
    // transmit power entry, and read it through a different converter.
    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_TX_POWER)
        .propertyId(new PropertyId<>(EstimoteUuid.POWER_CHAR))
        .converter(BasicTypesConverters.TRANSMIT_POWER).availableFrom(new Version(3, 1)).build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_NAMESPACE_ID)
        .propertyId(new PropertyId<>(EstimoteUuid.EDDYSTONE_UID_NAMESPACE_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_NAMESPACE).availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_INSTANCE_ID)
        .propertyId(new PropertyId<>(EstimoteUuid.EDDYSTONE_UID_INSTANCE_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_INSTANCE).availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_DATA)
        .propertyId(new PropertyId<>(EstimoteUuid.EDDYSTONE_URL_CHAR))
        .converter(BeaconPropertyConverters.EDDYSTONE_URL).availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL)
        .propertyId(new PropertyId<>(EstimoteUuid.ADVERTISING_INTERVAL_CHAR))
        .converter(BeaconPropertyConverters.ADVERTISING_INTERVAL).availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_TX_POWER)
        .propertyId(new PropertyId<>(EstimoteUuid.POWER_CHAR))
        .converter(BasicTypesConverters.TRANSMIT_POWER).availableFrom(new Version(3, 1)).build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
        .propertyId(new PropertyId<>(EstimoteUuid.ADVERTISING_INTERVAL_CHAR))
        .converter(BeaconPropertyConverters.ADVERTISING_INTERVAL).availableFrom(new Version(3, 1))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_TX_POWER)
        .propertyId(new PropertyId<>(EstimoteUuid.POWER_CHAR))
        .converter(BasicTypesConverters.TRANSMIT_POWER).availableFrom(new Version(3, 1))
        .build());

    // Motion state is read from its own accelerometer characteristic as a boolean, while motion
    // detection enable below is the flag at bit 0 of service configuration.
    descriptors.add(PropertyDescriptor.builder(SettingId.MOTION_STATE)
        .propertyId(new PropertyId<>(EstimoteUuid.ACCELEROMETER_STATE_CHAR))
        .converter(BasicTypesConverters.BOOLEAN_CONVERTER).availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.MOTION_DETECTION_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BasicTypesConverters.bitFlipConverter(ACCELEROMETER_ENABLE_BIT))
        .requiresPreviousValue()
        .availableFrom(new Version(1, 9))
        .build());

    descriptors.add(PropertyDescriptor.builder(SettingId.SMART_POWER_MODE_ENABLE)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BasicTypesConverters.bitFlipConverter(SMART_POWER_MODE_BIT))
        .requiresPreviousValue()
        .availableFrom(new Version(2, 1))
        .build());

    // Conditional broadcasting also lives in the service configuration characteristic, so it too
    // needs the previous value before a write.
    descriptors.add(PropertyDescriptor.builder(SettingId.CONDITIONAL_BROADCASTING)
        .propertyId(new PropertyId<>(EstimoteUuid.SERVICE_CONFIGURATION_CHAR))
        .converter(BeaconPropertyConverters.CONDITIONAL_BROADCASTING)
        .requiresPreviousValue()
        .availableFrom(new Version(3, 0))
        .build());

    // Battery voltage is read from its own characteristic and is offered from firmware 2.1.
    descriptors.add(PropertyDescriptor.builder(SettingId.BATTERY_VOLTAGE_VALUE)
        .propertyId(new PropertyId<>(EstimoteUuid.BATTERY_CHAR))
        .converter(BeaconPropertyConverters.BATTERY_CONVERTER).availableFrom(new Version(2, 1))
        .build());
  }

  /**
   * Returns a converter bound to one scheme. fromBytes reports whether the low two bits of byte 3
   * select that scheme. When given true, toBytes sets those bits to the scheme's code and keeps
   * the other six bits of byte 3 and the rest of the array.
   */
  public static final DeviceProperty.Converter<Boolean> getBroadcastingSchemeConverter(
      final BroadcastingScheme scheme) {
    return new DeviceProperty.Converter<Boolean>() {
      @Override public Boolean fromBytes(byte[] bytes) {
        // Both directions index byte 3, so the configuration bytes must hold at least four bytes,
        // or an ArrayIndexOutOfBoundsException is thrown.
        byte packetType = bytes[3];

        // Only the low two bits count. For example, byte 3 = 0x05 masks to 0x01, which is true for
        // the EDDYSTONE_UID converter and false for the other two. The byte is sign-extended to an
        // int, but the mask drops the upper bits.
        switch (packetType & (byte) 0x03) {
          case 0x00:
            return (scheme == BroadcastingScheme.ESTIMOTE_DEFAULT);
          case 0x01:
            return (scheme == BroadcastingScheme.EDDYSTONE_UID);
          case 0x02:
            return (scheme == BroadcastingScheme.EDDYSTONE_URL);
          // Code 0x03 matches no scheme, so every converter made here reports false for it.
          default:
            return false;
        }
      }

      @Override public byte[] toBytes(byte[] prevBytes, Boolean value) {
        // No copy is made: the previous bytes array itself is modified and returned.
        byte[] ret = prevBytes;
        // When value is false the bytes come back unchanged; only enabling a scheme writes
        // anything.
        if (value) {
          // Masking with 0xFC clears the two scheme bits, e.g. 0x13 becomes 0x10; OR-ing 0x02 for
          // EDDYSTONE_URL then gives 0x12.
          ret[3] = (byte) (ret[3] & 0xFC);
          if (scheme == BroadcastingScheme.ESTIMOTE_DEFAULT) {
            // ESTIMOTE_DEFAULT has code 0, so clearing the bits above already selects it, and this
            // OR leaves the byte as it is.
            ret[3] |= 0x00;
          } else if (scheme == BroadcastingScheme.EDDYSTONE_UID) {
            ret[3] |= 0x01;
          } else if (scheme == BroadcastingScheme.EDDYSTONE_URL) {
            ret[3] |= 0x02;
          } else {
            // Reached only for a converter built with a scheme other than these three. By then the
            // two scheme bits of byte 3 have already been cleared in the passed array.
            throw new RuntimeException(
                "Broadcasting Scheme must be ESTIMOTE_DEFAULT, EDDYSTONE_UID or EDDYSTONE_URL");
          }
        }
        return ret;
      }

      @Override public boolean isValid(Boolean value) {
        // toBytes unboxes the value, so null is rejected here; both true and false pass.
        return value != null;
      }

      @Override public String expectFormatMessage() {
        return "Packet type must be one of the enum values: " + "ESTIMOTE_DEFAULT, "
            + "EDDYSTONE_UID, " + "EDDYSTONE_URL";
      }
    };
  }
}
