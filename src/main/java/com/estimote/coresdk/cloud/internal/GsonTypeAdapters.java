/*
 * Converts SDK model values to and from single JSON primitives through pairs of Gson serializers
 * and deserializers. Several adapters keep two lookup maps that are built once in a static block:
 * a hand-written text-to-value map, and its inverse derived from it. Those adapters handle
 * unrecognized text differently: NearableMode throws, NearableType and Color fall back to UNKNOWN,
 * and BroadcastingScheme falls back to ESTIMOTE_DEFAULT. ConditionalBroadcasting tests fixed
 * strings directly and falls back to OFF. The remaining adapters delegate to the model types' own
 * fromString, toHexString, toString or dBm conversions. The date adapter shares one formatter,
 * guarded by synchronized.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.google.model.GoogleType;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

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
import java.util.UUID;

/**
 * Type adapters to be used additionally by GsonBuilder to serialize or deserialize SDK model types.
 */
public class GsonTypeAdapters {

  public static class NearableModeTypeAdapter implements
      JsonSerializer<NearableMode>, JsonDeserializer<NearableMode> {

    @Override
    public JsonElement serialize(NearableMode src, Type typeOfSrc,
        JsonSerializationContext context) {
      // The text comes from the inverse map, so only the three modes registered in the static
      // block have a text to write.
      return new JsonPrimitive(nearableModeToString.get(src));
    }

    @Override
    public NearableMode deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Matching is exact and case-sensitive. Unlike the category, color and scheme adapters,
      // unknown text throws a JsonParseException, which makes Gson abort parsing of the enclosing
      // object.
      if (stringToNearableModeMap.containsKey(json.getAsString())) {
        return stringToNearableModeMap.get(json.getAsString());
      } else {
        throw new JsonParseException("Unknown broadcasting scheme.");
      }
    }

    /**
     * Both maps hold the same three pairs seen from opposite directions, and neither is changed
     * after static initialization.
     */
    static final Map<String, NearableMode> stringToNearableModeMap;
    static final Map<NearableMode, String> nearableModeToString;

