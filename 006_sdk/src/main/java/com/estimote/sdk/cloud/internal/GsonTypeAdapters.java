/*
 * Converts the SDK's value types and enums to and from the JSON primitives used by the cloud API,
 * each nested class pairing a Gson serializer and deserializer for one type. The adapters are
 * independent: each keeps only its own static state, built once when its class loads. Table-driven
 * adapters hold a string-to-value map and an inverse map derived from it, and they fall back to a
 * default value on unknown strings instead of throwing. The date adapter shares one formatter
 * across threads and guards each use with a lock.
 */
package com.estimote.sdk.cloud.internal;

import com.estimote.sdk.DeviceId;
import com.estimote.sdk.MacAddress;
import com.estimote.sdk.cloud.model.BroadcastingPower;
import com.estimote.sdk.cloud.model.BroadcastingScheme;
import com.estimote.sdk.cloud.model.Color;
import com.estimote.sdk.cloud.model.ConditionalBroadcasting;
import com.estimote.sdk.cloud.model.NearableType;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonDeserializationContext;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonDeserializer;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonElement;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonParseException;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonPrimitive;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonSerializationContext;
import com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GsonTypeAdapters {

  /**
   * Power is carried as a bare JSON integer in dBm. Reading passes that number to fromDbm, and
   * writing emits the powerInDbm field of the value.
   */
  public static class BroadcastingPowerTypeAdapter
      implements JsonSerializer<BroadcastingPower>, JsonDeserializer<BroadcastingPower> {

    @Override
    public BroadcastingPower deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // getAsInt needs a number-like primitive; an object, array or non-numeric string makes Gson
      // throw here instead of yielding a value.
      return BroadcastingPower.fromDbm(json.getAsInt());
    }

    @Override
    public JsonElement serialize(BroadcastingPower src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(src.powerInDbm);
    }
  }

  /**
   * Writing uses the hex text from toHexString, and reading hands the JSON string to
   * DeviceId.fromString.
   */
  public static class DeviceIdTypeAdapter
      implements JsonSerializer<DeviceId>, JsonDeserializer<DeviceId> {

    @Override
    public DeviceId deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      return DeviceId.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(DeviceId src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toHexString());
    }
  }

  /**
   * Same string form as the device id adapter: writing emits toHexString and reading parses
   * through MacAddress.fromString.
   */
  public static class MacAddressTypeAdapter
      implements JsonSerializer<MacAddress>, JsonDeserializer<MacAddress> {

    @Override
    public MacAddress deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      return MacAddress.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(MacAddress src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toHexString());
    }
  }

  public static class DateTypeAdapter
      implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The 'Z' is a quoted literal, so no zone is parsed: the text is read and written in UTC.
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized.
     */
    private static final DateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // Runs once, before any parse or format, so the trailing literal Z matches the real zone;
      // with the JVM default zone every value would shift by the local offset.
      DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      try {
        // getAsString is evaluated inside the lock too, but only the parse needs it.
        synchronized (DATE_FORMAT) {
          return DATE_FORMAT.parse(json.getAsString());
        }
      } catch (ParseException e) {
        // Wrapping keeps Gson's single failure type for callers. Because the pattern has a literal
        // dot and three millisecond digits, a timestamp without fractional seconds fails here.
        throw new JsonParseException(e);
      }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
      synchronized (DATE_FORMAT) {
        return new JsonPrimitive(DATE_FORMAT.format(src));
      }
    }
  }

  /**
   * Maps the cloud's two text forms onto the two-state enum, with off as the catch-all.
   */
  public static class ConditionalBroadcastingTypeAdapter
      implements JsonSerializer<ConditionalBroadcasting>,
                 JsonDeserializer<ConditionalBroadcasting> {

    @Override
    public ConditionalBroadcasting deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // The match ignores case, so "Flip To Stop" also gives FLIP_TO_SLEEP. Any other text,
      // including "off", an empty string or an unknown mode, gives OFF.
      if ("flip to stop".equalsIgnoreCase(json.getAsString())) {
        return ConditionalBroadcasting.FLIP_TO_SLEEP;
      } else {
        return ConditionalBroadcasting.OFF;
      }
    }

    @Override
    public JsonElement serialize(ConditionalBroadcasting src, Type typeOfSrc,
        JsonSerializationContext context) {
      // Any value other than OFF is written as "flip to stop", so both OFF and FLIP_TO_SLEEP
      // survive a write and read round trip.
      if (src == ConditionalBroadcasting.OFF) {
        return new JsonPrimitive("off");
      } else {
        return new JsonPrimitive("flip to stop");
      }
    }
  }

  public static class BroadcastingSchemeTypeAdapter
      implements JsonSerializer<BroadcastingScheme>, JsonDeserializer<BroadcastingScheme> {

    /**
     * Lookup tables shared by every instance; the inverse map is filled from the forward map in
     * the static block.
     */
    static final Map<String, BroadcastingScheme> stringToBroadcastingScheme;
    static final Map<BroadcastingScheme, String> broadcastingSchemeToString;

    static {
      Map<String, BroadcastingScheme> stringBroadcastingSchemeHashMap = new HashMap<>();
      stringBroadcastingSchemeHashMap.put("estimote", BroadcastingScheme.ESTIMOTE_DEFAULT);
      stringBroadcastingSchemeHashMap.put("eddystone_uid", BroadcastingScheme.EDDYSTONE_UID);
      stringBroadcastingSchemeHashMap.put("eddystone_url", BroadcastingScheme.EDDYSTONE_URL);

      Map<BroadcastingScheme, String> packetTypeStringHashMap = new HashMap<>();
      // Deriving the inverse from the forward table keeps the two in step. It needs each scheme to
      // appear under one key only, otherwise the key that HashMap iteration reaches last would
      // win.
      for (String key : stringBroadcastingSchemeHashMap.keySet()) {
        packetTypeStringHashMap.put(stringBroadcastingSchemeHashMap.get(key), key);
      }
      // Wrapped as unmodifiable so the shared static tables cannot be changed through these
      // fields.
      stringToBroadcastingScheme = Collections.unmodifiableMap(stringBroadcastingSchemeHashMap);
      broadcastingSchemeToString = Collections.unmodifiableMap(packetTypeStringHashMap);
    }

    @Override public JsonElement serialize(BroadcastingScheme src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(broadcastingSchemeToString.get(src));
    }

    @Override public BroadcastingScheme deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Matching is exact and case-sensitive: "eddystone_url" gives EDDYSTONE_URL, but
      // "Eddystone_URL" or an unlisted scheme falls back to ESTIMOTE_DEFAULT.
      if (stringToBroadcastingScheme.containsKey(json.getAsString())) {
        return stringToBroadcastingScheme.get(json.getAsString());
      } else {
        return BroadcastingScheme.ESTIMOTE_DEFAULT;
      }
    }
  }

  /**
   * Same two-table scheme as the broadcasting adapter, with UNKNOWN as the fallback for unlisted
   * categories.
   */
  public static class NearableCategoryTypeAdapter
      implements JsonSerializer<NearableType>, JsonDeserializer<NearableType> {

    static final Map<String, NearableType> stringToNearableType;
    static final Map<NearableType, String> nearableTypeToString;

    static {
      Map<String, NearableType> stringNearableTypeHashMap = new HashMap<>();
      stringNearableTypeHashMap.put("all", NearableType.ALL);
      stringNearableTypeHashMap.put("dog", NearableType.DOG);
      stringNearableTypeHashMap.put("car", NearableType.CAR);
      stringNearableTypeHashMap.put("fridge", NearableType.FRIDGE);
      stringNearableTypeHashMap.put("bag", NearableType.BAG);
      stringNearableTypeHashMap.put("bike", NearableType.BIKE);
      stringNearableTypeHashMap.put("chair", NearableType.CHAIR);
      stringNearableTypeHashMap.put("bed", NearableType.BED);
      stringNearableTypeHashMap.put("door", NearableType.DOOR);
      stringNearableTypeHashMap.put("shoe", NearableType.SHOE);
      stringNearableTypeHashMap.put("generic", NearableType.GENERIC);
      stringNearableTypeHashMap.put("unknown", NearableType.UNKNOWN);
      Map<NearableType, String> nearableTypeStringHashMap = new HashMap<>();
      // Each type is listed once, so the inversion is unambiguous; UNKNOWN has its own "unknown"
      // key and is therefore written back as that string.
      for (String key : stringNearableTypeHashMap.keySet()) {
        nearableTypeStringHashMap.put(stringNearableTypeHashMap.get(key), key);
      }
      stringToNearableType = Collections.unmodifiableMap(stringNearableTypeHashMap);
      nearableTypeToString = Collections.unmodifiableMap(nearableTypeStringHashMap);

    }

    @Override public JsonElement serialize(NearableType src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(nearableTypeToString.get(src));
    }

    @Override public NearableType deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Exact match only: "dog" gives DOG, while "Dog" or "cat" gives UNKNOWN.
      if (stringToNearableType.containsKey(json.getAsString())) {
        return stringToNearableType.get(json.getAsString());
      } else {
        return NearableType.UNKNOWN;
      }
    }
  }

  /**
   * The cloud uses short color names that differ from the enum constants, for example "mint" for
   * MINT_COCKTAIL. The tables carry that mapping in both directions.
   */
  public static class ColorTypeAdapter
      implements JsonSerializer<Color>, JsonDeserializer<Color> {

    static final Map<String, Color> stringToColor;
    static final Map<Color, String> colorToString;

    static {
      Map<String, Color> stringColorHashMap = new HashMap<>();
      stringColorHashMap.put("mint", Color.MINT_COCKTAIL);
      stringColorHashMap.put("blueberry", Color.BLUEBERRY_PIE);
      stringColorHashMap.put("ice", Color.ICY_MARSHMALLOW);
      stringColorHashMap.put("beetroot", Color.SWEET_BEETROOT);
      stringColorHashMap.put("lemon", Color.LEMON_TART);
      stringColorHashMap.put("candy", Color.CANDY_FLOSS);
      stringColorHashMap.put("vanilla", Color.VANILLA_JELLO);
      stringColorHashMap.put("liquorice", Color.LIQUORICE_SWIRL);
      stringColorHashMap.put("white", Color.WHITE);
      stringColorHashMap.put("transparent", Color.TRANSPARENT);
      stringColorHashMap.put("unknown", Color.UNKNOWN);
      Map<Color, String> colorStringHashMap = new HashMap<>();
      for (String key : stringColorHashMap.keySet()) {
        colorStringHashMap.put(stringColorHashMap.get(key), key);
      }
      stringToColor = Collections.unmodifiableMap(stringColorHashMap);
      colorToString = Collections.unmodifiableMap(colorStringHashMap);
    }

    @Override public JsonElement serialize(Color src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(colorToString.get(src));
    }

    @Override public Color deserialize(JsonElement json, Type classOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // "ice" gives ICY_MARSHMALLOW, but the enum-style "icy_marshmallow" is not a key and falls
      // back to UNKNOWN.
      if (stringToColor.containsKey(json.getAsString())) {
        return stringToColor.get(json.getAsString());
      } else {
        return Color.UNKNOWN;
      }
    }
  }
}
