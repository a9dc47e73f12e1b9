/*
 * Maps each SettingId to an Accessor that reads or writes one field of a cloud Device.Settings
 * object, so any setting can be fetched or stored by key. Most entries are CompoundAccessors, each
 * pairing an AdvertiserProvider with an AdvertizorAccessor. The provider says which per-type list
 * on Advertisers to use and how to make a new element; the field accessor says which field of that
 * element to touch. Writes build any missing container on the way to the field, such as the
 * Advertisers holder, the list, the first advertiser, Security or GeneralSettings, while reads
 * build nothing and expect that path to exist. Generic advertisers are found by their index field
 * instead, and the static block fills the shared map once, when the class loads.
 */
package com.estimote.mgmtsdk.connection.strategy.sync;

import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.Device.Advertisers;
import com.estimote.coresdk.cloud.model.Device.BeaconAdvertiser;
import com.estimote.coresdk.cloud.model.Device.ConnectivityAdvertiser;
import com.estimote.coresdk.cloud.model.Device.EddystoneEidAdvertiser;
import com.estimote.coresdk.cloud.model.Device.EddystoneUidAdvertiser;
import com.estimote.coresdk.cloud.model.Device.EddystoneUrlAdvertiser;
import com.estimote.coresdk.cloud.model.Device.GeneralSettings;
import com.estimote.coresdk.cloud.model.Device.GenericAdvertiser;
import com.estimote.coresdk.cloud.model.Device.MeshAdvertiser;
import com.estimote.coresdk.cloud.model.Device.NearableAdvertiser;
import com.estimote.coresdk.cloud.model.Device.Security;
import com.estimote.coresdk.cloud.model.NearableMode;
import okio.ByteString;
import com.estimote.mgmtsdk.feature.nfc.internal.NfcUtils;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every member is static, so callers work through settingsMap and the Accessor interface and never
 * need an instance of this class.
 */
public class CloudSettingsMapping {
  /**
   * Returns the advertiser that a typed setting applies to, which is the first element of the
   * list. On an empty list it creates one through the provider, so the list passed in is changed.
   * The caller must pass a non-null list; CompoundAccessor.write makes sure of this before
   * calling.
   */
  private static <T extends Device.Advertiser> T findAdvertiser(List<T> advertisers, AdvertiserProvider<T> provider) {
    T advertiser = null;
    // An empty list gets a new element with index 1, so a later write to the same list finds it at
    // position 0 instead of adding a second one.
    if (advertisers.isEmpty()) {
      advertiser = provider.create();
      advertiser.index = 1;
      advertisers.add(advertiser);
    } else {
      // A non-empty list always yields element 0, whatever its index field holds; any later
      // elements are never reached through this path.
      advertiser = advertisers.get(0);
    }
    return advertiser;
  }

  /**
   * Write-side lookup for generic advertisers, which are told apart by their index field rather
   * than by list position. It creates the Advertisers holder and the generic list when they are
   * null, then returns the matching advertiser, adding a new one with that index if none matches.
   * For example, on a settings object with no advertisers, index 2 ends with generic =
   * [advertiser(index 2)].
   */
  private static GenericAdvertiser findGenericAdvertiserAndCreate(Device.Settings settings, int index) {
    if (settings.advertisers == null) {
      settings.advertisers = new Advertisers();
    }
    GenericAdvertiser advertiser = null;
    if (settings.advertisers.generic == null) {
      settings.advertisers.generic = new ArrayList<>();
    }
    // Linear scan in which the first advertiser with a matching index wins, so if two share an
    // index, only the earlier one is ever updated.
    for (GenericAdvertiser adv : settings.advertisers.generic) {
      if (adv.index == index) {
        advertiser = adv;
        break;
      }
    }
    // No match yet: the new advertiser is appended, and its index is set after it has been added.
    // List order therefore follows the order of first writes, not the index order.
    if (advertiser == null) {
      settings.advertisers.generic.add(advertiser = new GenericAdvertiser());
      advertiser.index = index;
    }

    return advertiser;
  }

