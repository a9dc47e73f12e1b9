/*
 * Maps each SettingId to an Accessor that reads or writes one field of a cloud Device.Settings
 * object, so a caller can look up a setting in settingsMap and move its value in or out of the
 * cloud model. Most entries pair an AdvertiserProvider, which picks one advertiser list out of
 * Device.Advertisers, with an AdvertizorAccessor, which touches one field on an advertiser;
 * CompoundAccessor joins the two and works on the first element of that list. Generic advertisers
 * are matched by their index field instead, and general settings sit directly on
 * settings.generalSettings. Every write builds the containers it is missing on the way down, while
 * reads create nothing. Values travel as Object and are cast to the field's type on write.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.Device;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudSettingsMapping {
    /**
     * Reads or writes one setting on a Device.Settings. Write takes the value untyped and each
     * implementation casts it, so a value of the wrong boxed type fails with ClassCastException
     * when written rather than when the entry is looked up.
     */
    public interface Accessor {
        Object read(Device.Settings settings);
        void write(Device.Settings settings, Object value);
    }

    /**
     * Returns the first advertiser in the list. When the list is empty, it creates one through the
     * provider, gives it index 1 and appends it. The list changes in place, so a later read
     * through the same provider sees the new entry. Only element 0 is ever used; any further
     * entries are left untouched. The list must be non-null, which CompoundAccessor.write ensures
     * before calling.
     */
    private static <T extends Device.Advertiser> T findAdvertiser(List<T> advertisers, AdvertiserProvider<T> provider) {
        T advertiser = null;
        if (advertisers.isEmpty()) {
            advertiser = provider.create();
            // One-based, like the generic advertiser indexes; the first instance of each kind gets
            // 1.
            advertiser.index = 1;
            advertisers.add(advertiser);
        }else {
            advertiser = advertisers.get(0);
        }
        return advertiser;
    }

    /**
     * Finds the generic advertiser whose index field matches, creating the Advertisers object, the
     * generic list and the advertiser itself as needed, so a write never stops on a missing
     * container. Example: with generic holding indexes 1 and 3, asking for 2 appends a new
     * advertiser with index 2 at the end, so list order need not follow index order.
     */
    private static Device.GenericAdvertiser findGenericAdvertiserAndCreate(Device.Settings settings, int index) {
        if (settings.advertisers == null) {
            settings.advertisers = new Device.Advertisers();
        }
        Device.GenericAdvertiser advertiser = null;

        if (settings.advertisers.generic == null) {
            settings.advertisers.generic = new ArrayList<Device.GenericAdvertiser>();
        }

        // Matches on the stored index field, not on list position; with duplicate indexes the
        // first one in the list wins.
        for (Device.GenericAdvertiser adv : settings.advertisers.generic) {
            if (adv.index == index) {
                advertiser = adv;
                break;
            }
        }
        if (advertiser == null) {
            advertiser = new Device.GenericAdvertiser();
            settings.advertisers.generic.add(advertiser);
            advertiser.index = index;
        }
        return advertiser;
    }

    /**
     * Lookup-only twin of findGenericAdvertiserAndCreate. It returns null when settings has no
     * Advertisers object or no generic advertiser carries the index, and it adds nothing to
     * settings.
     */
    private static Device.GenericAdvertiser findGenericAdvertiser(Device.Settings settings, int index) {
        if (settings.advertisers == null) {
            return null;
        }
        Device.GenericAdvertiser advertiser = null;

        for (Device.GenericAdvertiser adv : settings.advertisers.generic) {
            if (adv.index == index) {
                advertiser = adv;
                break;
            }
        }
        return advertiser;
    }
    /**
     * Wraps one list field of Device.Advertisers. Get and set read and replace that field, and
     * create builds a new element of the list's type for findAdvertiser to append when the list is
     * empty.
     */
    private interface AdvertiserProvider<T> {
        List<T> get(Device.Advertisers advs);
        void set(Device.Advertisers advs, List<T> adv);
        T create();
    }

    // Providers are raw so they can be paired with accessors declared for the base Device.Advertiser type.
    private static final AdvertiserProvider IBEACON_PROVIDER = new AdvertiserProvider<Device.BeaconAdvertiser>() {
        @Override
        public List<Device.BeaconAdvertiser> get(Device.Advertisers advs) { return advs.iBeacon; }
        @Override
        public void set(Device.Advertisers advs, List<Device.BeaconAdvertiser> adv) { advs.iBeacon = adv; }
        @Override
        public Device.BeaconAdvertiser create() { return new Device.BeaconAdvertiser(); }
    };
    /**
     * Serves the Eddystone UID list of EddystoneUidAdvertiser, which carries the namespace and
     * instance strings.
     */
    private static final AdvertiserProvider EDDYSTONE_UID_PROVIDER = new AdvertiserProvider<Device.EddystoneUidAdvertiser>() {
        @Override
        public List<Device.EddystoneUidAdvertiser> get(Device.Advertisers advs) { return advs.eddystoneUid; }
        @Override
        public void set(Device.Advertisers advs, List<Device.EddystoneUidAdvertiser> adv) { advs.eddystoneUid = adv; }
        @Override
        public Device.EddystoneUidAdvertiser create() { return new Device.EddystoneUidAdvertiser(); }
    };
    /**
     * Serves the Eddystone URL list of EddystoneUrlAdvertiser, which carries the url string.
     */
    private static final AdvertiserProvider EDDYSTONE_URL_PROVIDER = new AdvertiserProvider<Device.EddystoneUrlAdvertiser>() {
        @Override
        public List<Device.EddystoneUrlAdvertiser> get(Device.Advertisers advs) { return advs.eddystoneUrl; }
        @Override
        public void set(Device.Advertisers advs, List<Device.EddystoneUrlAdvertiser> adv) { advs.eddystoneUrl = adv; }
        @Override
        public Device.EddystoneUrlAdvertiser create() { return new Device.EddystoneUrlAdvertiser(); }
    };
    /**
     * Telemetry, location and connectivity lists hold plain Device.Advertiser elements, so only
     * the shared enabled, interval and power accessors are paired with this provider and the three
     * below.
     */
    private static final AdvertiserProvider EDDYSTONE_TLM_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
        @Override
        public List<Device.Advertiser> get(Device.Advertisers advs) { return advs.eddystoneTelemetry; }
        @Override
        public void set(Device.Advertisers advs, List<Device.Advertiser> adv) { advs.eddystoneTelemetry = adv; }
        @Override
        public Device.Advertiser create() { return new Device.Advertiser(); }
    };
    private static final AdvertiserProvider TELEMETRY_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
        @Override
        public List<Device.Advertiser> get(Device.Advertisers advs) { return advs.estimoteTelemetry; }
        @Override
        public void set(Device.Advertisers advs, List<Device.Advertiser> adv) { advs.estimoteTelemetry = adv; }
        @Override
        public Device.Advertiser create() { return new Device.Advertiser(); }
    };
    private static final AdvertiserProvider LOCATION_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
        @Override
        public List<Device.Advertiser> get(Device.Advertisers advs) { return advs.estimoteLocation; }
        @Override
        public void set(Device.Advertisers advs, List<Device.Advertiser> adv) { advs.estimoteLocation = adv; }
        @Override
        public Device.Advertiser create() { return new Device.Advertiser(); }
    };
    private static final AdvertiserProvider CONNECTIVITY_PROVIDER = new AdvertiserProvider<Device.Advertiser>() {
        @Override
        public List<Device.Advertiser> get(Device.Advertisers advs) { return advs.connectivity; }
        @Override
        public void set(Device.Advertisers advs, List<Device.Advertiser> adv) { advs.connectivity = adv; }
        @Override
        public Device.Advertiser create() { return new Device.Advertiser(); }
    };

    /**
     * Turns a list selector and a field accessor into a whole-setting Accessor. The same provider
     * instance appears in many entries, so all settings of one advertiser kind read and write the
     * same first list element.
     */
    private static class CompoundAccessor<T, D extends Device.Advertiser> implements Accessor {
        private AdvertiserProvider<D> provider;
        private AdvertizorAccessor<T, D> accessor;

        public CompoundAccessor(AdvertiserProvider<D> provider, AdvertizorAccessor<T, D> accessor) {
            this.accessor = accessor;
            this.provider = provider;
        }

        @Override
        public Object read(Device.Settings settings) {
            // Takes element 0 of the provider's list without creating anything, so it needs
            // settings.advertisers, that list and its first element to be present already, either
            // from cloud data or an earlier write.
            List<D> adv = provider.get(settings.advertisers);
            D single = adv.get(0);
            return accessor.read(single);
        }

        @Override
        public void write(Device.Settings settings, Object value) {
            // Missing containers are built top-down before findAdvertiser runs, because
            // findAdvertiser tests the list for emptiness and cannot handle a null list.
            if (settings.advertisers == null) {
                settings.advertisers = new Device.Advertisers();
            }
            List<D> adv = provider.get(settings.advertisers);
            if (adv == null) {
                adv = new ArrayList<>();
                // The new list is stored back through set, so the advertiser that findAdvertiser
                // appends lands in the settings object and not in a detached list.
                provider.set(settings.advertisers, adv);
            }
            // The cast to T is unchecked and checks nothing here. A wrong value type shows up as
            // ClassCastException inside the typed accessor's write, where the generic parameter
            // becomes a real cast.
            accessor.write(findAdvertiser(adv, provider), (T) value);
        }
    }

    /**
     * Reads or writes one field of a single advertiser. D narrows the advertiser subtype so fields
     * like uuid or url can be reached, while the power, interval and enabled accessors below
     * accept any advertiser.
     */
    private interface AdvertizorAccessor<T, D extends Device.Advertiser> {
        T read(D advertiser);
        void write(D advertiser, T value);
    }

    /**
     * Shared across every advertiser kind because power, interval and enabled sit on the base
     * Device.Advertiser type; it is paired with each provider by the entries below.
     */
    private static final AdvertizorAccessor<Integer, Device.Advertiser> POWER_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
        @Override
        public Integer read(Device.Advertiser advertiser) {
            return advertiser.power;
        }

        @Override
        public void write(Device.Advertiser advertiser, Integer value) {
            advertiser.power = value;
        }
    };

    /**
     * Used for every list-based interval setting; the generic advertisers set interval through
     * their own accessors instead.
     */
    private static final AdvertizorAccessor<Integer, Device.Advertiser> INTERVAL_ACCESSOR = new AdvertizorAccessor<Integer, Device.Advertiser>() {
        @Override
        public Integer read(Device.Advertiser advertiser) {
            return advertiser.interval;
        }

        @Override
        public void write(Device.Advertiser advertiser, Integer value) {
            advertiser.interval = value;
        }
    };

    /**
     * Each enable setting uses this accessor, which toggles the enabled flag on the first
     * advertiser of the chosen list.
     */
    private static final AdvertizorAccessor<Boolean, Device.Advertiser> ENABLED_ACCESSOR = new AdvertizorAccessor<Boolean, Device.Advertiser>() {
        @Override
        public Boolean read(Device.Advertiser advertiser) {
            return advertiser.enabled;
        }

        @Override
        public void write(Device.Advertiser advertiser, Boolean value) {
            advertiser.enabled = value;
        }
    };

    /**
     * Registry that callers use to turn a SettingId into its accessor. It is filled once by the
     * static initializer when the class loads, and LinkedHashMap keeps iteration in the insertion
     * order written here.
     */
    public static Map<SettingId, Accessor> settingsMap = new LinkedHashMap<>();
    static {
        // The iBeacon settings all share IBEACON_PROVIDER. The first write to any of them creates
        // the single iBeacon advertiser with index 1, and later writes fill further fields on that
        // same object.
        settingsMap.put(SettingId.IBEACON_ENABLE, new CompoundAccessor<>(IBEACON_PROVIDER, ENABLED_ACCESSOR));
        // The UUID passes through as a java.util.UUID object with no conversion, unlike the
        // generic payloads, which are converted between bytes and hex.
        settingsMap.put(SettingId.IBEACON_UUID, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<UUID, Device.BeaconAdvertiser>() {
            @Override
            public UUID read(Device.BeaconAdvertiser advertiser) {
                return advertiser.uuid;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, UUID value) {
                advertiser.uuid = value;
            }
        }));
        settingsMap.put(SettingId.IBEACON_MAJOR, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
            @Override
            public Integer read(Device.BeaconAdvertiser advertiser) {
                return advertiser.major;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                advertiser.major = value;
            }
        }));
        settingsMap.put(SettingId.IBEACON_MINOR, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
            @Override
            public Integer read(Device.BeaconAdvertiser advertiser) {
                return advertiser.minor;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                advertiser.minor = value;
            }
        }));
        settingsMap.put(SettingId.IBEACON_NON_STRICT_MODE, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Boolean, Device.BeaconAdvertiser>() {
            @Override
            public Boolean read(Device.BeaconAdvertiser advertiser) {
                return advertiser.nonStrictMode;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
                advertiser.nonStrictMode = value;
            }
        }));

        settingsMap.put(SettingId.IBEACON_ADVERTISING_INTERVAL, new CompoundAccessor<>(IBEACON_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.IBEACON_TX_POWER, new CompoundAccessor<>(IBEACON_PROVIDER, POWER_ACCESSOR));
        // The secure UUID flag lives in a nested Security object. Write creates it when absent;
        // read goes straight to it, so reading needs cloud data that includes security or an
        // earlier write of this or the scaler setting.
        settingsMap.put(SettingId.IBEACON_SECURE_UUID_ENABLE, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Boolean, Device.BeaconAdvertiser>() {
            @Override
            public Boolean read(Device.BeaconAdvertiser advertiser) {
                return advertiser.security.enabled;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, Boolean value) {
                if (advertiser.security == null) {
                    advertiser.security = new Device.Security();
                }
                advertiser.security.enabled = value;
            }
        }));
        // Uses the same Security object as IBEACON_SECURE_UUID_ENABLE, so whichever of the two is
        // written first creates it and the other then writes into that same instance.
        settingsMap.put(SettingId.IBEACON_SECURE_UUID_ROTATION_PERIOD_SCALER, new CompoundAccessor<>(IBEACON_PROVIDER, new AdvertizorAccessor<Integer, Device.BeaconAdvertiser>() {
            @Override
            public Integer read(Device.BeaconAdvertiser advertiser) {
                return advertiser.security.intervalScaler;
            }

            @Override
            public void write(Device.BeaconAdvertiser advertiser, Integer value) {
                if (advertiser.security == null) {
                    advertiser.security = new Device.Security();
                }
                advertiser.security.intervalScaler = value;
            }
        }));
        // The Eddystone UID entries all work on the first EddystoneUidAdvertiser; namespace and
        // instance are kept as strings and stored unchanged.
        settingsMap.put(SettingId.EDDYSTONE_UID_ENABLE, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_UID_INSTANCE_ID, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, new AdvertizorAccessor<String, Device.EddystoneUidAdvertiser>() {
            @Override
            public String read(Device.EddystoneUidAdvertiser advertiser) {
                return advertiser.instance;
            }

            @Override
            public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
                advertiser.instance = value;
            }
        }));
        settingsMap.put(SettingId.EDDYSTONE_UID_NAMESPACE_ID, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, new AdvertizorAccessor<String, Device.EddystoneUidAdvertiser>() {
            @Override
            public String read(Device.EddystoneUidAdvertiser advertiser) {
                return advertiser.namespace;
            }

            @Override
            public void write(Device.EddystoneUidAdvertiser advertiser, String value) {
                advertiser.namespace = value;
            }
        }));
        settingsMap.put(SettingId.EDDYSTONE_UID_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_UID_TX_POWER, new CompoundAccessor<>(EDDYSTONE_UID_PROVIDER, POWER_ACCESSOR));
        // The URL is stored as the given string; this mapping does no URL encoding or validation.
        settingsMap.put(SettingId.EDDYSTONE_URL_ENABLE, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_URL_DATA, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, new AdvertizorAccessor<String, Device.EddystoneUrlAdvertiser>() {
            @Override
            public String read(Device.EddystoneUrlAdvertiser advertiser) {
                return advertiser.url;
            }

            @Override
            public void write(Device.EddystoneUrlAdvertiser advertiser, String value) {
                advertiser.url = value;
            }
        }));
        settingsMap.put(SettingId.EDDYSTONE_URL_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_URL_TX_POWER, new CompoundAccessor<>(EDDYSTONE_URL_PROVIDER, POWER_ACCESSOR));
        // Eddystone TLM has no field of its own in this mapping, only enabled, interval and power
        // on a base advertiser.
        settingsMap.put(SettingId.EDDYSTONE_TLM_ENABLE, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_TLM_ADVERTISING_INTERVAL, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.EDDYSTONE_TLM_TX_POWER, new CompoundAccessor<>(EDDYSTONE_TLM_PROVIDER, POWER_ACCESSOR));

        // Generic advertiser instance N is stored under advertiser index N + 1.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                // Generic advertisers bypass CompoundAccessor because they are matched by index
                // rather than taken as list element 0. The cloud model holds the payload as a hex
                // string and callers see raw bytes, so read decodes the hex. An odd-length or
                // non-hex string makes decodeHex throw IllegalArgumentException.
                return ByteString.decodeHex(findGenericAdvertiser(settings, 1).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                // Write hex-encodes the byte array with okio. For example, bytes 0x0A and 0xFF are
                // stored as "0aff", and a later read returns the same two bytes.
                findGenericAdvertiserAndCreate(settings, 1).payload = ByteString.of((byte[])value).hex();
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                // Reads the interval field of the advertiser at index 1, using the lookup-only
                // path.
                return findGenericAdvertiser(settings, 1).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                // Goes through the creating lookup, so setting the interval alone is enough to add
                // generic advertiser index 1 with no payload yet.
                findGenericAdvertiserAndCreate(settings, 1).interval = (Integer) value;
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_0_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 1).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 1).power = (Integer) value;
            }
        });

        // Instance 1 repeats instance 0's three accessors against advertiser index 2, and instance
        // 2 below uses index 3. Each instance's data, interval and power all land on that one
        // advertiser.
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return ByteString.decodeHex(findGenericAdvertiser(settings, 2).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).payload = ByteString.of((byte[])value).hex();
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 2).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).interval = (Integer) value;
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_1_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 2).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 2).power = (Integer) value;
            }
        });

        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_DATA, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return ByteString.decodeHex(findGenericAdvertiser(settings, 3).payload).toByteArray();
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).payload = ByteString.of((byte[])value).hex();
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_ADVERTISING_INTERVAL, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 3).interval;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).interval = (Integer) value;
            }
        });
        settingsMap.put(SettingId.GENERIC_ADVERTISER_INSTANCE_2_TX_POWER, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return findGenericAdvertiser(settings, 3).power;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                findGenericAdvertiserAndCreate(settings, 3).power = (Integer) value;
            }
        });

        // Connectivity has interval and power entries but no enable entry, so this map can tune it
        // but not switch it on or off.
        settingsMap.put(SettingId.CONNECTIVITY_ADVERTISING_INTERVAL, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.CONNECTIVITY_TX_POWER, new CompoundAccessor<>(CONNECTIVITY_PROVIDER, POWER_ACCESSOR));
        // Telemetry and location each get enable, interval and power entries on the first
        // advertiser of their own list.
        settingsMap.put(SettingId.TELEMETRY_EN, new CompoundAccessor<>(TELEMETRY_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.TELEMETRY_ADVERTISING_INTERVAL, new CompoundAccessor<>(TELEMETRY_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.TELEMETRY_TX_POWER, new CompoundAccessor<>(TELEMETRY_PROVIDER, POWER_ACCESSOR));
        settingsMap.put(SettingId.LOCATION_EN, new CompoundAccessor<>(LOCATION_PROVIDER, ENABLED_ACCESSOR));
        settingsMap.put(SettingId.LOCATION_ADVERTISING_INTERVAL, new CompoundAccessor<>(LOCATION_PROVIDER, INTERVAL_ACCESSOR));
        settingsMap.put(SettingId.LOCATION_TX_POWER, new CompoundAccessor<>(LOCATION_PROVIDER, POWER_ACCESSOR));

        // General settings sit directly on settings.generalSettings rather than in an advertiser
        // list. Each write creates GeneralSettings when absent and leaves its other fields as they
        // were; each read goes straight to the field and so needs generalSettings to be present.
        settingsMap.put(SettingId.MOTION_DETECTION_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.motionDetection;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.motionDetection = (Boolean) value;
            }
        });
        settingsMap.put(SettingId.DARK_TO_SLEEP_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.darkToSleepEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.darkToSleepEnabled = (Boolean) value;
            }
        });
        // The threshold is cast to Float, so passing an Integer or Double fails with
        // ClassCastException rather than being widened.
        settingsMap.put(SettingId.DARK_TO_SLEEP_THRESHOLD, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.darkToSleepThreshold;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.darkToSleepThreshold = (Float) value;
            }
        });
        // Conditional broadcasting passes through as the cloud model's ConditionalBroadcasting
        // object, not as a boxed primitive, so callers must supply that type.
        settingsMap.put(SettingId.CONDITIONAL_BROADCASTING, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.conditionalBroadcasting;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.conditionalBroadcasting = (ConditionalBroadcasting) value;
            }
        });
        settingsMap.put(SettingId.SMART_POWER_MODE_ENABLE, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.smartPowerModeEnabled;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.smartPowerModeEnabled = (Boolean) value;
            }
        });
        // Like the dark-to-sleep threshold, the offset must be a Float; for example, passing 2.5f
        // works, while passing 2.5 boxes to a Double and fails the cast.
        settingsMap.put(SettingId.TEMPERATURE_OFFSET, new Accessor() {
            @Override
            public Object read(Device.Settings settings) {
                return settings.generalSettings.temperatureOffset;
            }

            @Override
            public void write(Device.Settings settings, Object value) {
                if (settings.generalSettings == null) {
                    settings.generalSettings = new Device.GeneralSettings();
                }
                settings.generalSettings.temperatureOffset = (Float) value;
            }
        });
    }
}