    static {
      Map<String, NearableMode> stringNearableModeHashMap = new HashMap<>();
      stringNearableModeHashMap.put(NearableMode.NEARABLE.text, NearableMode.NEARABLE);
      stringNearableModeHashMap.put(NearableMode.IBEACON.text, NearableMode.IBEACON);
      stringNearableModeHashMap.put(NearableMode.EDDYSTONE_URL.text, NearableMode.EDDYSTONE_URL);

      Map<NearableMode, String> packetTypeStringHashMap = new HashMap<>();
      // Deriving the inverse from the forward map keeps the two in agreement when a pair is added.
      // If two texts ever mapped to the same mode, the one iterated last would win, and HashMap
      // iteration order is unspecified.
      for (String key : stringNearableModeHashMap.keySet()) {
        packetTypeStringHashMap.put(stringNearableModeHashMap.get(key), key);
      }

      // The read-only wrappers stop package code that reads these fields from changing the shared
      // mappings.
      stringToNearableModeMap = Collections.unmodifiableMap(stringNearableModeHashMap);
      nearableModeToString = Collections.unmodifiableMap(packetTypeStringHashMap);
    }
  }

  public static class MacAddressTypeAdapter implements JsonSerializer<MacAddress>,
      JsonDeserializer<MacAddress> {

    @Override
    public MacAddress deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Reading relies entirely on MacAddress.fromString, which must accept the text that
      // serialize writes with toHexString.
      return MacAddress.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(MacAddress src, Type typeOfSrc,
        JsonSerializationContext context) {
      // Writes the toHexString form, which is the text the matching deserialize passes to
      // MacAddress.fromString.
      return new JsonPrimitive(src.toHexString());
    }
  }

  public static class DeviceIdTypeAdapter implements JsonSerializer<DeviceId>,
      JsonDeserializer<DeviceId> {

    @Override
    public DeviceId deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Reading delegates to DeviceId.fromString, paired with toHexString on the writing side, so
      // a round trip depends on those two agreeing.
      return DeviceId.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(DeviceId src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(src.toHexString());
    }
  }

  public static class DateTypeAdapter implements JsonSerializer<Date>,
      JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      try {
        // SimpleDateFormat is not thread-safe and this single static instance is shared by every
        // adapter instance, so parsing and formatting both lock on it. For example,
        // "2017-03-05T14:07:09.123Z" parses to that instant in UTC.
        synchronized (DATE_FORMAT) {
          return DATE_FORMAT.parse(json.getAsString());
        }
      } catch (ParseException e) {
        // Wrapping the ParseException lets Gson report a malformed date as an ordinary JSON error.
        throw new JsonParseException(e);
      }
    }

    /**
     * The 'Z' is a quoted literal, so no time-zone offset is parsed or written. Times are read and
     * formatted in UTC, matching the literal 'Z'.
     * Locale.US keeps ASCII digits and the Gregorian calendar whatever the default locale.
     */
    private static final DateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
      // Runs during class initialization, before any parse or format can happen. For example, a
      // Date at epoch 0 is written as "1970-01-01T00:00:00.000Z".
      DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc,
        JsonSerializationContext context) {
      synchronized (DATE_FORMAT) {
        return new JsonPrimitive(DATE_FORMAT.format(src));
      }
    }
  }

  public static class AnalyticsEventTypeAdapter implements JsonSerializer<EventType>,
      JsonDeserializer<EventType> {

    @Override
    public EventType deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // No lookup is done here; EventType.fromString alone decides which text is accepted and what
      // is returned.
      return EventType.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(EventType src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  public static class NearableCategoryTypeAdapter implements JsonSerializer<NearableType>,
      JsonDeserializer<NearableType> {

    @Override
    public JsonElement serialize(NearableType src, Type typeOfSrc,
        JsonSerializationContext context) {
      // Writes the lower-case key from the inverse map, for example DOG becomes "dog".
      return new JsonPrimitive(nearableTypeToString.get(src));
    }

    @Override
    public NearableType deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Unrecognized text becomes UNKNOWN instead of failing the parse. Matching is
      // case-sensitive, so "Dog" also yields UNKNOWN.
      if (stringToNearableType.containsKey(json.getAsString())) {
        return stringToNearableType.get(json.getAsString());
      } else {
        return NearableType.UNKNOWN;
      }
    }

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
      // Because the inverse map is derived from this one, listing "unknown" here is what lets
      // UNKNOWN be written back as "unknown".
      stringNearableTypeHashMap.put("unknown", NearableType.UNKNOWN);

      Map<NearableType, String> nearableTypeStringHashMap = new HashMap<>();
      for (String key : stringNearableTypeHashMap.keySet()) {
        nearableTypeStringHashMap.put(stringNearableTypeHashMap.get(key), key);
      }

      stringToNearableType = Collections.unmodifiableMap(stringNearableTypeHashMap);
      nearableTypeToString = Collections.unmodifiableMap(nearableTypeStringHashMap);
    }
  }

  public static class ColorTypeAdapter implements JsonSerializer<Color>,
      JsonDeserializer<Color> {

    @Override
    public JsonElement serialize(Color src, Type typeOfSrc,
        JsonSerializationContext context) {
      // The written text is always one of the lower-case keys below, for example MINT_COCKTAIL
      // becomes "mint".
      return new JsonPrimitive(colorToString.get(src));
    }

    @Override
    public Color deserialize(JsonElement json, Type classOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Input is lower-cased before the lookup, so "Mint" and "MINT" both give MINT_COCKTAIL,
      // while an unlisted name gives UNKNOWN.
      if (stringToColor.containsKey(json.getAsString().toLowerCase())) {
        return stringToColor.get(json.getAsString().toLowerCase());
      } else {
        return Color.UNKNOWN;
      }
    }

    static final Map<String, Color> stringToColor;
    static final Map<Color, String> colorToString;

    static {
      Map<String, Color> stringColorHashMap = new HashMap<>();
      // The JSON keys are short names that differ from the constant names, so a constant cannot be
      // found from its key by name alone; both directions go through these maps.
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

  }

  public static class GoogleTypeAdapter implements JsonSerializer<GoogleType>,
      JsonDeserializer<GoogleType> {

    @Override
    public GoogleType deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Delegates to GoogleType.fromString, paired with toString when writing.
      return GoogleType.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(GoogleType src, Type typeOfSrc,
        JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  public static class UuidTypeAdapter implements JsonSerializer<UUID>,
      JsonDeserializer<UUID> {

    @Override
    public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      return UUID.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
      // UUID.toString produces lower-case hex, so it is upper-cased here. UUID.fromString accepts
      // hex digits in either case, so upper-case values still read back.
      return new JsonPrimitive(src.toString().toUpperCase());
    }
  }

  public static class RecordTypeAdapter implements JsonSerializer<NfcRecordType>,
      JsonDeserializer<NfcRecordType>{

    @Override
    public NfcRecordType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      // Accepted text and the result are decided by NfcRecordType.fromString, paired with toString
      // when writing.
      return NfcRecordType.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(NfcRecordType src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  public static class MeshTypeAdapter implements JsonSerializer<MeshType>,
          JsonDeserializer<MeshType> {

    @Override
    public MeshType deserialize(JsonElement json, Type typeOfT,
                                       JsonDeserializationContext context) throws JsonParseException {
      // Delegates to MeshType.fromString, paired with toString on the writing side.
      return MeshType.fromString(json.getAsString());
    }

    @Override
    public JsonElement serialize(MeshType src, Type typeOfSrc,
                                 JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  public static class BroadcastingSchemeTypeAdapter
      implements JsonSerializer<BroadcastingScheme>, JsonDeserializer<BroadcastingScheme> {

    @Override public BroadcastingScheme deserialize(JsonElement json, Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      // Matching is exact and case-sensitive. Unrecognized text, such as "Eddystone_UID", falls
      // back to ESTIMOTE_DEFAULT rather than failing.
      if (stringToBroadcastingScheme.containsKey(json.getAsString())) {
        return stringToBroadcastingScheme.get(json.getAsString());
      } else {
        return BroadcastingScheme.ESTIMOTE_DEFAULT;
      }
    }

    @Override public JsonElement serialize(BroadcastingScheme src, Type typeOfSrc,
        JsonSerializationContext context) {
      // Writes the key from the inverse map, for example ESTIMOTE_DEFAULT becomes "estimote".
      return new JsonPrimitive(broadcastingSchemeToString.get(src));
    }

    static final Map<String, BroadcastingScheme> stringToBroadcastingScheme;
    static final Map<BroadcastingScheme, String> broadcastingSchemeToString;
    static {

      Map<String, BroadcastingScheme> stringBroadcastingSchemeHashMap = new HashMap<>();
      stringBroadcastingSchemeHashMap.put("estimote", BroadcastingScheme.ESTIMOTE_DEFAULT);
      stringBroadcastingSchemeHashMap.put("eddystone_uid", BroadcastingScheme.EDDYSTONE_UID);
      stringBroadcastingSchemeHashMap.put("eddystone_url", BroadcastingScheme.EDDYSTONE_URL);

      Map<BroadcastingScheme, String> packetTypeStringHashMap = new HashMap<>();
      for (String key : stringBroadcastingSchemeHashMap.keySet()) {
        packetTypeStringHashMap.put(stringBroadcastingSchemeHashMap.get(key), key);
      }

      stringToBroadcastingScheme = Collections.unmodifiableMap(stringBroadcastingSchemeHashMap);
      broadcastingSchemeToString = Collections.unmodifiableMap(packetTypeStringHashMap);
    }
  }

  public static class BroadcastingPowerTypeAdapter implements JsonSerializer<BroadcastingPower>,
      JsonDeserializer<BroadcastingPower> {

    @Override
    public BroadcastingPower deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      // The JSON value is read as an integer dBm number, and BroadcastingPower.fromDbm alone
      // decides which power it maps to.
      return BroadcastingPower.fromDbm(json.getAsInt());
    }

    @Override
    public JsonElement serialize(BroadcastingPower src, Type typeOfSrc, JsonSerializationContext context) {
      // Writes the stored dBm number itself, the same kind of value that deserialize passes to
      // fromDbm.
      return new JsonPrimitive(src.powerInDbm);
    }

  }

  public static class ConditionalBroadcastingTypeAdapter implements JsonSerializer<ConditionalBroadcasting>,
      JsonDeserializer<ConditionalBroadcasting> {

      @Override
      public ConditionalBroadcasting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
          throws JsonParseException {
          // Comparison ignores case, so "Motion Only" gives MOTION_ONLY. Any other text, including
          // "off", gives OFF, and the text "flip to stop" maps to FLIP_TO_SLEEP.
          if ("flip to stop".equalsIgnoreCase(json.getAsString())) {
              return ConditionalBroadcasting.FLIP_TO_SLEEP;
          } else if ("motion only".equalsIgnoreCase(json.getAsString())) {
              return ConditionalBroadcasting.MOTION_ONLY;
          } else {
              return ConditionalBroadcasting.OFF;
          }
      }

      @Override
      public JsonElement serialize(ConditionalBroadcasting src, Type typeOfSrc, JsonSerializationContext context) {
          // Any constant other than OFF and MOTION_ONLY, for example FLIP_TO_SLEEP, is written as
          // "flip to stop", the text that deserialize maps back to FLIP_TO_SLEEP.
          if (src == ConditionalBroadcasting.OFF) {
              return new JsonPrimitive("off");
          } else if (src == ConditionalBroadcasting.MOTION_ONLY) {
              return new JsonPrimitive("motion only");
          } else {
              // default
              return new JsonPrimitive("flip to stop");
          }
      }
  }
}