  /**
   * Read-side lookup that never creates anything. It returns null when settings.advertisers is
   * null or when no generic advertiser carries the requested index.
   */
  private static GenericAdvertiser findGenericAdvertiser(Device.Settings settings, int index) {
    if (settings.advertisers == null) {
      return null;
    }
    Device.GenericAdvertiser advertiser = null;
    // Iterates the generic list exactly as it stands; unlike the write-side lookup, this path does
    // not create the list.
    for (Device.GenericAdvertiser adv : settings.advertisers.generic) {
      if (adv.index == index) {
        advertiser = adv;
        break;
      }
    }
    return advertiser;
  }

  /**
   * Tells CompoundAccessor which list on Advertisers belongs to one advertiser type. get and set
   * read and replace that list field, and create makes a blank element for findAdvertiser to
   * append when the list is empty.
   */
  private interface AdvertiserProvider<T> {
    List<T> get(Advertisers advs);
    void set(Advertisers advs, List<T> adv);
    T create();
  }

  /**
   * Reads or writes one field of an advertiser of type D. T is the field's value type, and the
   * unchecked cast in CompoundAccessor.write relies on it.
   */
  private interface AdvertizorAccessor<T, D extends Device.Advertiser> {
    T read(D advertiser);
    void write(D advertiser, T value);
  }

  /**
   * One provider per list field on Advertisers. get, set and create must all refer to the same
   * field and element type, or a write would attach a list that reads never look at.
   */
  private static final AdvertiserProvider IBEACON_PROVIDER = new AdvertiserProvider<BeaconAdvertiser>() {
    public List<BeaconAdvertiser> get(Advertisers advs) {
      return advs.iBeacon;
    }

    public void set(Advertisers advs, List<BeaconAdvertiser> adv) {
      advs.iBeacon = adv;
    }

    @Override
    public BeaconAdvertiser create() {
      return new BeaconAdvertiser();
    }
  };

  private static final AdvertiserProvider EDDYSTONE_UID_PROVIDER = new AdvertiserProvider<EddystoneUidAdvertiser>() {
    public List<EddystoneUidAdvertiser> get(Advertisers advs) {
      return advs.eddystoneUid;
    }

    public void set(Advertisers advs, List<EddystoneUidAdvertiser> adv) {
      advs.eddystoneUid = adv;
    }

    @Override
    public EddystoneUidAdvertiser create() {
      return new EddystoneUidAdvertiser();
    }
  };

  private static final AdvertiserProvider EDDYSTONE_URL_PROVIDER = new AdvertiserProvider<EddystoneUrlAdvertiser>() {
    public List<EddystoneUrlAdvertiser> get(Advertisers advs) {
      return advs.eddystoneUrl;
    }

    public void set(Advertisers advs, List<EddystoneUrlAdvertiser> adv) {
      advs.eddystoneUrl = adv;
    }

    @Override
    public EddystoneUrlAdvertiser create() {
      return new EddystoneUrlAdvertiser();
    }
  };

  /**
   * Eddystone telemetry, Estimote telemetry and Estimote location all use the base
   * Device.Advertiser, because their only settings are enabled, interval and power.
   */
  private static final AdvertiserProvider EDDYSTONE_TLM_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
    public List<Device.Advertiser> get(Advertisers advs) {
      return advs.eddystoneTelemetry;
    }

    public void set(Advertisers advs, List<Device.Advertiser> adv) {
      advs.eddystoneTelemetry = adv;
    }

