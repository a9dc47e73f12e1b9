/*
 * Builds, once when the class is loaded, a static table of descriptors for the device settings
 * that this packet protocol can read or write. Each entry ties a SettingId to a DevicePropertyIds
 * register, a converter between raw bytes and the setting's value, and the Version passed to
 * availableFrom. Callers take entries from propertyDescriptorList; no method here does lookups.
 * Two entries use custom read and write handlers instead of a single register: conditional
 * broadcasting, which spans the flip-to-sleep and motion-only registers, and NFC data, which is
 * split across four 64-byte record registers. Those handlers drive DeviceConnectionInternal
 * through chained or counting callbacks and report back through the callback handed to them.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.exceptions.UnsupportedSettingException;
import com.estimote.sdk.connection.internal.BasicTypesConverters;
import com.estimote.sdk.connection.internal.BeaconPropertyConverters;
import com.estimote.sdk.connection.internal.DeviceConnectionInternal;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.protocols.CustomReadHandler;
import com.estimote.sdk.connection.internal.protocols.CustomWriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.connection.settings.SettingCallback;
import com.estimote.sdk.connection.settings.Version;
import com.estimote.sdk.nfc.EstimoteNdefMessage;
import com.estimote.sdk.nfc.internal.NfcUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has no constructor logic and no methods of its own; everything it holds is the static list below
 * and the entries the static initializer adds to it.
 */
public class PacketPropertyDescriptors {

  /**
   * Filled once by the static initializer the first time the class is loaded, and entries appear
   * in the order they are added below. Nothing here copies the descriptors, so every reader of the
   * list shares the same PropertyDescriptor objects.
   */
  public static final List<PropertyDescriptor> propertyDescriptorList = new ArrayList<>();

