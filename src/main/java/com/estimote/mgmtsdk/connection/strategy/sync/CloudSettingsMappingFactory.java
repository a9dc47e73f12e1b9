/*
 * Builds, per device type, the table that maps each setting id to an accessor that reads or writes
 * that setting on a cloud Device.Settings model. Each table starts as a copy of
 * CloudSettingsMapping.settingsMap, so changes to it never reach the shared base table. For
 * proximity beacons some entries are replaced with wrappers that call the captured original
 * accessors. Turning one packet type on switches the other two off, and a write to any advertising
 * interval or tx power is copied to all four packets of that kind. Reads through a wrapper still
 * return only the setting's own value.
 */
package com.estimote.mgmtsdk.connection.strategy.sync;

import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_TLM_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_UID_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.EDDYSTONE_URL_TX_POWER;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_ADVERTISING_INTERVAL;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_ENABLE;
import static com.estimote.mgmtsdk.feature.settings.mapping.SettingId.IBEACON_TX_POWER;

public class CloudSettingsMappingFactory {

  /**
   * Only static methods are offered, so the class cannot be instantiated.
   */
  private CloudSettingsMappingFactory() {

  }

  /**
   * Every branch but the default returns a new map the caller may change; Collections.emptyMap()
   * is immutable, so a put on it throws UnsupportedOperationException, and other device types get
   * no accessors at all.
   */
  public static Map<SettingId, CloudSettingsMapping.Accessor> createCloudSettingsMapping(DeviceType deviceType) {
    switch (deviceType) {
      case LOCATION_BEACON:
        return mappingForLocationBeacons();
      case PROXIMITY_BEACON:
        return mappingForProximityBeacons();
      case NEARABLE:
        return mappingForNearables();
      default:
        return Collections.emptyMap();
    }
  }

  private static Map<SettingId, CloudSettingsMapping.Accessor> mappingForLocationBeacons() {
    // The LinkedHashMap copy keeps the base map's iteration order and holds no linked accessors.
    return new LinkedHashMap<>(CloudSettingsMapping.settingsMap);
  }

  private static Map<SettingId, CloudSettingsMapping.Accessor> mappingForProximityBeacons() {
    // The copy comes first because the three originals below are read from it before any entry is
    // replaced, so the wrappers call the plain accessors and never each other.
    final Map<SettingId, CloudSettingsMapping.Accessor> settingsMap = new LinkedHashMap<>(CloudSettingsMapping.settingsMap);

    final CloudSettingsMapping.Accessor iBeacon = settingsMap.get(IBEACON_ENABLE);
    final CloudSettingsMapping.Accessor eddystoneUid = settingsMap.get(EDDYSTONE_UID_ENABLE);
    final CloudSettingsMapping.Accessor eddystoneUrl = settingsMap.get(EDDYSTONE_URL_ENABLE);

    // Example: writing true here writes true to iBeacon and false to Eddystone UID and URL;
    // writing false or null changes only iBeacon. The cast expects a Boolean, and any other
    // non-null type throws ClassCastException.
    CloudSettingsMapping.Accessor linkedIBeaconWriteAccessor = new CloudSettingsMapping.Accessor() {
      @Override
      public Object read (Device.Settings settings) {
        return iBeacon.read(settings);
      }

      @Override
      public void write(Device.Settings settings, Object value) {
        iBeacon.write(settings, value);

        // only one packet type can be enabled at one time, others have to be disabled
        if (value != null && (boolean) value) {
          eddystoneUid.write(settings, false);
          eddystoneUrl.write(settings, false);
        }
      }
    };

    // Same scheme as the iBeacon wrapper, with UID as the packet that gets turned on.
    CloudSettingsMapping.Accessor linkedEddystoneUidWriteAccessor = new CloudSettingsMapping.Accessor() {
      @Override
      public Object read (Device.Settings settings) {
        return eddystoneUid.read(settings);
      }

      @Override
      public void write(Device.Settings settings, Object value) {
        eddystoneUid.write(settings, value);

        // only one packet type can be enabled at one time, others have to be disabled
        if (value != null && (boolean) value) {
          iBeacon.write(settings, false);
          eddystoneUrl.write(settings, false);
        }
      }
    };

    CloudSettingsMapping.Accessor linkedEddystoneUrlWriteAccessor = new CloudSettingsMapping.Accessor() {
      @Override
      public Object read (Device.Settings settings) {
        return eddystoneUrl.read(settings);
      }

      @Override
      public void write(Device.Settings settings, Object value) {
        eddystoneUrl.write(settings, value);

        // only one packet type can be enabled at one time, others have to be disabled
        if (value != null && (boolean) value) {
          iBeacon.write(settings, false);
          eddystoneUid.write(settings, false);
        }
      }
    };

    // Putting keys that are already present keeps their positions in the LinkedHashMap order.
    settingsMap.put(IBEACON_ENABLE, linkedIBeaconWriteAccessor);
    settingsMap.put(EDDYSTONE_UID_ENABLE, linkedEddystoneUidWriteAccessor);
    settingsMap.put(EDDYSTONE_URL_ENABLE, linkedEddystoneUrlWriteAccessor);

    // advertising intervals
    putLinkedWriteAccessorsToMap(
        settingsMap,
        new SettingId[] {
            IBEACON_ADVERTISING_INTERVAL,
            EDDYSTONE_UID_ADVERTISING_INTERVAL,
            EDDYSTONE_URL_ADVERTISING_INTERVAL,
            EDDYSTONE_TLM_ADVERTISING_INTERVAL
        }
    );

    // tx powers
    putLinkedWriteAccessorsToMap(
        settingsMap,
        new SettingId[] {
            IBEACON_TX_POWER,
            EDDYSTONE_UID_TX_POWER,
            EDDYSTONE_URL_TX_POWER,
            EDDYSTONE_TLM_TX_POWER
        }
    );

    return settingsMap;
  }