    @Override
    public Device.Advertiser create() {
      return new Device.Advertiser();
    }
  };

  private static final AdvertiserProvider EDDYSTONE_EID_PROVIDER = new AdvertiserProvider<EddystoneEidAdvertiser>() {
    public List<EddystoneEidAdvertiser> get(Advertisers advs) {
      return advs.eddystoneEid;
    }

    public void set(Advertisers advs, List<EddystoneEidAdvertiser> adv) {
      advs.eddystoneEid = adv;
    }

    @Override
    public EddystoneEidAdvertiser create() {
      return new EddystoneEidAdvertiser();
    }
  };

  private static final AdvertiserProvider TELEMETRY_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
    public List<Device.Advertiser> get(Advertisers advs) {
      return advs.estimoteTelemetry;
    }

    public void set(Advertisers advs, List<Device.Advertiser> adv) {
      advs.estimoteTelemetry = adv;
    }

    @Override
    public Device.Advertiser create() {
      return new Device.Advertiser();
    }
  };

  private static final AdvertiserProvider LOCATION_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
    public List<Device.Advertiser> get(Advertisers advs) {
      return advs.estimoteLocation;
    }

    public void set(Advertisers advs, List<Device.Advertiser> adv) {
      advs.estimoteLocation = adv;
    }

    @Override
    public Device.Advertiser create() {
      return new Device.Advertiser();
    }
  };

  private static final AdvertiserProvider NEARABLE_PROVIDER = new AdvertiserProvider<Device.NearableAdvertiser>() {
    public List<NearableAdvertiser> get(Advertisers advs) {
      return advs.nearable;
    }

    public void set(Advertisers advs, List<NearableAdvertiser> adv) {
      advs.nearable = adv;
    }

    @Override
    public NearableAdvertiser create() {
      return new NearableAdvertiser();
    }
  };

  private static final AdvertiserProvider MESH_PROVIDER = new AdvertiserProvider<Device.MeshAdvertiser>() {
    public List<MeshAdvertiser> get(Advertisers advs) {
      return advs.mesh;
    }

    public void set(Advertisers advs, List<MeshAdvertiser> adv) {
      advs.mesh = adv;
    }

    @Override
    public MeshAdvertiser create() {
      return new MeshAdvertiser();
    }
  };

  private static final AdvertiserProvider CONNECTIVITY_PROVIDER = new AdvertiserProvider<Device.ConnectivityAdvertiser>() {
    public List<ConnectivityAdvertiser> get(Advertisers advs) {
      return advs.connectivity;
    }

    public void set(Advertisers advs, List<ConnectivityAdvertiser> adv) {
      advs.connectivity = adv;
    }

    @Override
    public ConnectivityAdvertiser create() {
      return new ConnectivityAdvertiser();
    }
  };

  /**
   * Shared by every advertiser type, because power, interval and enabled are fields of the base
   * Device.Advertiser. A single instance can therefore serve any provider.
   */
  private static final AdvertizorAccessor<Integer, Device.Advertiser> POWER_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
    public Integer read(Device.Advertiser advertiser) {
      return advertiser.power;
    }

    public void write(Device.Advertiser advertiser, Integer value) {
      advertiser.power = value;
    }
  };

  private static final AdvertizorAccessor<Integer, Device.Advertiser> INTERVAL_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
    public Integer read(Device.Advertiser advertiser) {
      return advertiser.interval;
    }

    public void write(Device.Advertiser advertiser, Integer value) {
      advertiser.interval = value;
    }
  };

  /**
   * Only usable with the nearable provider, because broadcastingScheme exists only on
   * NearableAdvertiser.
   */
  private static final AdvertizorAccessor<NearableMode, Device.NearableAdvertiser> NEARABLE_MODE_ACCESSOR = new AdvertizorAccessor<NearableMode, Device.NearableAdvertiser>() {
    public NearableMode read(Device.NearableAdvertiser advertiser) {
      return advertiser.broadcastingScheme;
    }

    public void write(Device.NearableAdvertiser advertiser, NearableMode value) {
      advertiser.broadcastingScheme = value;
    }
  };

  /**
   * Backs every *_ENABLE and *_EN entry that is paired with a provider.
   */
  private static final AdvertizorAccessor<Boolean, Device.Advertiser> ENABLED_ACCESSOR = new AdvertizorAccessor<Boolean, Device.Advertiser>() {
    public Boolean read(Device.Advertiser advertiser) {
      return advertiser.enabled;
    }

    public void write(Device.Advertiser advertiser, Boolean value) {
      advertiser.enabled = value;
    }
  };

  /**
   * Turns a provider and a field accessor into an Accessor over the whole settings object. The
   * same pair always reaches the first advertiser in the provider's list, so every setting built
   * on one provider touches a single shared advertiser.
   */
  private static class CompoundAccessor<T, D extends Device.Advertiser> implements Accessor {
    private AdvertiserProvider<D> provider;
    private AdvertizorAccessor<T, D> accessor;

    public CompoundAccessor(AdvertiserProvider<D> provider, AdvertizorAccessor<T, D> accessor) {
      this.accessor = accessor;
      this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    public Object read(Device.Settings settings) {
      // read assumes that settings.advertisers, the provider's list and its first element are all
      // present, as a prior write or the cloud data would leave them. Unlike write, it builds none
      // of them.
      List<D> adv = provider.get(settings.advertisers);
      // Always reads position 0, which matches the element that findAdvertiser chooses on write.
      D single = adv.get(0);
      return accessor.read(single);
    }

    public void write(Device.Settings settings, Object value) {
      // Build the path before writing: first the Advertisers holder, then the typed list, then,
      // inside findAdvertiser, the first advertiser. Each step reuses whatever already exists.
      if (settings.advertisers == null) {
        settings.advertisers = new Advertisers();
      }
      List<D> adv = provider.get(settings.advertisers);
      if (adv == null) {
        adv = new ArrayList<>();
        // The new list has to be stored back through the provider. Otherwise the advertiser added
        // to it would be lost, and the next read of that list field would still find null.
        provider.set(settings.advertisers, adv);
      }

      // The unchecked cast is erased at compile time, so a value of the wrong type, such as a
      // String for a power setting, only fails with ClassCastException inside the field accessor's
      // write.
      accessor.write(findAdvertiser(adv, provider), (T) value);
    }
  }

  /**
   * Uniform view of one setting on a Device.Settings object. Values travel as Object, and each
   * write casts the value to its field's type itself.
   */
  public interface Accessor {
    Object read(Device.Settings settings);
    void write(Device.Settings settings, Object value);
  }

  /**
   * Insertion-ordered, so iterating it follows the order of the puts below. It is public, static
   * and mutable, and it is filled only by the static block.
   */
  public static Map<SettingId, Accessor> settingsMap = new LinkedHashMap<>();

  static {
    // iBeacon settings all go through IBEACON_PROVIDER and so share one BeaconAdvertiser, the
    // first one in advs.iBeacon.
    settingsMap.put(SettingId.IBEACON_ENABLE, new CompoundAccessor<>(IBEACON_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.IBEACON_UUID, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<UUID, BeaconAdvertiser>() {
      public UUID read(Device.BeaconAdvertiser advertiser) {
        return advertiser.uuid;
      }

      public void write(Device.BeaconAdvertiser advertiser, UUID value) {
        advertiser.uuid = value;
      }
    }));
    settingsMap.put(SettingId.IBEACON_MAJOR, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, BeaconAdvertiser>() {
      public Integer read(Device.BeaconAdvertiser advertiser) {
        return advertiser.major;
      }

      public void write(Device.BeaconAdvertiser advertiser, Integer value) {
        advertiser.major = value;
      }
    }));
    settingsMap.put(SettingId.IBEACON_MINOR, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, BeaconAdvertiser>() {
      public Integer read(Device.BeaconAdvertiser advertiser) {
        return advertiser.minor;
      }

      public void write(Device.BeaconAdvertiser advertiser, Integer value) {
        advertiser.minor = value;
      }
    }));
    settingsMap.put(SettingId.IBEACON_NON_STRICT_MODE, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Boolean, BeaconAdvertiser>() {
      public Boolean read(Device.BeaconAdvertiser advertiser) {
        return advertiser.nonStrictMode;
      }

      public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
        advertiser.nonStrictMode = value;
      }
    }));
    settingsMap.put(SettingId.IBEACON_ADVERTISING_INTERVAL, new CompoundAccessor<>(IBEACON_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.IBEACON_TX_POWER, new CompoundAccessor<>(IBEACON_PROVIDER, POWER_ACCESSOR));
    // The secure-UUID flag sits in a nested Security object. write creates that object on demand,
    // while read expects it to be present already.
    settingsMap.put(SettingId.IBEACON_SECURE_UUID_ENABLE, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Boolean, BeaconAdvertiser>() {
      public Boolean read(Device.BeaconAdvertiser advertiser) {
        return advertiser.security.enabled;
      }

      public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
        if (advertiser.security == null){
          advertiser.security = new Security();
        }
        advertiser.security.enabled = value;
      }
    }));
    // The rotation period scaler is stored in the same Security object as the flag above, so
    // whichever of the two is written first creates it.
    settingsMap.put(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, BeaconAdvertiser>() {
      public Integer read(Device.BeaconAdvertiser advertiser) {
        return advertiser.security.intervalScaler;
      }

      public void write(Device.BeaconAdvertiser advertiser, Integer value) {
        if (advertiser.security == null){
          advertiser.security = new Security();
        }

        advertiser.security.intervalScaler = value;
      }
    }));

    // Eddystone UID instance and namespace are stored as Strings exactly as given, with no parsing
    // or length check here.
    settingsMap.put(SettingId.EDDYSTONE_UID_ENABLE, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_UID_INSTANCE_ID, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, new AdvertizorAccessor<String, EddystoneUidAdvertiser>() {
      public String read(Device.EddystoneUidAdvertiser advertiser) {
        return advertiser.instance;
      }

      public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
        advertiser.instance = value;
      }
    }));
    settingsMap.put(SettingId.EDDYSTONE_UID_NAMESPACE_ID, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, new AdvertizorAccessor<String, EddystoneUidAdvertiser>() {
      public String read(Device.EddystoneUidAdvertiser advertiser) {
        return advertiser.namespace;
      }

      public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
        advertiser.namespace = value;
      }
    }));
    settingsMap.put(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_UID_TX_POWER, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, POWER_ACCESSOR));


    // URL data is stored as a plain String on the first EddystoneUrlAdvertiser.
    settingsMap.put(SettingId.EDDYSTONE_URL_ENABLE, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_URL_DATA, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, new AdvertizorAccessor<String, EddystoneUrlAdvertiser>() {
      public String read(Device.EddystoneUrlAdvertiser advertiser) {
        return advertiser.url;
      }

      public void write(Device.EddystoneUrlAdvertiser advertiser, String value) {
        advertiser.url = value;
      }
    }));
    settingsMap.put(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_URL_TX_POWER, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, POWER_ACCESSOR));

    // The EID entries share the first EddystoneEidAdvertiser, which holds the rotation scaler and
    // identity key next to the shared enabled, interval and power fields.
    settingsMap.put(SettingId.EDDYSTONE_EID_ENABLE, new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_EID_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_EID_TX_POWER, new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, POWER_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_EID_ROTATION_PERIOD_SCALER, new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, new AdvertizorAccessor<Integer, EddystoneEidAdvertiser>() {
      public Integer read(Device.EddystoneEidAdvertiser advertiser) {
        return advertiser.intervalScaler;
      }

      public void write(Device.EddystoneEidAdvertiser advertiser, Integer value) {
        advertiser.intervalScaler = value;
      }
    }));
    settingsMap.put(SettingId.EDDYSTONE_EID_IDENTITY_KEY, new CompoundAccessor<>(EDDYSTONE_EID_PROVIDER, new AdvertizorAccessor<String, EddystoneEidAdvertiser>() {
      public String read(Device.EddystoneEidAdvertiser advertiser) {
        return advertiser.identityKey;
      }

      public void write(Device.EddystoneEidAdvertiser advertiser, String value) {
        advertiser.identityKey = value;
      }
    }));


    // Only enabled, interval and power exist for Eddystone telemetry, because its provider holds
    // plain Device.Advertiser elements.
    settingsMap.put(SettingId.EDDYSTONE_TLM_ENABLE, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.EDDYSTONE_TLM_TX_POWER, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, POWER_ACCESSOR));

    // Generic instance numbers are 0-based in SettingId but 1-based in the cloud index field:
    // INSTANCE_0 uses index 1, INSTANCE_1 uses index 2 and INSTANCE_2 uses index 3.
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        // The cloud keeps the payload as a hex string. decodeHex turns it back into bytes, so
        // "0aff" becomes {0x0A, (byte) 0xFF}, which is returned as a byte[].
        return ByteString.decodeHex(findGenericAdvertiser(settings, 1).payload).toByteArray();
      }

      public void write(Device.Settings settings, Object value) {
        // Expects a byte[] and stores it as lowercase hex. For example, {0x0A, (byte) 0xFF} is
        // stored as "0aff", the inverse of the read above.
        findGenericAdvertiserAndCreate(settings, 1).payload = ByteString.of((byte[]) value).hex();
      }
    });
    // Interval and power of a generic advertiser are plain Integer fields found by the same index.
    // The value is cast to Integer, so any other numeric type fails with ClassCastException.
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 1).interval;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 1).interval = (Integer) value;
      }
    });
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 1).power;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 1).power = (Integer) value;
      }
    });
    // Same pattern as instance 0, using cloud index 2.
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return ByteString.decodeHex(findGenericAdvertiser(settings, 2).payload).toByteArray();
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 2).payload = ByteString.of((byte[]) value).hex();
      }
    });
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 2).interval;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 2).interval = (Integer) value;
      }
    });
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 2).power;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 2).power = (Integer) value;
      }
    });
    // Same pattern, using cloud index 3.
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return ByteString.decodeHex(findGenericAdvertiser(settings, 3).payload).toByteArray();
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 3).payload = ByteString.of((byte[]) value).hex();
      }
    });
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 3).interval;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 3).interval = (Integer) value;
      }
    });
    settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER, new Accessor() {
      @SuppressWarnings("ConstantConditions")
      public Object read(Device.Settings settings) {
        return findGenericAdvertiser(settings, 3).power;
      }

      public void write(Device.Settings settings, Object value) {
        findGenericAdvertiserAndCreate(settings, 3).power = (Integer) value;
      }
    });

    // Connectivity has interval and power entries but no enable entry. The shake-to-connect and
    // near-to-connect flags below sit on the same first ConnectivityAdvertiser.
    settingsMap.put(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.CONNECTIVITY_TX_POWER, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, POWER_ACCESSOR));

    // Estimote telemetry and location each get their own list, but they use the same three
    // base-field accessors.
    settingsMap.put(SettingId.TELEMETRY_EN, new CompoundAccessor<>(TELEMETRY_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.TELEMETRY_ADVERTISING_INTERVAL, new CompoundAccessor<>(TELEMETRY_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.TELEMETRY_TX_POWER, new CompoundAccessor<>(TELEMETRY_PROVIDER, POWER_ACCESSOR));

    settingsMap.put(SettingId.LOCATION_EN, new CompoundAccessor<>(LOCATION_PROVIDER, ENABLED_ACCESSOR));
    settingsMap.put(SettingId.LOCATION_ADVERTISING_INTERVAL, new CompoundAccessor<>(LOCATION_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.LOCATION_TX_POWER, new CompoundAccessor<>(LOCATION_PROVIDER, POWER_ACCESSOR));

    // Every nearable setting, including its scheme, UUID, major, minor and Eddystone URL, is kept
    // on the first NearableAdvertiser in advs.nearable.
    settingsMap.put(SettingId.NEARABLE_BROADCASTING_SCHEME, new CompoundAccessor<>(NEARABLE_PROVIDER, NEARABLE_MODE_ACCESSOR));
    settingsMap.put(SettingId.NEARABLE_INTERVAL, new CompoundAccessor<>(NEARABLE_PROVIDER, INTERVAL_ACCESSOR));
    settingsMap.put(SettingId.NEARABLE_TX_POWER, new CompoundAccessor<>(NEARABLE_PROVIDER, POWER_ACCESSOR));
    settingsMap.put(SettingId.NEARABLE_UUID, new CompoundAccessor<>(NEARABLE_PROVIDER, new AdvertizorAccessor<UUID, NearableAdvertiser>() {
      @Override public UUID read(NearableAdvertiser advertiser) {
        return advertiser.uuid;
      }

      @Override public void write(NearableAdvertiser advertiser, UUID value) {
        advertiser.uuid = value;
      }
    }));
    settingsMap.put(SettingId.NEARABLE_MINOR, new CompoundAccessor<>(NEARABLE_PROVIDER, new AdvertizorAccessor<Integer, NearableAdvertiser>() {
      @Override public Integer read(NearableAdvertiser advertiser) {
        return advertiser.minor;
      }

      @Override public void write(NearableAdvertiser advertiser, Integer value) {
        advertiser.minor = value;
      }
    }));
    settingsMap.put(SettingId.NEARABLE_MAJOR, new CompoundAccessor<>(NEARABLE_PROVIDER, new AdvertizorAccessor<Integer, NearableAdvertiser>() {
      @Override public Integer read(NearableAdvertiser advertiser) {
        return advertiser.major;
      }

      @Override public void write(NearableAdvertiser advertiser, Integer value) {
        advertiser.major = value;
      }
    }));
    settingsMap.put(SettingId.NEARABLE_EDDYSTONE_URL, new CompoundAccessor<>(NEARABLE_PROVIDER, new AdvertizorAccessor<String, NearableAdvertiser>() {
      @Override public String read(NearableAdvertiser advertiser) {
        return advertiser.eddystoneUrl;
      }

      @Override public void write(NearableAdvertiser advertiser, String value) {
        advertiser.eddystoneUrl = value;
      }
    }));

    // General settings sit outside any advertiser. Each write creates GeneralSettings if it is
    // missing, while each read assumes it is already there.
    settingsMap.put(SettingId.MOTION_DETECTION_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.motionDetection;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        // Cast to the boxed field type. Passing a String or an Integer here throws
        // ClassCastException rather than being converted.
        settings.generalSettings.motionDetection = (Boolean) value;
      }
    });

    settingsMap.put(SettingId.DARK_TO_SLEEP_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.darkToSleepEnabled;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.darkToSleepEnabled = (Boolean) value;
      }
    });


    // The threshold is a Float, so an Integer value such as 5 fails the cast; the caller must pass
    // 5f.
    settingsMap.put(SettingId.DARK_TO_SLEEP_THRESHOLD, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.darkToSleepThreshold;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.darkToSleepThreshold = (Float) value;
      }
    });

    // Stores the ConditionalBroadcasting object passed in as the field value directly.
    settingsMap.put(SettingId.CONDITIONAL_BROADCASTING, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.conditionalBroadcasting;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.conditionalBroadcasting = (ConditionalBroadcasting) value;
      }
    });

    settingsMap.put(SettingId.FLIP_TO_SLEEP_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.flipToSleepEnabled;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.flipToSleepEnabled = (Boolean) value;
      }
    });

    settingsMap.put(SettingId.MOTION_ONLY_ADVERTISING_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.motionOnlyEnabled;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.motionOnlyEnabled = (Boolean) value;
      }
    });

    settingsMap.put(SettingId.SMART_POWER_MODE_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.smartPowerModeEnabled;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.smartPowerModeEnabled = (Boolean) value;
      }
    });

    // The temperature offset is also a Float, so it needs the same care over boxed types as the
    // dark-to-sleep threshold.
    settingsMap.put(SettingId.TEMPERATURE_OFFSET, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.temperatureOffset;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.temperatureOffset = (Float) value;
      }
    });

    settingsMap.put(SettingId.EDDYSTONE_CONFIGURATION_SERVICE_ENABLE, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.eddystoneConfigurationServiceEnabled;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.eddystoneConfigurationServiceEnabled = (Boolean) value;
      }
    });

    // NFC data does not live in a single field. Both directions pass the whole settings object to
    // NfcUtils, and nothing is created here.
    settingsMap.put(SettingId.NFC_DATA, new Accessor() {
      public Object read(Device.Settings settings) {
        return NfcUtils.readNdefMessageFromSettings(settings);
      }

      public void write(Device.Settings settings, Object value) {
        NfcUtils.writeNdefMessageToSettings(settings, value);
      }
    });
    // The motion-only delay is an Integer, unlike the Float threshold and offset above.
    settingsMap.put(SettingId.MOTION_ONLY_ADVERTISING_DELAY, new Accessor() {
      public Object read(Device.Settings settings) {
        return settings.generalSettings.motionOnlyDelay;
      }

      public void write(Device.Settings settings, Object value) {
        if (settings.generalSettings == null) {
          settings.generalSettings = new GeneralSettings();
        }
        settings.generalSettings.motionOnlyDelay = (Integer) value;
      }
    });

    // Stored on the connectivity advertiser, so writing this flag on a settings object with no
    // connectivity list creates that list and its first element.
    settingsMap.put(SettingId.SHAKE_TO_CONNECT_ENABLE, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, new AdvertizorAccessor<Boolean, ConnectivityAdvertiser>() {
      public Boolean read(Device.ConnectivityAdvertiser advertiser) {
        return advertiser.shakeToConnectEnabled;
      }

      public void write(Device.ConnectivityAdvertiser advertiser, Boolean value) {
        advertiser.shakeToConnectEnabled = value;
      }
    }));

    settingsMap.put(SettingId.NEAR_TO_CONNECT_ENABLE, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, new AdvertizorAccessor<Boolean, ConnectivityAdvertiser>() {
      public Boolean read(Device.ConnectivityAdvertiser advertiser) {
        return advertiser.nearToConnectEnabled;
      }

      public void write(Device.ConnectivityAdvertiser advertiser, Boolean value) {
        advertiser.nearToConnectEnabled = value;
      }
    }));

    settingsMap.put(SettingId.NEAR_TO_CONNECT_ENABLE, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, new AdvertizorAccessor<Boolean, ConnectivityAdvertiser>() {
      public Boolean read(Device.ConnectivityAdvertiser advertiser) {
        return advertiser.nearToConnectEnabled;
      }

      public void write(Device.ConnectivityAdvertiser advertiser, Boolean value) {
        advertiser.nearToConnectEnabled = value;
      }
    }));

    // Mesh settings share the first MeshAdvertiser. The key is a String stored exactly as given.
    settingsMap.put(SettingId.MESH_NET_KEY, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<String, MeshAdvertiser>() {
      public String read(Device.MeshAdvertiser advertiser) {
        return advertiser.meshKey;
      }

      public void write(Device.MeshAdvertiser advertiser, String value) {
        advertiser.meshKey = value;
      }
    }));

    settingsMap.put(SettingId.MESH_NET_ID, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<Integer, MeshAdvertiser>() {
      public Integer read(Device.MeshAdvertiser advertiser) {
        return advertiser.meshIdentifier;
      }

      public void write(Device.MeshAdvertiser advertiser, Integer value) {
        advertiser.meshIdentifier = value;
      }
    }));

    // The sync list is assigned by reference: write stores the List passed in, and read returns
    // the stored List itself.
    settingsMap.put(SettingId.MESH_SETTINGS_LIST, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<List<String>, MeshAdvertiser>() {
      public List<String> read(Device.MeshAdvertiser advertiser) {
        return advertiser.syncList;
      }

      public void write(Device.MeshAdvertiser advertiser, List<String> value) {
        advertiser.syncList = value;
      }
    }));

    settingsMap.put(SettingId.MESH_HOP_COUNT, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<Integer, MeshAdvertiser>() {
      public Integer read(Device.MeshAdvertiser advertiser) {
        return advertiser.hopCounter;
      }

      public void write(Device.MeshAdvertiser advertiser, Integer value) {
        advertiser.hopCounter = value;
      }
    }));

    // The settings version is a plain Integer, copied in and out without any comparison or
    // increment here.
    settingsMap.put(SettingId.MESH_SETTINGS_VERSION, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<Integer, MeshAdvertiser>() {
      public Integer read(Device.MeshAdvertiser advertiser) {
        return advertiser.settingsVersion;
      }

      public void write(Device.MeshAdvertiser advertiser, Integer value) {
        advertiser.settingsVersion = value;
      }
    }));

    settingsMap.put(SettingId.MESH_SETTINGS_SYNC_ENABLE, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<Boolean, MeshAdvertiser>() {
      public Boolean read(Device.MeshAdvertiser advertiser) {
        return advertiser.settingsSyncEnabled;
      }

      public void write(Device.MeshAdvertiser advertiser, Boolean value) {
        advertiser.settingsSyncEnabled = value;
      }
    }));

    // Last entry, so it is also last when settingsMap is iterated.
    settingsMap.put(SettingId.MESH_FIRMWARE_SYNC_ENABLE, new CompoundAccessor<>(MESH_PROVIDER, new AdvertizorAccessor<Boolean, MeshAdvertiser>() {
      public Boolean read(Device.MeshAdvertiser advertiser) {
        return advertiser.firmwareSyncEnabled;
      }

      public void write(Device.MeshAdvertiser advertiser, Boolean value) {
        advertiser.firmwareSyncEnabled = value;
      }
    }));

  }
}