  static {
    // Firmware identification entries, all passed Version(2, 2). Bootloader and application
    // versions go through VERSION_CONVERTER, while the hardware version and both commit hashes are
    // handled as text by STRING_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.BOOTLOADER_VERSION)
            .propertyId(DevicePropertyIds.BOOTLOADER_VERSION)
            .converter(BasicTypesConverters.VERSION_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.APPLICATION_VERSION)
            .propertyId(DevicePropertyIds.APPLICATION_VERSION)
            .converter(BasicTypesConverters.VERSION_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.HARDWARE_VERSION)
            .propertyId(DevicePropertyIds.HARDWARE_VERSION)
            .converter(BasicTypesConverters.STRING_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.BOOTLOADER_GIT_COMMIT_HASH)
            .propertyId(DevicePropertyIds.BOOTLOADER_GIT_COMMIT_HASH)
            .converter(BasicTypesConverters.STRING_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.APPLICATION_GIT_COMMIT_HASH)
            .propertyId(DevicePropertyIds.APPLICATION_GIT_COMMIT_HASH)
            .converter(BasicTypesConverters.STRING_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    // Setting and register names differ here: CONNECTIVITY_TX_POWER and
    // CONNECTIVITY_ADVERTISING_INTERVAL map to the ESTIMOTE_ registers, so searching by the
    // setting name will not turn up the register name.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.CONNECTIVITY_TX_POWER)
            .propertyId(DevicePropertyIds.ESTIMOTE_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.ESTIMOTE_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    // Scheduled advertising is split into an on/off flag and a period, both passed Version(4, 3).
    // The period uses its own SCHEDULED_ADVERTISING_CONVERTER rather than a plain integer
    // converter.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.SCHEDULED_ADVERTISING_ENABLE)
            .propertyId(DevicePropertyIds.SCHEDULED_ADVERTISING_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.SCHEDULED_ADVERTISING_PERIOD)
            .propertyId(DevicePropertyIds.SCHEDULED_ADVERTISING_PERIOD)
            .converter(BasicTypesConverters.SCHEDULED_ADVERTISING_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    // The offset is decoded by BasicTypesConverters.TEMPERATURE_OFFSET, while the temperature
    // reading further down uses BeaconPropertyConverters.TEMPERATURE, so the offset and the
    // reading do not share a converter.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TEMPERATURE_OFFSET)
            .propertyId(DevicePropertyIds.TEMPERATURE_OFFSET)
            .converter(BasicTypesConverters.TEMPERATURE_OFFSET)
            .availableFrom(new Version(2, 2))
            .build());

    // This entry sets no propertyId and no converter. Its value is a composite of two boolean
    // registers, FLIP_TO_SLEEP_ENABLE and MOTION_ONLY_ADVERTISING, so all reads and writes go
    // through the custom handlers below.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.CONDITIONAL_BROADCASTING)
            .customWriteHandler(new CustomWriteHandler<ConditionalBroadcasting>() {
              // Maps the enum to a pair of flags, writes flip-to-sleep first and writes
              // motion-only only after that write succeeds, so success is reported only once every
              // write it attempted has succeeded. Example: FLIP_TO_SLEEP gives flipToSleep=true
              // and motionOnly=false, so byte 1 goes to the flip register and then byte 0 to the
              // motion register.
              @Override public void write(final DeviceConnectionInternal connection,
                  PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor,
                  ConditionalBroadcasting value, final CustomWriteHandlerCallback callback) {

                final boolean flipToSleep;
                final boolean motionOnly;

                // No value sets both flags, which keeps the pair out of the both-true state that
                // the read handler rejects. The default branch treats any other value like OFF.
                switch (value) {
                  case MOTION_ONLY:
                    flipToSleep = false;
                    motionOnly = true;
                    break;
                  case OFF:
                    flipToSleep = false;
                    motionOnly = false;
                    break;
                  case FLIP_TO_SLEEP:
                    flipToSleep = true;
                    motionOnly = false;
                    break;
                  default:
                    flipToSleep = false;
                    motionOnly = false;
                }

                // The availability check comes after the switch but before any write, so an
                // unsupported MOTION_ONLY request fails without touching the device. OFF and
                // FLIP_TO_SLEEP are still accepted without the motion-only setting, since writing
                // the flip-to-sleep register alone sets them.
                if (!connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE) && value == ConditionalBroadcasting.MOTION_ONLY) {
                  callback.onFailure(new UnsupportedSettingException(SettingId.MOTION_ONLY_ADVERTISING_ENABLE));
                  return;
                }

                // The flag is sent as one byte, 1 for true and 0 for false, which matches how the
                // read handler tests data[0] against zero.
                connection.writeProperty(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE, new byte[]{(byte) (flipToSleep ? 1 : 0)}, new Protocol.WriteCallback() {

                  @Override public void onSuccess() {
                    // When the motion-only setting is unavailable the second write is skipped and
                    // success is reported after the first write alone.
                    if (connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)) {
                      connection.writeProperty(DevicePropertyIds.MOTION_ONLY_ADVERTISING, new byte[]{(byte) (motionOnly ? 1 : 0)}, new Protocol.WriteCallback() {
                        @Override public void onSuccess() {
                          callback.onSuccess();
                        }

                        // A failed second write is forwarded unchanged; the flip-to-sleep value
                        // already written stays as written.
                        @Override public void onFailure(DeviceConnectionException exception) {
                          callback.onFailure(exception);
                        }
                      });
                    } else {
                      callback.onSuccess();
                    }
                  }

                  // If the first write fails its exception is forwarded and the motion-only write
                  // is never issued.
                  @Override public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                  }
                });
              }
            })
            .customReadHandler(new CustomReadHandler<ConditionalBroadcasting>() {
              // Reads flip-to-sleep first and, when the motion-only setting is available, nests a
              // second read so both flags are known before the enum is chosen. Only the first byte
              // of each response is examined, and any non-zero byte counts as true.
              @Override public void read(final DeviceConnectionInternal connection,
                  PropertyDescriptor<ConditionalBroadcasting> propertyDescriptor,
                  final SettingCallback<ConditionalBroadcasting> callback) {

                connection.readProperty(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE, new Protocol.ReadCallback() {
                  @Override public void onSuccess(byte[] data) {
                    final boolean flipToSleep = data[0] != 0;

                    if (connection.isSettingAvailable(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)) {
                      connection.readProperty(DevicePropertyIds.MOTION_ONLY_ADVERTISING, new Protocol.ReadCallback() {
                        @Override public void onSuccess(byte[] data) {
                          boolean motionOnly = data[0] != 0;

                          // Decoding table: (true, false) gives FLIP_TO_SLEEP, (false, true) gives
                          // MOTION_ONLY and (false, false) gives OFF. (true, true) has no enum
                          // value and is reported as a failure instead of picking one of them.
                          if (flipToSleep && !motionOnly) {
                            callback.onSuccess(ConditionalBroadcasting.FLIP_TO_SLEEP);
                          } else if (!flipToSleep && motionOnly) {
                            callback.onSuccess(ConditionalBroadcasting.MOTION_ONLY);
                          } else if (!flipToSleep && !motionOnly) {
                            callback.onSuccess(ConditionalBroadcasting.OFF);
                          } else {
                            callback.onFailure(new DeviceConnectionException("Flip-to-Sleep and Motion-Only-Advertising cannot be both enabled"));
                          }
                        }

                        @Override public void onFailure(DeviceConnectionException exception) {
                          callback.onFailure(exception);
                        }
                      });
                    } else {
                      // Without the motion-only setting only two states can be told apart, so a
                      // first byte of 0 reads as OFF and any non-zero byte as FLIP_TO_SLEEP.
                      if (flipToSleep) {
                        callback.onSuccess(ConditionalBroadcasting.FLIP_TO_SLEEP);
                      } else {
                        callback.onSuccess(ConditionalBroadcasting.OFF);
                      }
                    }
                  }

                  // A failed first read is forwarded unchanged and the motion-only register is
                  // never read.
                  @Override public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                  }
                });
              }
            })
            .availableFrom(new Version(2, 2))
            .build());

    // Flip-to-sleep and motion-only are also exposed as plain boolean settings on the same
    // registers the conditional broadcasting handlers use. Enabling both directly produces the
    // pair that the composite read reports as a failure.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.FLIP_TO_SLEEP_ENABLE)
            .propertyId(DevicePropertyIds.FLIP_TO_SLEEP_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    // The conditional broadcasting handlers call isSettingAvailable with this SettingId to choose
    // between their one-register and two-register paths, so this entry affects them as well as
    // direct reads and writes.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.MOTION_ONLY_ADVERTISING_ENABLE)
            .propertyId(DevicePropertyIds.MOTION_ONLY_ADVERTISING)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 4))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.SMART_POWER_MODE_ENABLE)
            .propertyId(DevicePropertyIds.SMART_POWER_MODE_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    // Battery voltage and percentage are separate registers with their own
    // BeaconPropertyConverters. Voltage is passed Version(2, 2), while percentage is passed
    // Version(4, 5).
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.BATTERY_VOLTAGE_VALUE)
            .propertyId(DevicePropertyIds.BATTERY_VOLTAGE_VALUE)
            .converter(BeaconPropertyConverters.BATTERY_VOLTAGE_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.BATTERY_PERCENTAGE_VALUE)
            .propertyId(DevicePropertyIds.BATTERY_PERCENTAGE_VALUE)
            .converter(BeaconPropertyConverters.BATTERY_PERCENTAGE_CONVERTER)
            .availableFrom(new Version(4, 5))
            .build());

    // Passed Version(1, 9), earlier than the Version(2, 2) given to the temperature offset above.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TEMPERATURE_VALUE)
            .propertyId(DevicePropertyIds.TEMPERATURE_VALUE)
            .converter(BeaconPropertyConverters.TEMPERATURE)
            .availableFrom(new Version(1, 9))
            .build());

    // The ambient light reading and the dark-to-sleep threshold use distinct converters,
    // AMBIENT_LIGHT and AMBIENT_LIGHT_THRESHOLD.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.AMBIENT_LIGHT_VALUE)
            .propertyId(DevicePropertyIds.AMBIENT_LIGHT_VALUE)
            .converter(BasicTypesConverters.AMBIENT_LIGHT)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.DARK_TO_SLEEP_ENABLE)
            .propertyId(DevicePropertyIds.DARK_TO_SLEEP_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.DARK_TO_SLEEP_THRESHOLD)
            .propertyId(DevicePropertyIds.DARK_TO_SLEEP_THRESHOLD)
            .converter(BasicTypesConverters.AMBIENT_LIGHT_THRESHOLD)
            .availableFrom(new Version(4, 1))
            .build());

    // Motion detection enable and the motion state are both booleans passed Version(2, 1).
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.MOTION_DETECTION_ENABLE)
            .propertyId(DevicePropertyIds.MOTION_DETECTION_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(2, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.MOTION_STATE)
            .propertyId(DevicePropertyIds.MOTION_STATE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(2, 1))
            .build());

    // Uptime goes through UINT32_CONVERTER. UTC_TIME below maps to the differently named
    // UTC_TIME_IN_SECONDS register through its own UTC_TIME_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.UPTIME_IN_SECONDS)
            .propertyId(DevicePropertyIds.UPTIME_IN_SECONDS)
            .converter(BasicTypesConverters.UINT32_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.UTC_TIME)
            .propertyId(DevicePropertyIds.UTC_TIME_IN_SECONDS)
            .converter(BasicTypesConverters.UTC_TIME_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    // Config entries for pins numbered 0 to 3 share GPIO_CONFIG and map to ESTIGPIO_ registers.
    // Each pin needs its own SettingId and DevicePropertyIds pair.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_NUMBER_0_CONFIG)
            .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_0_CONFIG)
            .converter(BasicTypesConverters.GPIO_CONFIG)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_NUMBER_1_CONFIG)
            .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_1_CONFIG)
            .converter(BasicTypesConverters.GPIO_CONFIG)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_NUMBER_2_CONFIG)
            .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_2_CONFIG)
            .converter(BasicTypesConverters.GPIO_CONFIG)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_NUMBER_3_CONFIG)
            .propertyId(DevicePropertyIds.ESTIGPIO_NUMBER_3_CONFIG)
            .converter(BasicTypesConverters.GPIO_CONFIG)
            .availableFrom(new Version(4, 2))
            .build());

    // Port data and interrupt enable have one entry each through BYTE_CONVERTER, rather than one
    // entry per pin like the config entries above.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_PORT_DATA)
            .propertyId(DevicePropertyIds.ESTIGPIO_PORT_DATA)
            .converter(BasicTypesConverters.BYTE_CONVERTER)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GPIO_INTERRUPT_ENABLE)
            .propertyId(DevicePropertyIds.ESTIGPIO_INTERRUPT_ENABLE)
            .converter(BasicTypesConverters.BYTE_CONVERTER)
            .availableFrom(new Version(4, 2))
            .build());

    // Generic advertiser instances 0, 1 and 2 each get the same four entries: enable, TX power,
    // interval and raw advertising data through DATA_CONVERTER, all passed Version(4, 1). The
    // three blocks mirror each other and should change together.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ENABLE)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA)
            .converter(BasicTypesConverters.DATA_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ENABLE)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA)
            .converter(BasicTypesConverters.DATA_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ENABLE)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA)
            .propertyId(DevicePropertyIds.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA)
            .converter(BasicTypesConverters.DATA_CONVERTER)
            .availableFrom(new Version(4, 1))
            .build());

    // In the Eddystone UID, URL and TLM groups every entry is passed Version(3, 1) except the TX
    // power entries, which are passed Version(4, 4).
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_MAC)
            .propertyId(DevicePropertyIds.EDDYSTONE_MAC)
            .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ENABLE)
            .propertyId(DevicePropertyIds.EDDYSTONE_UID_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.EDDYSTONE_UID_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_TX_POWER)
            .propertyId(DevicePropertyIds.EDDYSTONE_UID_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 4))
            .build());

    // Namespace and instance IDs use Eddystone-specific converters from BeaconPropertyConverters
    // rather than the basic byte converters.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_NAMESPACE_ID)
            .propertyId(DevicePropertyIds.EDDYSTONE_UID_NAMESPACE_ID)
            .converter(BeaconPropertyConverters.EDDYSTONE_NAMESPACE)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_UID_INSTANCE_ID)
            .propertyId(DevicePropertyIds.EDDYSTONE_UID_INSTANCE_ID)
            .converter(BeaconPropertyConverters.EDDYSTONE_INSTANCE)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ENABLE)
            .propertyId(DevicePropertyIds.EDDYSTONE_URL_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.EDDYSTONE_URL_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_TX_POWER)
            .propertyId(DevicePropertyIds.EDDYSTONE_URL_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 4))
            .build());

    // URL data goes through BeaconPropertyConverters.EDDYSTONE_URL, unlike the enable, interval
    // and power entries of the same group.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_URL_DATA)
            .propertyId(DevicePropertyIds.EDDYSTONE_URL_DATA)
            .converter(BeaconPropertyConverters.EDDYSTONE_URL)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_ENABLE)
            .propertyId(DevicePropertyIds.EDDYSTONE_TLM_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.EDDYSTONE_TLM_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(3, 1))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_TLM_TX_POWER)
            .propertyId(DevicePropertyIds.EDDYSTONE_TLM_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 4))
            .build());

    // The EID group is passed Version(4, 3) except its TX power, which is passed Version(4, 4).
    // ROTATION_PERIOD is also used by the iBeacon secure UUID rotation scaler below.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ENABLE)
            .propertyId(DevicePropertyIds.EDDYSTONE_EID_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.EDDYSTONE_EID_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    // The identity key has its own IDENTITY_KEY_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_IDENTITY_KEY)
            .propertyId(DevicePropertyIds.EDDYSTONE_EID_IDENTITY_KEY)
            .converter(BasicTypesConverters.IDENTITY_KEY_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER)
            .propertyId(DevicePropertyIds.EDDYSTONE_EID_ROTATION_PERIOD_SCALER)
            .converter(BasicTypesConverters.ROTATION_PERIOD)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_EID_TX_POWER)
            .propertyId(DevicePropertyIds.EDDYSTONE_EID_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 4))
            .build());

    // The iBeacon entries are all passed Version(1, 9) except the secure UUID rotation scaler,
    // which is passed Version(4, 2). UUID and motion UUID share UUID_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_MAC)
            .propertyId(DevicePropertyIds.IBEACON_MAC)
            .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_TX_POWER)
            .propertyId(DevicePropertyIds.IBEACON_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_ENABLE)
            .propertyId(DevicePropertyIds.IBEACON_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.IBEACON_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_UUID)
            .propertyId(DevicePropertyIds.IBEACON_UUID)
            .converter(BasicTypesConverters.UUID_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_MOTION_UUID)
            .propertyId(DevicePropertyIds.IBEACON_MOTION_UUID)
            .converter(BasicTypesConverters.UUID_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    // Major and minor both go through UINT16_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_MAJOR)
            .propertyId(DevicePropertyIds.IBEACON_MAJOR)
            .converter(BasicTypesConverters.UINT16_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_MINOR)
            .propertyId(DevicePropertyIds.IBEACON_MINOR)
            .converter(BasicTypesConverters.UINT16_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_SECURE_UUID_ENABLE)
            .propertyId(DevicePropertyIds.IBEACON_SECURE_UUID_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER)
            .propertyId(DevicePropertyIds.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER)
            .converter(BasicTypesConverters.ROTATION_PERIOD)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.IBEACON_MOTION_UUID_ENABLE)
            .propertyId(DevicePropertyIds.IBEACON_MOTION_UUID_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(1, 9))
            .build());

    // LOCATION_ settings map to INDOOR_ registers, another place where setting and register names
    // differ.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.LOCATION_TX_POWER)
            .propertyId(DevicePropertyIds.INDOOR_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.LOCATION_EN)
            .propertyId(DevicePropertyIds.INDOOR_EN)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.LOCATION_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.INDOOR_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(2, 2))
            .build());

    // All four telemetry entries are passed Version(4, 3).
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TELEMETRY_MAC)
            .propertyId(DevicePropertyIds.TELEMETRY_MAC)
            .converter(BasicTypesConverters.MAC_ADDRESS_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TELEMETRY_TX_POWER)
            .propertyId(DevicePropertyIds.TELEMETRY_TX_POWER)
            .converter(BasicTypesConverters.TRANSMIT_POWER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TELEMETRY_EN)
            .propertyId(DevicePropertyIds.TELEMETRY_EN)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.TELEMETRY_ADVERTISING_INTERVAL)
            .propertyId(DevicePropertyIds.TELEMETRY_ADVERTISING_INTERVAL)
            .converter(BasicTypesConverters.ADVERTISING_INTERVAL_CONVERTER)
            .availableFrom(new Version(4, 3))
            .build());

    // The event count has its own EVENTLOG_COUNT converter, while the events themselves, on the
    // ESTILOG_EVENT register, go through DATA_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EVENT_LOG_COUNT)
            .propertyId(DevicePropertyIds.ESTILOG_EVENT_COUNT)
            .converter(BasicTypesConverters.EVENTLOG_COUNT)
            .availableFrom(new Version(4, 2))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EVENT_LOG)
            .propertyId(DevicePropertyIds.ESTILOG_EVENT)
            .converter(BasicTypesConverters.DATA_CONVERTER)
            .availableFrom(new Version(4, 2))
            .build());

    // The three configuration service entries are passed Version(4, 6). The lock code uses
    // ECS_LOCK_CODE_CONVERTER; the other two are booleans.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE)
            .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 6))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG)
            .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_MODIFIED_FLAG)
            .converter(BasicTypesConverters.BOOLEAN_CONVERTER)
            .availableFrom(new Version(4, 6))
            .build());

    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE)
            .propertyId(DevicePropertyIds.EDDYSTONE_CONFIGURATION_SERVICE_LOCK_CODE)
            .converter(BasicTypesConverters.ECS_LOCK_CODE_CONVERTER)
            .availableFrom(new Version(4, 6))
            .build());

    // NFC data is given NFC_DATA_RECORD_1 as its propertyId and a converter, but also custom
    // handlers that spread the message over all four record registers, 64 bytes per register.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.NFC_DATA)
            .propertyId(DevicePropertyIds.NFC_DATA_RECORD_1)
            .customWriteHandler(new CustomWriteHandler<EstimoteNdefMessage>() {
              // Wraps the message with NfcUtils, then issues four empty writes that clear every
              // record register and one write per 64-byte chunk, all sharing one counting
              // callback. Example: a 150-byte wrapped message gives chunks = ceil(150 / 64.0) = 3,
              // slices [0,64), [64,128) and [128,150) for records 1 to 3, and seven writes in
              // total.
              @Override
              public void write(final DeviceConnectionInternal connection,
                  final PropertyDescriptor<EstimoteNdefMessage> propertyDescriptor,
                  final EstimoteNdefMessage value,
                  final CustomWriteHandlerCallback callback) {

                byte[] data = null;
                // An IllegalArgumentException from either conversion step becomes a
                // DeviceConnectionException carrying the same message and ends the call before any
                // register is written.
                try {
                  data = NfcUtils.wrapNdefMessage(value.toNdefMessage());
                } catch (IllegalArgumentException e) {
                  callback.onFailure(new DeviceConnectionException(e.getMessage()));
                  return;
                }
                final byte[] finalData = data;

                // Dividing by 64.0 makes this a floating-point division, so ceil rounds a partial
                // last chunk up; integer division would give 150 / 64 = 2 and drop the last 22
                // bytes. An empty wrapped message gives zero chunks, so only the clears are sent.
                final int chunks = (int) Math.ceil(finalData.length / 64.0);

                // Reports success once the four register clears and every data chunk have been written.
                Protocol.WriteCallback compoundCallback = new Protocol.WriteCallback() {
                  // Starts at the number of writes issued, chunks + 4. Each success decrements it
                  // until it reaches 1, and the success that arrives while it is 1 is the last, so
                  // with 3 chunks the seventh success calls callback.onSuccess.
                  int count = chunks + 4;

                  @Override public void onSuccess() {
                    if (count > 1) {
                      count--;
                    } else {
                      callback.onSuccess();
                    }
                  }

                  // Failures are forwarded without touching count, so after a failed write the
                  // final success can never be reached.
                  @Override public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                  }
                };

                PropertyId[] registers = new PropertyId[]{
                    DevicePropertyIds.NFC_DATA_RECORD_1, DevicePropertyIds.NFC_DATA_RECORD_2,
                    DevicePropertyIds.NFC_DATA_RECORD_3, DevicePropertyIds.NFC_DATA_RECORD_4
                };

                // Clears are issued before any chunk, so a register the new message does not reach
                // ends up empty instead of keeping bytes from an earlier, longer message, provided
                // the connection applies writes in the order issued.
                for (int i = 0; i < 4; ++i) {
                  connection.writeProperty(registers[i], new byte[0], compoundCallback);
                }

                // Chunk i goes to register i, so the chunk count indexes the four-entry registers
                // array. The slice end is capped at the data length so the last partial chunk is
                // not padded.
                for (int i = 0; i < chunks; ++i) {
                  connection.writeProperty(registers[i], Arrays.copyOfRange(finalData, i * 64, Math.min(finalData.length, (i * 64) + 64)), compoundCallback);
                }
              }
            })
            .customReadHandler(new CustomReadHandler<EstimoteNdefMessage>() {
              // Reads all four record registers with one shared callback that appends each
              // response to a 256-byte buffer (four times 64) and decodes once the fourth response
              // arrives.
              @Override public void read(final DeviceConnectionInternal connection,
                  final PropertyDescriptor<EstimoteNdefMessage> propertyDescriptor,
                  final SettingCallback<EstimoteNdefMessage> callback) {

                Protocol.ReadCallback compoundCallback = new Protocol.ReadCallback() {
                  // Buffer, index and count live in the callback, so each read call gets fresh
                  // state. index records how many bytes were appended so that only the filled
                  // prefix is decoded, and count counts down the four expected responses.
                  ByteBuffer buffer = ByteBuffer.allocate(256);
                  int index = 0;
                  int count = 4;

                  @Override public void onSuccess(byte[] data) {
                    // Responses are appended in the order their callbacks run, so the bytes follow
                    // register order only if the reads complete in that order. Example: responses
                    // of 64, 64, 22 and 0 bytes leave index at 150, and bytes [0,150) are decoded.
                    index += data.length;
                    buffer.put(data);
                    if (count > 1) {
                      count--;
                    } else {
                      // The prefix becomes an NdefMessage and then an EstimoteNdefMessage. Empty
                      // registers add nothing, because a zero-length response does not advance
                      // index.
                      callback.onSuccess(NfcUtils.toEstimoteNdefMessage(NfcUtils.toNdefMessage(Arrays.copyOfRange(buffer.array(), 0, index))));
                    }
                  }

                  // A failed read is forwarded without decrementing count, so decoding is never
                  // reached after a failure.
                  @Override public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                  }
                };

                PropertyId[] registers = new PropertyId[]{
                    DevicePropertyIds.NFC_DATA_RECORD_1, DevicePropertyIds.NFC_DATA_RECORD_2,
                    DevicePropertyIds.NFC_DATA_RECORD_3, DevicePropertyIds.NFC_DATA_RECORD_4
                };

                for (int i = 0; i < 4; ++i) {
                  connection.readProperty(registers[i], compoundCallback);
                }
              }
            })
            .converter(BasicTypesConverters.NFC_DATA_CONVERTER)
            .availableFrom(new Version(4, 5))
            .build());

    // Passed Version(4, 5) and read through its own PRESSURE_VALUE_CONVERTER.
    propertyDescriptorList.add(
        PropertyDescriptor.builder(SettingId.PRESSURE_VALUE)
            .propertyId(DevicePropertyIds.PRESSURE_VALUE)
            .converter(BasicTypesConverters.PRESSURE_VALUE_CONVERTER)
            .availableFrom(new Version(4, 5))
            .build());
  }
}