  private static Map<SettingId, CloudSettingsMapping.Accessor> mappingForNearables() {
    // Nearables get the same unlinked copy as location beacons.
    return new LinkedHashMap<>(CloudSettingsMapping.settingsMap);
  }

  /**
   * Iterates over setting ids and puts a new linked write {@link com.estimote.mgmtsdk.connection.strategy.sync.CloudSettingsMapping.Accessor}
   * to every {@link SettingId} from [settingsIds] array.
   * <p>
   * Linked write accessor changes values of all {@link SettingId}s from [settingsIds].
   *
   * @param map - the mapping to which the linked write accessors will be added
   * @param settingsIds - {@link SettingId} array for which the linked write accessors
   *                    will be added to the map
   */
  public static void putLinkedWriteAccessorsToMap(Map<SettingId, CloudSettingsMapping.Accessor> map, final SettingId[] settingsIds) {
    // Every id is backed up before any entry is replaced; otherwise a later wrapper would capture
    // an earlier wrapper and one write would fan out again. Each id must already be mapped,
    // because a missing one is stored as null and a read or write through it throws
    // NullPointerException.
    final Map<SettingId, CloudSettingsMapping.Accessor> oldAccessors = new LinkedHashMap<>();

    // back up old write accessors
    for (SettingId settingId : settingsIds) {
      oldAccessors.put(settingId, map.get(settingId));
    }

    // start building new accessors
    for (final SettingId settingId : settingsIds) {
      CloudSettingsMapping.Accessor settingAccessor = new CloudSettingsMapping.Accessor() {
        @Override
        public Object read(Device.Settings settings) {
          // Example: reading EDDYSTONE_TLM_TX_POWER returns only the TLM value, even though writes
          // to it are shared.
          return oldAccessors.get(settingId).read(settings);
        }

        @Override
        public void write(Device.Settings settings, Object value) {
          // Example: writing 100 through IBEACON_ADVERTISING_INTERVAL writes 100 to all four
          // interval settings, in array order, through the original accessors.
          for (SettingId s : settingsIds) {
            oldAccessors.get(s).write(settings, value);
          }
        }
      };

      map.put(settingId, settingAccessor);
    }
  }
}
